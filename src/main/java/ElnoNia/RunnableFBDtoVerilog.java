/*
 * Turns an XML project document, whose POUs hold FBD bodies, into Verilog source with one module
 * per POU. The constructor builds a banner into verilogHeader and then runs runFBDtoVerilog. That
 * method walks the program, function block and function POUs in that order and appends the text
 * from translatePOUintoModule to verilogContents. For each POU, interface variables become ports,
 * regs and parameters. Each FBD block becomes either a continuous assign built by the getX
 * expression helpers or a positional instance of another module, and an always block latches
 * inputs and drives outputs on scan pulses. All helpers share the single expr field and the
 * indentationCount counter read by addIndentation, so each query is compiled and evaluated back to
 * back, and indentation depends on the caller's nesting.
 */
package ElnoNia;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Does all of its translating inside the constructor. Callers read getVerilogHeader and
 * getVerilogContents afterwards, and the banner is kept apart from the module text.
 */
class RunnableFBDtoVerilog {
	/**
	 * Index of the width text, such as "\t[15:0]", in the two-element arrays returned by
	 * getDataTypeInfoByTypeNode and getDataTypeByDerived.
	 */
	private final int BIT_SIZE = 0;
	/**
	 * Index of the default reset value text, such as "\t16'b000...0", in the same two-element
	 * arrays.
	 */
	private final int INIT = 1;

	// 함수의 리턴값이 모듈콜에 관한 것, 와이어에 관한 것 두개로 구성되어있으므로 반환 값을 저장할 때 편리하도록 하기 위해 주석을
	// 담은 것
	private final int MODULE_CALL_LINE = 0;
	/**
	 * Slot 1 holds wire declarations and slot 0 holds assign or instance lines.
	 * translatePOUintoModule writes every slot-1 text before any slot-0 text, so each wire is
	 * declared before an assign or instance refers to it.
	 */
	private final int WIRE_DEFINITION = 1;

	/**
	 * Stays null until the constructor sets it to "". That must happen before runFBDtoVerilog
	 * appends, or string concatenation would put the text "null" in front of the first module.
	 */
	private String verilogContents = null;
	/**
	 * Built once, when the object is constructed, so its timestamp is the construction time and
	 * not the time the text is read.
	 */
	private String verilogHeader = null;

	/**
	 * Scratch holder for the most recently compiled query. Nearly every helper overwrites it, so
	 * each compile must be evaluated before any other helper is called.
	 */
	private XPathExpression expr = null;
	private XPathFactory xPathfactory = XPathFactory.newInstance();
	private XPath xpath = xPathfactory.newXPath();
	/**
	 * The parsed project that every XPath query in this class is evaluated against.
	 */
	private Document doc;
	/**
	 * Number of tab characters addIndentation emits. translatePOUintoModule raises and lowers it
	 * around each nested Verilog block and returns it to 0 before it finishes. The other helpers
	 * only read it, so their lines take the depth of wherever they are called from.
	 */
	private int indentationCount;

	/**
	 * Used only by moduleDef for the module header. The instance lines in moduleCallDef spell
	 * "(rst, clk" out themselves, so both places must change together.
	 */
	private static final String RESET_AND_CLOCK_PORTS = "rst, clk";
	/**
	 * Appended after the reset and clock ports in every module header. moduleCallDef passes a
	 * matching "pulse" argument to non-timer instances.
	 */
	private static final String SCAN_PULSE_SIG_PORT = "pulse";

	/**
	 * Holds the concatenated modules only after construction has finished, because the constructor
	 * runs the translation.
	 */
	public String getVerilogContents() {
		return verilogContents;
	}

	public String getVerilogHeader() {
		return verilogHeader;
	}

	/**
	 * The order matters here. The header is built first, contents are reset to an empty string,
	 * and doc is stored before runFBDtoVerilog runs its queries against it.
	 */
	public RunnableFBDtoVerilog(Document document) {
		defineHeader();
		verilogContents = "";
		doc = document;
		indentationCount = 0;
		runFBDtoVerilog();
	}

	/**
	 * Builds a fixed banner block comment. It ends with the current Date in its default toString
	 * form and leaves the FBD FILE field empty.
	 */
	private void defineHeader() {
		Date now = new Date();
		verilogHeader = new StringBuilder("/***********************************************\n*\n*\n*\n*\t"
				+ "FBDtoVerilog Version 2.1 beta" + "\n*\t" + "Developed by A. Developer & B. Developer" + "\n*\t"
				+ "developer@lab.example; maintainer@university.example" + "\n*\t" + "Example Software Laboratory" + "\n*\t"
				+ "Example University" + "\n*\t" + "\n*\t" + "Translation information:" + "\n*\t" + "FBD FILE:" + "\n*\t"
				+ "TIME:").append(now.toString()).append("\n" + "*\t" + "\n" + "*\t" + "\n" + "*\t" + "\n" + "*\t"
						+ "\n" + "*\t" + "\n" + "*\t" + "\n" + "*\t" + "\n" + "***********************************************/"
						+ "\n\n\n")
				.toString();
	}

	/**
	 * Public, so a second call appends another full copy of every module to verilogContents,
	 * because the constructor has already run it once.
	 */
	public void runFBDtoVerilog() {
		// A failing query is caught here and printed. Modules finished before the failure stay in
		// verilogContents, but the module being built is lost, because translatePOUintoModule
		// keeps it in a local string until it returns.
		try {

			// Program parsing
			expr = xpath.compile("/project/types/pous/pou[@pouType=\"program\"]");
			// Matches POUs by their pouType attribute. Within each type, the modules come out in
			// document order.
			NodeList programPOUs = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < programPOUs.getLength(); i++) {
				Node programPOU = programPOUs.item(i);
				// Each module string ends with "endmodule" and a blank line, so the appends need
				// no separator.
				verilogContents += translatePOUintoModule(programPOU);

			}
			// function block parsing
			expr = xpath.compile("/project/types/pous/pou[@pouType=\"functionBlock\"]");
			NodeList funcBlkPOUs = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < funcBlkPOUs.getLength(); i++) {
				Node funcBlkPOU = funcBlkPOUs.item(i);
				verilogContents += translatePOUintoModule(funcBlkPOU);

			}
			// function parsing
			expr = xpath.compile("/project/types/pous/pou[@pouType=\"function\"]");
			NodeList funcPOUs = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < funcPOUs.getLength(); i++) {
				Node funcPOU = funcPOUs.item(i);
				verilogContents += translatePOUintoModule(funcPOU);

			}

		} catch (XPathExpressionException e) {
			// On failure the stack trace is printed and no exception reaches the constructor's
			// caller.
			e.printStackTrace();
		}
	}

	/**
	 * Builds one complete module in a fixed order. The header line comes first, then the
	 * clk/rst/pulse inputs, the interface inputs with their _reg copies, the outputs as output
	 * regs, and the locals as regs or parameters. After those come the isfeedback reg and an
	 * initial block, then all wire declarations, all assigns and instances, and finally the always
	 * block. It expects indentationCount to be 0 on entry and brings it back to 0 before
	 * returning.
	 */
	private String translatePOUintoModule(Node POU) throws XPathExpressionException {
		String verilogModule = "";
		NamedNodeMap attribute = POU.getAttributes();
		// function declaration
		Node nameNode = attribute.getNamedItem("name");
		// The POU must have a name attribute. The name is placed inside double-quoted XPath
		// literals in every later query, so it must not itself contain a double quote.
		String POUName = nameNode.getNodeValue();
		// moduleDef lists the ports in the header, and the lines below declare them. The two must
		// name the same variables.
		verilogModule += moduleDef(POU, POUName);
		verilogModule += "\n";
		// Level 1 covers every declaration in the module body and is undone at the final decrement
		// before "endmodule".
		indentationCount++;
		// input := input parameters
		verilogModule += addIndentation();
		// These three control inputs are declared in every module, whatever its interface holds,
		// to match the fixed first ports from moduleDef.
		verilogModule += "input clk;\n";
		verilogModule += addIndentation();
		verilogModule += "input rst;\n";
		verilogModule += addIndentation();
		verilogModule += "input pulse;\n\n";

		// This NodeList is reused later for the initial block and for both InputInitDef calls, so
		// all of them see inputs in the same document order.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/inputVars/variable");
		NodeList inputVars = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < inputVars.getLength(); i++) {
			Node inputVar = inputVars.item(i);
			// Each input produces "input <width> X;" and a shadow "reg <width> X_reg;" on one
			// line, and the FBD expressions read the _reg copy.
			verilogModule += moduleInputDef(inputVar, POUName);
		}

		// output := output parameters
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/variable");
		// Kept for the initial block and for OutputInitDef in the reset branch.
		NodeList outputVars = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < outputVars.getLength(); i++) {
			// An output counts as feedback when some inVariable in this body reads its name. Both
			// helpers emit the same output and reg line, so the branch does not change the text.
			if (isFeedbackVariable_using_outVariable(outputVars.item(i), POUName)) {
				verilogModule += moduleFeedbackOutputDef(outputVars.item(i), POUName);
			} else {
				verilogModule += moduleOutputDef(outputVars.item(i), POUName);
			}
		}

		// local variables := reg parameters

		// localVar -> variable -> name, type(dataType), initialValue

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/localVars");
		// Every localVars group of the interface is visited in document order, and each group is
		// classified by its constant attribute.
		NodeList localVars = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < localVars.getLength(); i++) {
			Node localVar = localVars.item(i);

			// A group without a constant attribute, or with constant="false", becomes regs. A group
			// with constant="true" becomes parameters.
			if (localVar.getAttributes().getNamedItem("constant") == null
					|| localVar.getAttributes().getNamedItem("constant").getNodeValue().equals("false")) {
				// Child nodes can include text nodes, such as whitespace between elements.
				// moduleLocalVarDef returns "" for anything that is not a variable element, so
				// those nodes add nothing.
				NodeList variables = localVar.getChildNodes();
				for (int j = 0; j < variables.getLength(); j++) {
					Node variable = variables.item(j);

					verilogModule += moduleLocalVarDef(variable, POUName);
				}
			} else if (localVar.getAttributes().getNamedItem("constant").getNodeValue().equals("true")) {
				NodeList constantVars = localVar.getChildNodes();
				for (int j = 0; j < constantVars.getLength(); j++) {
					Node variable = constantVars.item(j);

					// Constant groups become Verilog parameters. moduleConstDef writes a comment
					// line instead when the variable name is all digits.
					verilogModule += moduleConstDef(variable, POUName);
				}
			}

		}
		// isfeedback toggles inside the always block, so outputs and _reg copies are written only
		// on pulse evaluations that find it at 0.
		verilogModule += "\n\treg isfeedback;\n";
		// Simulation start values. Every output and every input's _reg copy starts at 0, whatever
		// its declared width or initialValue, while the reset branch later uses the declared
		// values.
		verilogModule += "\n\tinitial begin\n";
		for (int i = 0; i < outputVars.getLength(); i++) {
			String name = outputVars.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// This uses a hard-coded double tab rather than addIndentation, because
			// indentationCount is 1 here and the lines sit one level inside "initial begin".
			verilogModule += "\t\t" + name + " = 0;" + "\n";
		}
		for (int i = 0; i < inputVars.getLength(); i++) {
			String name = inputVars.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// The _reg suffix must match the shadow regs declared by moduleInputDef.
			verilogModule += "\t\t" + name + "_reg" + " = 0;" + "\n";
		}
		verilogModule += "\t\tisfeedback = 0;";
		verilogModule += "\n\tend\n";
		verilogModule += "\n\n";

		// FBD parsing

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/block");
		// Only block elements directly under body/FBD are translated here. inVariable, outVariable
		// and connector elements are handled by their own queries.
		NodeList blocks = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Accumulates every block's pair separately, so that all wire declarations come out before
		// any assign or instance line.
		String[] moduleCallAndWire = new String[2];
		moduleCallAndWire[MODULE_CALL_LINE] = "";
		moduleCallAndWire[WIRE_DEFINITION] = "";
		// Holds the refLocalId of each connection that feeds an outVariable naming a declared
		// output of this POU. It is computed once per POU and handed to every moduleCallDef call.
		List<String> outputIDList = get_outputIDList(POUName);
		for (int i = 0; i < blocks.getLength(); i++) {
			Node block = blocks.item(i);
			// Returns the assign or instance text in MODULE_CALL_LINE and one or more wire
			// declarations in WIRE_DEFINITION for this block.
			String[] moduleCallAndWireTemp = moduleCallDef(block, POUName, outputIDList);
			moduleCallAndWire[MODULE_CALL_LINE] += moduleCallAndWireTemp[MODULE_CALL_LINE];
			moduleCallAndWire[WIRE_DEFINITION] += moduleCallAndWireTemp[WIRE_DEFINITION];
		}

		// connector parsing
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/connector");
		NodeList connectors = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Connectors become a named wire plus an assign from the block pin that drives them,
		// returned in the same two-slot layout as moduleCallDef.
		String[] connectorsDef = connectConnectors(connectors, POUName);

		// Assign guards & assignments
		verilogModule += moduleCallAndWire[WIRE_DEFINITION] + '\n';
		verilogModule += connectorsDef[WIRE_DEFINITION] + '\n';
		verilogModule += moduleCallAndWire[MODULE_CALL_LINE] + '\n';
		verilogModule += connectorsDef[MODULE_CALL_LINE] + '\n';
		// Always clock, rst, pulse blocks

		verilogModule += addIndentation();
		// Reset is tested first, so it wins when rst and pulse rise together. The final else
		// branch handles clock edges with neither rst nor pulse high.
		verilogModule += "always @(posedge clk or posedge rst or posedge pulse)\n";

		verilogModule += addIndentation();
		verilogModule += "begin\n";
		// Level 2 is for the statements inside begin and end.
		indentationCount++;
		verilogModule += addIndentation();
		// Indentation goes to level 3 for the reset body and back to 2 before its closing end.
		verilogModule += "if(rst) begin\n";
		indentationCount++;
		// On reset, each output takes its declared initialValue, or the type's zero from
		// getDataTypeInfoByTypeNode. The inputs are latched into their _reg copies at the same
		// time.
		verilogModule += OutputInitDef(outputVars, POUName);
		verilogModule += InputInitDef(inputVars, POUName);
		verilogModule += addIndentation();
		// Clearing isfeedback on reset makes the first pulse after reset take the update branch.
		verilogModule += "isfeedback <= 0;\n";

		indentationCount--;
		verilogModule += addIndentation();
		verilogModule += "end\n";
		verilogModule += addIndentation();
		// This branch runs for any triggering edge while pulse is high, and a clock edge during a
		// long pulse also counts. Each run flips isfeedback, so updates happen on alternate runs.
		verilogModule += "else if (pulse) begin\n";
		indentationCount++;

		verilogModule += addIndentation();
		// Update pass: every outVariable is driven from its source wire or inVariable, the inputs
		// are relatched, and isfeedback is set so the next run only clears it.
		verilogModule += "if(isfeedback == 0) begin\n";
		indentationCount++;
		// The outVariable elements of the FBD body are queried here, rather than the interface
		// outputVars, because their connections name the source of each output.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/outVariable");
		NodeList outVariablesForFeedback = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		verilogModule += feedbackOutputConnectionDef(outVariablesForFeedback, POUName);
		// Inputs are relatched in the same nonblocking step as the outputs. The block wires seen
		// by this step still reflect the _reg values latched on the previous update.
		verilogModule += InputInitDef(inputVars, POUName);
		verilogModule += addIndentation();
		verilogModule += "isfeedback <= 1;\n";
		indentationCount--;
		verilogModule += addIndentation();
		verilogModule += "end\n";
		verilogModule += addIndentation();
		// Skip pass: it only clears isfeedback so the next pulse run updates again.
		verilogModule += "else begin\n";
		indentationCount++;
		verilogModule += addIndentation();
		verilogModule += "isfeedback <= 0;\n";
		indentationCount--;
		verilogModule += addIndentation();
		verilogModule += "end\n";

		// Indentation returns to level 2 to close the pulse branch.
		indentationCount--;
		verilogModule += addIndentation();
		verilogModule += "end\n";
		verilogModule += addIndentation();
		// A clock edge with neither rst nor pulse high clears isfeedback, so the next pulse always
		// takes the update pass.
		verilogModule += "else begin\n";
		verilogModule += addIndentation();
		// The string carries its own leading tab on top of addIndentation, which puts this
		// statement one level deeper than its begin.
		verilogModule += "	isfeedback <= 0;\n";
		verilogModule += addIndentation();
		verilogModule += "end\n";
		// Two decrements remain. This one closes the always block's begin at level 1, and the next
		// one returns to 0 for the following POU.
		indentationCount--;
		verilogModule += addIndentation();
		verilogModule += "end\n";

		// Must bring indentationCount back to 0, because the field is shared and the next POU's
		// translation starts from whatever value is left here.
		indentationCount--;

		// Written with no indentation, because the counter is already 0.
		verilogModule += "endmodule\n\n";
		return verilogModule;

	}

	/**
	 * Walks every outVariable of the POU's FBD body. If its expression text equals the name of a
	 * declared output, the method collects the refLocalId of every connection under its
	 * connectionPointIn. For example, outVariable expression "Y", with Y declared as an output and
	 * fed by connection refLocalId="7", adds "7".
	 */
	private List<String> get_outputIDList(String POUName) throws XPathExpressionException {
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/variable");
		NodeList outputVars = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Both NodeLists are evaluated before the loops start, so the nested loops below make no
		// further XPath calls.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/outVariable");
		NodeList outVariables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Can hold duplicates: an id is added once for each declared output whose name matches,
		// and once for each connection.
		List<String> outputIDList = new ArrayList<String>();
		for (int i = 0; i < outVariables.getLength(); i++) {
			for (int j = 0; j < outVariables.item(i).getChildNodes().getLength(); j++) {
				// Only expression element children are compared, and their whole text content must
				// equal the output name exactly, so surrounding whitespace prevents a match.
				if (outVariables.item(i).getChildNodes().item(j).getNodeName().equals("expression")) {
					for (int k = 0; k < outputVars.getLength(); k++) {
						if (outputVars.item(k).getAttributes().getNamedItem("name").getNodeValue()
								.equals(outVariables.item(i).getChildNodes().item(j).getTextContent())) {
							// The inner scan restarts over all children of the same outVariable to
							// find connectionPointIn, whatever order expression and
							// connectionPointIn appear in.
							for (int k2 = 0; k2 < outVariables.item(i).getChildNodes().getLength(); k2++) {
								if (outVariables.item(i).getChildNodes().item(k2).getNodeName()
										.equals("connectionPointIn")) {
									for (int l = 0; l < outVariables.item(i).getChildNodes().item(k2).getChildNodes()
											.getLength(); l++) {
										if (outVariables.item(i).getChildNodes().item(k2).getChildNodes().item(l)
												.getNodeName().equals("connection")) {
											String refLocalId = outVariables.item(i).getChildNodes().item(k2)
													.getChildNodes().item(l).getAttributes().getNamedItem("refLocalId")
													.getNodeValue();
											// The connection must carry a refLocalId attribute, or
											// getNamedItem returns null and the call that follows
											// fails.
											outputIDList.add(refLocalId);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The list is in document order of the outVariables and their connections, and empty when
		// no outVariable names a declared output.
		return outputIDList;
	}

	private boolean isFeedbackVariable_using_outVariable(Node item, String POUName) throws XPathExpressionException {
		// An output variable is treated as feedback when some inVariable of the FBD body reads it
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/inVariable");
		// Compiled and evaluated again on every call, so the cost grows with the number of outputs
		// times the number of inVariables.
		NodeList inVariables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < inVariables.getLength(); i++) {
			Node inVariable = inVariables.item(i);
			// Children of inVariable include expression, position and connection elements, and
			// possibly text nodes. Only expression is inspected.
			for (int j = 0; j < inVariable.getChildNodes().getLength(); j++) {
				Node inVariableChild = inVariable.getChildNodes().item(j);
				if (inVariableChild.getNodeName().equals("expression")) {
					// The expression's children are usually a single text node, whose getNodeValue
					// is the variable name. Element children return null and never match.
					for (int j2 = 0; j2 < inVariableChild.getChildNodes().getLength(); j2++) {
						Node expressionChild = inVariableChild.getChildNodes().item(j2);
						// This is an exact comparison: " Y" or "Y " does not match an output named
						// Y.
						if (item.getAttributes().getNamedItem("name").getNodeValue().equals(expressionChild.getNodeValue()))
							return true;
					}
				}
			}
		}
		// Returns false when the body has no inVariable that reads the output, and
		// translatePOUintoModule then treats it as a plain output.
		return false;
	}

	/**
	 * The expression helpers use this to decide whether an operand gets the _reg suffix. Inputs
	 * are then read through the registers latched in the always block rather than straight from
	 * the ports.
	 */
	private boolean isinputVars(Node item, String POUName) throws XPathExpressionException {
		// True when the node's text names one of the POU's input variables
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/inputVars/variable");
		// Compiled again on every call, and this runs once per inVariable operand in every
		// expression helper.
		NodeList inVariables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < inVariables.getLength(); i++) {
			String name = inVariables.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// Compares the whole text content exactly, so only a node whose text is exactly the
			// input name counts.
			if (item.getTextContent().equals(name))
				return true;
		}
		return false;
	}

	private String moduleOutputDef(Node outVar, String POUName) throws XPathExpressionException {
		String verilogModuleOutputLines = "";
		// The variable must have a name attribute. Its value is placed inside a quoted XPath
		// literal, as the POU name is.
		String variableName = outVar.getAttributes().getNamedItem("name").getNodeValue();

		verilogModuleOutputLines += addIndentation();
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/variable"
				+ "[@name=\"" + variableName + "\"]/type");
		// Takes the first type child of the first output with this name, so the output must
		// declare a type, or getDataTypeInfoByTypeNode receives null.
		Node type = ((NodeList) expr.evaluate(doc, XPathConstants.NODESET)).item(0);
		// For a BOOL output Y the width is a lone tab, which gives the line "output \t Y; \treg \t
		// Y; ".
		String bitSize = getDataTypeInfoByTypeNode(type, POUName)[BIT_SIZE];
		// An unrecognised type leaves the width as the "" literal set in
		// getDataTypeInfoByTypeNode. No declaration is written then, only the indentation.
		if (bitSize != "") {
			verilogModuleOutputLines += "output ";
			verilogModuleOutputLines += bitSize;
			verilogModuleOutputLines += " ";
			verilogModuleOutputLines += variableName + "; " + "\t";
			verilogModuleOutputLines += "reg ";
			verilogModuleOutputLines += bitSize;
			verilogModuleOutputLines += " ";
			verilogModuleOutputLines += variableName + "; " + "\n";
		}
		return verilogModuleOutputLines;
	}

	/**
	 * Non-element children such as whitespace text are skipped. A local without an initialValue
	 * element takes the type's zero. An INT local cnt with simpleValue "5" gives
	 * "reg \t[15:0] cnt = 5;".
	 */
	private String moduleLocalVarDef(Node localVar, String POUName) throws XPathExpressionException {
		String localDefLine = "";
		// The check comes before addIndentation, so text and other non-variable children of the
		// group add nothing at all to the output.
		if (!localVar.getNodeName().equals("variable"))
			return "";
		// The indentation comes from the caller's depth, which is 1 inside the module body.
		localDefLine += addIndentation();
		String localVarName = localVar.getAttributes().getNamedItem("name").getNodeValue();
		String bitSize = "";
		String initValue = "";

		// For bitSize
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/localVars/variable"
				+ "[@name=\"" + localVarName + "\"]/type");
		// Looks the variable up by name across all localVars groups. If a constant and a
		// non-constant group share a name, the first one in document order supplies the type.
		Node type = ((NodeList) expr.evaluate(doc, XPathConstants.NODESET)).item(0);
		bitSize = getDataTypeInfoByTypeNode(type, POUName)[BIT_SIZE];

		// For initValue
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/localVars/variable"
				+ "[@name=\"" + localVarName + "\"]/initialValue");
		// XPathConstants.NODE gives the first matching initialValue, or null when none exists.
		Node initialValueNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
		// A value from getInitValue has no leading tab, while the type default does. INT with no
		// initialValue therefore gives "= \t16'b" followed by sixteen zeros.
		initValue = (initialValueNode != null) ? getInitValue(initialValueNode, bitSize)
				: getDataTypeInfoByTypeNode(type, POUName)[INIT];

		localDefLine += "reg ";
		localDefLine += bitSize;
		localDefLine += " ";
		localDefLine += localVarName;
		localDefLine += " = ";
		localDefLine += initValue;
		localDefLine += ";\n";
		return localDefLine;
	}

	/**
	 * Declares one constant as "parameter <width> NAME = VALUE;". A constant MAXV of type INT with
	 * simpleValue "100" gives "parameter \t[15:0] MAXV = 100;".
	 */
	private String moduleConstDef(Node localConstVar, String POUName) throws XPathExpressionException {
		String localDefLine = "";
		// Indentation is added before the element check. Non-variable children still return the ""
		// literal rather than localDefLine, so they add nothing.
		localDefLine += addIndentation();
		if (localConstVar.getNodeName().equals("variable") == false)
			return "";
		// Numeric names are turned into a Verilog comment line rather than a parameter
		// declaration.
		String localVarName = localConstVar.getAttributes().getNamedItem("name").getNodeValue();
		String bitSize = "";
		String initValue = "";

		// isNumber("12") and isNumber("3.5") are true, so local constants named like literals get
		// only a comment line.
		if (isNumber(localVarName)) {
			localDefLine += "// local variable " + localVarName + " is digits, skip defining a parameter" + "\n";

		} else if (isNumber(localVarName) == false) {
			// For bitSize
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/"
					+ "localVars[@constant=\"true\"]/variable" + "[@name=\"" + localVarName + "\"]/type");
			// The query is limited to groups marked constant="true", so a variable of the same
			// name in a non-constant group is ignored here.
			Node type = ((NodeList) expr.evaluate(doc, XPathConstants.NODESET)).item(0);
			bitSize = getDataTypeInfoByTypeNode(type, POUName)[BIT_SIZE];

			// For initValue
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/"
					+ "localVars[@constant=\"true\"]/variable" + "[@name=\"" + localVarName + "\"]/initialValue");
			Node initialValueNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
			// Falls back to the type's zero literal when no initialValue exists, just as
			// moduleLocalVarDef does.
			initValue = (initialValueNode != null) ? getInitValue(initialValueNode, bitSize)
					: getDataTypeInfoByTypeNode(type, POUName)[INIT];

			localDefLine += "parameter ";
			localDefLine += bitSize;
			localDefLine += " ";
			localDefLine += localVarName;
			localDefLine += " = ";
			localDefLine += initValue;
			localDefLine += ";\n";
		}
		return localDefLine;
	}

	/**
	 * Accepts one or more digits, optionally followed by a dot and more digits, and the whole text
	 * must match. "12", "3.14" and "007" pass. "-1", "1.", ".5", "1e3" and "" fail. A null input
	 * returns false before the pattern is used.
	 */
	private boolean isNumber(String text) {
		if (text == null)
			return false;
		// The pattern is compiled on every call. The optional dot means a bare run of digits such
		// as "1234" also passes through the second group.
		Pattern pattern = Pattern.compile("([\\p{Digit}]+)(([.]?)([\\p{Digit}]+))?");
		Matcher matcher = pattern.matcher(text);
		return matcher.matches();

	}

	/**
	 * Concatenates the value attribute of every simpleValue child in document order. For a child
	 * simpleValue value="5" the result is "5".
	 */
	private String getInitValue(Node initialValueNode, String bitSize) {
		String initValue = "";
		// Text nodes and other children fall through to the empty default case and add nothing.
		NodeList initialValueNodeChildren = initialValueNode.getChildNodes();
		for (int i = 0; i < initialValueNodeChildren.getLength(); i++) {
			Node initialValueChild = initialValueNodeChildren.item(i);
			String valueType = initialValueChild.getNodeName();

			switch (valueType) {
			case "simpleValue":
				// A simpleValue element without a value attribute makes getNamedItem return null
				// and this call fail.
				initValue += initialValueChild.getAttributes().getNamedItem("value").getNodeValue();
				break;
			// structValue and arrayValue children add nothing to the result. If they are the only
			// children, the method returns "".
			case "structValue":
				// TODO initialValue == structValue 인 경우 impl 추가
				break;
			case "arrayValue":
				// TODO initialValue == arrayValue 인 경우 impl 추가
				break;
			default:

			}
		}

		// This is the raw value text with no width prefix or tab, unlike the defaults from
		// getDataTypeInfoByTypeNode.
		return initValue;
	}

	/**
	 * For each connector in the FBD body, finds the block pin feeding it and emits "wire <width>
	 * NAME;" into WIRE_DEFINITION and "assign NAME = TYPE_wire_ID_PIN;" into MODULE_CALL_LINE. A
	 * connector c1 fed by pin OUT of block 4 of type ADD_INT_2 gives "assign c1 =
	 * ADD_INT_2_wire_4_OUT;".
	 */
	private String[] connectConnectors(NodeList connectors, String POUName) throws XPathExpressionException {
		String[] connectorDefAndAssign = new String[2];
		connectorDefAndAssign[MODULE_CALL_LINE] = "";
		connectorDefAndAssign[WIRE_DEFINITION] = "";
		for (int i = 0; i < connectors.getLength(); i++) {

			// Each connector adds indentation to both slots, so every emitted line starts at the
			// caller's depth.
			connectorDefAndAssign[MODULE_CALL_LINE] += addIndentation();
			connectorDefAndAssign[WIRE_DEFINITION] += addIndentation();
			Node connector = connectors.item(i);
			// For name
			String connectorName = "";
			// The connector must have a name attribute. The name becomes both the wire name and
			// part of the query below.
			connectorName = connector.getAttributes().getNamedItem("name").getNodeValue();
			// For type
			String blkTypeName = "";
			String formalParameter = "";
			String blkLocalId = "";

			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "connector"
					+ "[@name=\"" + connectorName + "\"]/connectionPointIn/connection");
			// The connector is looked up again by name, so two connectors sharing a name both take
			// the first one's connection. XPathConstants.NODE also keeps only the first
			// connection.
			Node connectorConnection = (Node) expr.evaluate(doc, XPathConstants.NODE);
			// The connection must carry formalParameter and refLocalId attributes, which name the
			// source block's output pin and its localId.
			formalParameter = connectorConnection.getAttributes().getNamedItem("formalParameter").getNodeValue();
			blkLocalId = connectorConnection.getAttributes().getNamedItem("refLocalId").getNodeValue();

			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
					+ "block[@localId=\"" + blkLocalId + "\"]");
			// The source must be a block. If the refLocalId points at an inVariable or another
			// element, preBlk is null and the typeName lookup fails.
			Node preBlk = (Node) expr.evaluate(doc, XPathConstants.NODE);
			blkTypeName = preBlk.getAttributes().getNamedItem("typeName").getNodeValue();
			// For bitSize
			String bitSize = getBitsSizeByBlkAndParam(blkTypeName, formalParameter);

			connectorDefAndAssign[WIRE_DEFINITION] += "wire ";
			connectorDefAndAssign[WIRE_DEFINITION] += bitSize;
			connectorDefAndAssign[WIRE_DEFINITION] += " ";
			connectorDefAndAssign[WIRE_DEFINITION] += connectorName;
			connectorDefAndAssign[WIRE_DEFINITION] += ";\n";

			// Built from the raw typeName without checkStdFunc and without the negated_ prefix. It
			// matches the plain wire that moduleCallDef declares for every output pin, including
			// the inverted copy made for negated pins.
			String blkWire = "";
			blkWire += blkTypeName;
			blkWire += "_wire_";
			blkWire += blkLocalId;
			blkWire += "_";
			blkWire += formalParameter;

			connectorDefAndAssign[MODULE_CALL_LINE] += "assign ";
			connectorDefAndAssign[MODULE_CALL_LINE] += connectorName;
			connectorDefAndAssign[MODULE_CALL_LINE] += " = ";
			connectorDefAndAssign[MODULE_CALL_LINE] += blkWire;
			connectorDefAndAssign[MODULE_CALL_LINE] += ";\n";

		}
		return connectorDefAndAssign;
	}

	/**
	 * Emits one nonblocking assignment per outVariable, in document order. The source is the
	 * element named by its first connection: an inVariable gives "Y <= X;" and a block gives "Y <=
	 * TYPE_wire_ID_PIN;". A source that is neither, such as a continuation, emits nothing.
	 */
	private String feedbackOutputConnectionDef(NodeList outVariables, String POUName) throws XPathExpressionException {
		String verilogOutputsConnectionLines = "";
		// Each outVariable of the FBD body is assigned from the inVariable or block output it is connected to

		for (int i = 0; i < outVariables.getLength(); i++) {
			Node outVariable = outVariables.item(i);
			// Each outVariable must carry a localId. Its expression and connection are queried
			// again by that id rather than read from the node itself.
			String localId = outVariable.getAttributes().getNamedItem("localId").getNodeValue();
			// outputName
			String outName = "";
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/outVariable[@localId=\""
					+ localId + "\"]/expression/text()");
			// Takes the first text node of the expression. An expression with no text makes
			// outNode null and the next call fail.
			Node outNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
			outName = outNode.getTextContent();
			// find reference
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/outVariable[@localId=\""
					+ localId + "\"]/connectionPointIn/connection[1]");
			// Only the first connection counts. An outVariable with no connection makes connection
			// null and the attribute read fail.
			Node connection = (Node) expr.evaluate(doc, XPathConstants.NODE);
			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();

			// For referenced node
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/inVariable[@localId=\""
					+ refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]");
			// This union query returns the matching inVariable or block. The loop below emits one
			// line for each element matched.
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				// An inVariable source is written as its raw expression text, without the _reg
				// suffix that the expression helpers add for interface inputs.
				if (targetElement.getNodeName().equals("inVariable")) {
					// For expressionNode
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();

					verilogOutputsConnectionLines += addIndentation();
					verilogOutputsConnectionLines += outName;
					verilogOutputsConnectionLines += " <= ";
					verilogOutputsConnectionLines += expressionNodeValue;
					verilogOutputsConnectionLines += ";\n";
				} else if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					// Fetched again by id with [1], so the first block carrying that localId
					// supplies the typeName.
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockTypeName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					// The formalParameter comes from the outVariable's connection and names the
					// output pin of the source block. It must match a wire declared by
					// moduleCallDef.
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter").getNodeValue();

					verilogOutputsConnectionLines += addIndentation();
					verilogOutputsConnectionLines += outName;
					verilogOutputsConnectionLines += " <= ";
					verilogOutputsConnectionLines += blockTypeName;
					verilogOutputsConnectionLines += "_wire_";
					verilogOutputsConnectionLines += refLocalId;
					verilogOutputsConnectionLines += "_";
					verilogOutputsConnectionLines += refFormalParameter;
					verilogOutputsConnectionLines += ";\n";
				}
			}
		}
		return verilogOutputsConnectionLines;
	}

	/**
	 * MAX and MIN fold their inputs pairwise, so MAX of A and B gives "(A > B)? A : B;" and a third
	 * input C wraps that in "((A > B)? A : B) > C". LIMIT takes MN, IN, MX in that order and gives
	 * "(IN < MN)? MN : (IN > MX)? MX : IN;".
	 */
	private String getSelection_ETC(String blkLocalId, String POUName, String operation)
			throws XPathExpressionException {
		// Collects one operand per input connection, then combines them as described above.
		String returnString = "";

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		// Variables and connections are paired by position. This assumes that each input variable
		// has exactly one connection and that they appear in the same order.
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		// The // step reaches connections at any depth under inputVariables, such as inside
		// connectionPointIn.
		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		List<String> operands = new ArrayList<String>();

		for (int j = 0; j < connections.getLength(); j++) {

			// If there are more connections than variables, item(j) returns null here and the
			// attribute read fails.
			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String operand = "";
			// A negated input pin puts a logical "!" in front of its operand, such as "!A_reg".
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {
				operand += "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			// XPathConstants.NODE keeps only the first match. A refLocalId matching none of the
			// three element kinds leaves targetElement null.
			Node targetElement = (Node) expr.evaluate(doc, XPathConstants.NODE);
			if (targetElement.getNodeName().equals("block")) {
				String blockName = targetElement.getAttributes().getNamedItem("typeName").getNodeValue();
				// The block's name passes through checkStdFunc, which returns it unchanged, and is
				// joined with the source localId and pin, such as "ADD_INT_2_wire_5_OUT".
				operand += checkStdFunc(blockName) + "_wire_" + refLocalId + "_"
						+ connection.getAttributes().getNamedItem("formalParameter").getNodeValue();
			} else if (targetElement.getNodeName().equals("inVariable")) {
				expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
						+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
				Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
				operand += expressionNode.getTextContent();
				// Interface inputs are read through their latched _reg copies. Locals and other
				// names are used as written.
				if (isinputVars(expressionNode, POUName))
					operand += "_reg";
			} else if (targetElement.getNodeName().equals("continuation")) {
				// A continuation contributes its name, which is the wire declared by
				// connectConnectors for the connector of the same name.
				operand += targetElement.getAttributes().getNamedItem("name").getNodeValue();
			}
			// Operands keep connection order, so a block's pin order decides which input is the
			// limit or the compared value.
			operands.add(operand);
		}

		// LIMIT needs at least three operands. With MN=0, IN=X_reg and MX=9 it gives "(X_reg < 0)?
		// 0 : (X_reg > 9)? 9 : X_reg;".
		if (operation.equals("LIMIT")) {
			returnString += "(" + operands.get(1) + " < " + operands.get(0) + ")? " + operands.get(0);
			returnString += " : (" + operands.get(1) + " > " + operands.get(2) + ")? " + operands.get(2);
			returnString += " : " + operands.get(1);
		} else {
			// Every operation other than LIMIT is folded. MAX uses " > " and anything else, MIN
			// included, uses " < ".
			String comparison = operation.equals("MAX") ? " > " : " < ";
			// With no connections, operands.get(0) throws IndexOutOfBoundsException. With one, the
			// result is just that operand.
			returnString += operands.get(0);
			for (int j = 1; j < operands.size(); j++) {
				// Each earlier result after the first fold is wrapped in parentheses. For MIN of
				// A, B and C, the first step gives "(A < B)? A : B" and the second gives "(((A <
				// B)? A : B) < C)? ((A < B)? A : B) : C".
				String previous = (j == 1) ? returnString : "(" + returnString + ")";
				returnString = "(" + previous + comparison + operands.get(j) + ")? " + previous + " : " + operands.get(j);
			}
		}
		// The caller has already written "assign WIRE = ", so this semicolon ends the whole assign
		// line.
		returnString += ";\n";
		return returnString;
	}

	/**
	 * Works like OutputInitDef, but writes only outputs that some inVariable of the body reads,
	 * each set to its initialValue or to the type's zero.
	 */
	public String feedbackOutputInitDef(NodeList outputVariables, String POUName) throws XPathExpressionException {
		String verilogOutputConnectionLines = "";
		for (int i = 0; i < outputVariables.getLength(); i++) {
			Node outputVariable = outputVariables.item(i);
			// Runs a fresh query over every inVariable for each output, just as
			// isFeedbackVariable_using_outVariable does.
			if (isFeedbackVariable_using_outVariable(outputVariable, POUName)) {
				String outputName = outputVariable.getAttributes().getNamedItem("name").getNodeValue();

				expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/"
						+ "variable" + "[@name=\"" + outputName + "\"]" + "/initialValue[1]");
				// XPathConstants.NODE yields null when the output has no initialValue, which
				// selects the type-default branch below.
				Node initialValueNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

				expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/"
						+ "variable" + "[@name=\"" + outputName + "\"]" + "/type[1]");
				Node outputType = (Node) expr.evaluate(doc, XPathConstants.NODE);

				verilogOutputConnectionLines += addIndentation();
				verilogOutputConnectionLines += outputName;
				verilogOutputConnectionLines += " <= ";
				// getInitValue gives raw text such as "1", and the default branch gives a
				// tab-prefixed zero literal such as "\t1'b0".
				if (initialValueNode != null)
					verilogOutputConnectionLines += getInitValue(initialValueNode,
							getDataTypeInfoByTypeNode(outputType, POUName)[BIT_SIZE]);
				else
					verilogOutputConnectionLines += getDataTypeInfoByTypeNode(outputType, POUName)[INIT];

				verilogOutputConnectionLines += ";\n";
			}
		}
		return verilogOutputConnectionLines;
	}

	/**
	 * Emits "NAME <= VALUE;" for every output, in the caller's NodeList order. A BOOL output Y
	 * with no initialValue gives "Y <= \t1'b0;", and with simpleValue "1" it gives "Y <= 1;".
	 * translatePOUintoModule uses it in the reset branch.
	 */
	public String OutputInitDef(NodeList outputVariables, String POUName) throws XPathExpressionException {
		String verilogOutputConnectionLines = "";
		for (int i = 0; i < outputVariables.getLength(); i++) {
			Node outputVariable = outputVariables.item(i);
			// Each output must carry a name attribute, and that name drives both queries below.
			String outputName = outputVariable.getAttributes().getNamedItem("name").getNodeValue();

			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/"
					+ "variable" + "[@name=\"" + outputName + "\"]" + "/initialValue[1]");
			Node initialValueNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/"
					+ "variable" + "[@name=\"" + outputName + "\"]" + "/type[1]");
			// The output must declare a type. A missing one makes outputType null, and
			// getDataTypeInfoByTypeNode then fails.
			Node outputType = (Node) expr.evaluate(doc, XPathConstants.NODE);

			verilogOutputConnectionLines += addIndentation();
			verilogOutputConnectionLines += outputName;
			verilogOutputConnectionLines += " <= ";
			// getDataTypeInfoByTypeNode is queried even when only the width is needed, and the
			// width is handed to getInitValue.
			if (initialValueNode != null)
				verilogOutputConnectionLines += getInitValue(initialValueNode,
						getDataTypeInfoByTypeNode(outputType, POUName)[BIT_SIZE]);
			else
				verilogOutputConnectionLines += getDataTypeInfoByTypeNode(outputType, POUName)[INIT];
			// Each line takes the indentation level in effect at the call, which is 3 inside the
			// reset branch.
			verilogOutputConnectionLines += ";\n";
		}
		return verilogOutputConnectionLines;
	}

	public String InputInitDef(NodeList inputVariables, String POUName) throws XPathExpressionException {
		// Latches every input into its _reg copy
		String verilogInputInitialLines = "";
		// An input X yields "X_reg <= X;". Both the reset branch and the update pass call this, so
		// inputs are relatched on each of them.
		for (int i = 0; i < inputVariables.getLength(); i++) {
			Node inputVariable = inputVariables.item(i);
			// input name
			String inputName = inputVariable.getAttributes().getNamedItem("name").getNodeValue();
			verilogInputInitialLines += addIndentation();
			// Must use the same _reg suffix as moduleInputDef and isinputVars.
			verilogInputInitialLines += inputName + "_reg";
			verilogInputInitialLines += " <= ";
			verilogInputInitialLines += inputName;
			verilogInputInitialLines += ";\n";

		}
		return verilogInputInitialLines;
	}

	/**
	 * Translates one block in one of two ways. A block whose typeName matches a POU name, or
	 * starts with TOF or TON, becomes a positional instance "TYPE TYPE_ID(rst, clk[, pulse],
	 * inputs..., outputs...);". Any other block becomes "assign TYPE_wire_ID_PIN = <expression>;"
	 * with the expression from getFunctions. In both cases every output pin gets a wire
	 * declaration in WIRE_DEFINITION.
	 */
	private String[] moduleCallDef(Node block, String POUName, List<String> outputIDList)
			throws XPathExpressionException {
		// Slot 0 holds the assign or instance text and slot 1 the wire declarations, as laid out
		// by MODULE_CALL_LINE and WIRE_DEFINITION.
		String verilogModuleCallAndWireDef[] = new String[2];

		verilogModuleCallAndWireDef[MODULE_CALL_LINE] = "";
		verilogModuleCallAndWireDef[WIRE_DEFINITION] = "";

		// Indentation is added once at the start of the call or assign line. The wire lines below
		// add their own indentation one by one.
		verilogModuleCallAndWireDef[MODULE_CALL_LINE] += addIndentation();

		// The block must carry typeName and localId attributes, or getNamedItem returns null and
		// the next lines fail.
		NamedNodeMap blkAttributes = block.getAttributes();
		String blkTypeName = blkAttributes.getNamedItem("typeName").getNodeValue();
		String blkLocalId = blkAttributes.getNamedItem("localId").getNodeValue();

		// Blocks named after a POU, and timer blocks, are instantiated as modules;
		// all other blocks become assign expressions built by getFunctions
		expr = xpath.compile("/project/types/pous/pou");
		// The list always includes the POU being translated, so the loop runs at least once and
		// the TOF/TON test inside it is reached.
		NodeList pouList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		boolean isModuleInstance = false;
		for (int i = 0; i < pouList.getLength(); i++) {
			String tempPouName = pouList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// Timers are matched by prefix, so a name like TON_BOOL_2 is instantiated as a module
			// even if no POU has that name.
			if (blkTypeName.equals(tempPouName) || blkTypeName.startsWith("TOF") || blkTypeName.startsWith("TON")) {
				isModuleInstance = true;
				break;
			}
		}
		// The expression path: the pin name is written on the left of the assign, and the operator
		// expression is appended after the loops.
		if (isModuleInstance == false) {
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block"
					+ "[@localId=\"" + blkLocalId + "\"]" + "/outputVariables/variable");
			// The block's outputVariables/variable elements, in document order, give the pins to
			// assign and the wires to declare.
			NodeList outputVariables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			// For 1st line
			for (int j = 0; j < outputVariables.getLength(); j++) {
				Node outputVariable = outputVariables.item(j);

				// Every output variable must carry a formalParameter, since it names the pin and
				// the wire.
				String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter").getNodeValue();
				// Pin E is skipped on the assign line. Its wire is still declared in the next
				// loop, and getBitsSizeByBlkAndParam sizes it as one bit.
				if (formalParameter.equals("E"))
					;
				// Do nothing
				else {
					// Each non-E pin adds its own "assign ... = " prefix to the same line, ahead
					// of the single expression from getFunctions.
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "assign ";
					// A negated pin is assigned through its negated_ wire. The plain wire is then
					// set to its bitwise inverse below.
					if (outputVariable.getAttributes().getNamedItem("negated") != null
							&& outputVariable.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "negated_";
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkTypeName;
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_wire_";
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkLocalId;
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_";
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += formalParameter;
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += " = ";
				}
			}

			// Every output pin gets a wire declaration in WIRE_DEFINITION. A negated pin gets both
			// a "negated_" wire, which the block drives, and the plain wire assigned its inverse.
			for (int j = 0; j < outputVariables.getLength(); j++) {
				// Declares the wires for the pins assigned above, including E, in the same order
				// as the pins.
				Node outputVariable = outputVariables.item(j);
				if ((outputVariable.getAttributes().getNamedItem("negated") != null)
						&& outputVariable.getAttributes().getNamedItem("negated").getNodeValue().equals("true")) {
					String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();
					// Negated and plain wires share one width, taken from the block type and pin.
					String bitsSize = getBitsSizeByBlkAndParam(blkTypeName, formalParameter);
					// A negated OUT pin of block 7 of type OR_BOOL_2 declares
					// negated_OR_BOOL_2_wire_7_OUT and OR_BOOL_2_wire_7_OUT. It then adds "assign
					// OR_BOOL_2_wire_7_OUT = ~negated_OR_BOOL_2_wire_7_OUT;".
					String negatedOutput = "negated_" + blkTypeName + "_wire_" + blkLocalId + "_" + formalParameter;
					String normalOutput = blkTypeName + "_wire_" + blkLocalId + "_" + formalParameter;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += negatedOutput + ";\n";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += normalOutput + ";\n";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					// This inverting assign goes into WIRE_DEFINITION, so it is written among the
					// declarations, before any block's assign line.
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "assign " + normalOutput;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " = ~";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += negatedOutput;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += ";\n";
				} else {
					// A non-negated pin gets a single wire named exactly as the assign's left-hand
					// side.
					String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";

					String bitsSize = getBitsSizeByBlkAndParam(blkTypeName, formalParameter);
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += blkTypeName;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "_wire_";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += blkLocalId;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "_";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += formalParameter;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += ";\n";
				}
			}

			// ADD_INT_2 with inputs A and B gives "A_reg + B_reg;", which completes the line
			// "assign ADD_INT_2_wire_5_OUT = A_reg + B_reg;". A type that getFunctions does not
			// recognise adds nothing here.
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += getFunctions(blkTypeName, blkLocalId, POUName);

			return verilogModuleCallAndWireDef;
		} else {

			// The instance path. The instance name joins the type and the localId with an
			// underscore, such as "Counter Counter_12(", so two blocks of the same type get
			// different names.
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkTypeName;
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += " ";
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkTypeName;
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_";
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkAttributes.getNamedItem("localId").getNodeValue();
			// The arguments are positional and follow moduleDef's order for the target module:
			// rst, clk, pulse, then interface variables in document order. The block's input and
			// output pins must appear in that same order.
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "(rst, clk";

			// Timer blocks take no pulse port
			if (!blkTypeName.startsWith("TOF") && !blkTypeName.startsWith("TON")) {
				// Timer blocks get only reset and clock. User POU instances also get pulse,
				// matching the third port that moduleDef always declares.
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ", pulse";
			}
			// For 2nd line
			expr = xpath.compile(
					"/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\"" + blkLocalId
							+ "\"]" + "/inputVariables/variable" );
			// Paired with the connections list by position, as in the expression helpers.
			NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);			
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\"" + blkLocalId
					+ "\"]" + "/inputVariables//connection" +"");
			
			NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			// Each input connection adds ", " and one argument, so the argument order follows the
			// connections in document order.
			for (int j = 0; j < connections.getLength(); j++) {
				Node variableforNegate = variablesforNegate.item(j);
				Node connection = connections.item(j);
				String negated = "";				
				// A negated input pin puts "!" in front of its argument expression.
				if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
						(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {					
					negated = "!";
				}	
				// Each connection must carry refLocalId, which names the FBD element feeding this
				// pin.
				String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();

				expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
						+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
						+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
						+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
				// The union can match an inVariable, a block or a continuation with this localId,
				// and the loop writes one argument per element matched.
				NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				for (int k = 0; k < targetElements.getLength(); k++) {
					Node targetElement = targetElements.item(k);
					if (targetElement.getNodeName().equals("block")) {
						expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
								+ "block[@localId=\"" + refLocalId + "\"][1]");
						Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
						String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
						// checkStdFunc returns the block name unchanged, so the argument matches
						// the wire name used when the source block was declared.
						blockName = checkStdFunc(blockName);
						// The connection's formalParameter names the source block's output pin,
						// and it must exist for block sources.
						String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
								.getNodeValue();
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ", ";
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += negated;
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blockName;
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_wire_";
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += refLocalId;
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_";
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += refFormalParameter;
					} else if (targetElement.getNodeName().equals("inVariable")) {
						expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
								+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
						Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
						// Unlike the expression helpers, an instance argument uses the raw
						// expression text, so an input X is passed as X and not as X_reg.
						String expressionNodeValue = expressionNode.getTextContent();
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ", ";
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += negated;
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += expressionNodeValue;
					} else if (targetElement.getNodeName().equals("continuation")) {
						expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
								+ "continuation[@localId=\"" + refLocalId + "\"]");
						Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
						// A continuation passes its name, which is the wire that connectConnectors
						// declares for the connector of the same name.
						String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
								.getNodeValue();
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ", ";
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += negated;
						verilogModuleCallAndWireDef[MODULE_CALL_LINE] += continuationNodeValue;
					}
				}
			}

			// For 3rd line
			expr = xpath.compile(
					"/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\"" + blkLocalId
							+ "\"]" + "/outputVariables/variable" + "");
			// The block's output pins come after all the inputs, in document order, each written
			// as the wire this block drives.
			NodeList outputVariables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int j = 0; j < outputVariables.getLength(); j++) {
				Node outputVariable = outputVariables.item(j);

				String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter").getNodeValue();

				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ", ";
				// A negated output pin connects the negated_ wire to the instance, and the plain
				// wire is derived from it below.
				if (outputVariable.getAttributes().getNamedItem("negated") != null
						&& outputVariable.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))
					verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "negated_";
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkTypeName;
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_wire_";
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += blkLocalId;
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += "_";
				verilogModuleCallAndWireDef[MODULE_CALL_LINE] += formalParameter;
			}
			// Closes the instance. The wire declarations that follow go into the other slot.
			verilogModuleCallAndWireDef[MODULE_CALL_LINE] += ");\n";
			// Declares the same wires as the expression path, so connectors and other blocks can
			// refer to instance outputs by the same names.
			for (int j = 0; j < outputVariables.getLength(); j++) {

				Node outputVariable = outputVariables.item(j);
				if ((outputVariable.getAttributes().getNamedItem("negated") != null)
						&& outputVariable.getAttributes().getNamedItem("negated").getNodeValue().equals("true")) {
					String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();
					String bitsSize = getBitsSizeByBlkAndParam(blkTypeName, formalParameter);
					String negatedOutput = "negated_" + blkTypeName + "_wire_" + blkLocalId + "_" + formalParameter;
					String normalOutput = blkTypeName + "_wire_" + blkLocalId + "_" + formalParameter;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += negatedOutput + ";\n";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += normalOutput + ";\n";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "assign " + normalOutput;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " = ~";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += negatedOutput;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += ";\n";
				} else {
					String formalParameter = outputVariable.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += addIndentation();
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "wire ";

					String bitsSize = getBitsSizeByBlkAndParam(blkTypeName, formalParameter);
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += bitsSize;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += " ";

					verilogModuleCallAndWireDef[WIRE_DEFINITION] += blkTypeName;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "_wire_";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += blkLocalId;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += "_";
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += formalParameter;
					verilogModuleCallAndWireDef[WIRE_DEFINITION] += ";\n";
				}
			}

			// Both paths return the pair, and the caller adds each slot to its matching
			// accumulator.
			return verilogModuleCallAndWireDef;
		}

	}

	/**
	 * Picks the operator expression for a block from its typeName prefix. No prefix here is a
	 * prefix of another, so at most one branch of the two chains runs. An unrecognised name
	 * returns "".
	 */
	private String getFunctions(String blkTypeName, String blkLocalId, String POUName)
			throws XPathExpressionException {
		String returnString = "";

		// The comparison prefixes lead to getComparison, which wraps the operands as "( ... )? 1 :
		// 0;".
		if (blkTypeName.startsWith("GT")) {
			returnString += getComparison(blkLocalId, POUName, ">");

		} else if (blkTypeName.startsWith("GE")) {
			returnString += getComparison(blkLocalId, POUName, ">=");

		} else if (blkTypeName.startsWith("LT")) {
			returnString += getComparison(blkLocalId, POUName, "<");

		} else if (blkTypeName.startsWith("LE")) {
			returnString += getComparison(blkLocalId, POUName, "<=");

		} else if (blkTypeName.startsWith("EQ")) {
			returnString += getComparison(blkLocalId, POUName, "==");

		} else if (blkTypeName.startsWith("NE")) {
			returnString += getComparison(blkLocalId, POUName, "!=");

		}
		// A second, separate chain. It cannot append a second time, because no name starts with
		// both a comparison prefix and one of these.
		if (blkTypeName.startsWith("ADD")) {
			returnString += getArithmetic(blkLocalId, POUName, "+");

		} else if (blkTypeName.startsWith("MUL")) {
			returnString += getArithmetic(blkLocalId, POUName, "*");

		} else if (blkTypeName.startsWith("SUB")) {
			returnString += getArithmetic(blkLocalId, POUName, "-");

		} else if (blkTypeName.startsWith("DIV")) {
			returnString += getArithmetic(blkLocalId, POUName, "/");

		} else if (blkTypeName.startsWith("MOD")) {
			returnString += getArithmetic(blkLocalId, POUName, "%");

		} else if (blkTypeName.startsWith("EXPT")) {
			returnString += getArithmetic(blkLocalId, POUName, "**");

		} else if (blkTypeName.startsWith("MOVE")) {
			// An empty operator with a single input yields just the operand, so MOVE of X gives
			// "X_reg;".
			returnString += getArithmetic(blkLocalId, POUName, "");

		}
		else if (blkTypeName.startsWith("AND")) {
			// The bitwise operators join operands with spaces, such as "A_reg & B_reg;".
			returnString += getBitwise(blkLocalId, POUName, "&");

		} else if (blkTypeName.startsWith("OR")) {
			returnString += getBitwise(blkLocalId, POUName, "|");

		} else if (blkTypeName.startsWith("XOR")) {
			returnString += getBitwise(blkLocalId, POUName, "^");

		} else if (blkTypeName.startsWith("NOT")) {
			// NOT goes to its own helper, which writes the operator in front of each operand
			// rather than between them.
			returnString += getBitwise_NOT(blkLocalId, POUName, "!");

		}
		else if (blkTypeName.startsWith("SEL")) {
			// output := SEL(G,IN0,IN1)
			// IF G=0 THEN OUT=IN0, IF G=1 THEN OUT=IN1
			returnString += getSelection(blkLocalId, POUName, "!=");

		} else if (blkTypeName.startsWith("MUX")) {
			// MUX takes its selector from the first connection and the candidates from the rest.
			returnString += getSelection_MUX(blkLocalId, POUName);

		} else if (blkTypeName.startsWith("MAX")) {
			// MAX, MIN and LIMIT share getSelection_ETC, and the third argument picks the form of
			// the result.
			returnString += getSelection_ETC(blkLocalId, POUName, "MAX");

		} else if (blkTypeName.startsWith("MIN")) {
			returnString += getSelection_ETC(blkLocalId, POUName, "MIN");

		} else if (blkTypeName.startsWith("LIMIT")) {
			returnString += getSelection_ETC(blkLocalId, POUName, "LIMIT");

		} else if (blkTypeName.startsWith("ABS")) {
			// ABS builds a two's-complement conditional from its operand.
			returnString += getABS(blkLocalId, POUName);
		}

		// Empty for names outside every branch, which leaves the caller's "assign ... = " with
		// nothing after it.
		return returnString;
	}

	/**
	 * Builds a selector chain. With connections K, A, B and C it gives "(K == 0)? A : (K == 1)? B
	 * : C;". The last input is the result for every other K value, and with K, A and B it gives
	 * "(K == 0)? A : B;".
	 */
	private String getSelection_MUX(String blkLocalId, String POUName) throws XPathExpressionException {
		String returnString = "";

		// Variables and connections are paired by position, as in the other expression helpers.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);		
		// Holds the selector operand, with its "!" and _reg suffix, so later comparisons can
		// repeat it.
		String first_value = "";
		
		// The separator is written before each operand. The j == 1 test comes before the
		// last-element test, so with exactly two connections the result is "(K == 0)? A;".
		for (int j = 0; j < connections.getLength(); j++) {
			// The first connection is the selector K, opened with a parenthesis and closed by " ==
			// 0)? " before the second operand.
			if (j == 0) {
				returnString += "(";
			}
			else if (j == 1) {			
				returnString += " == 0)? ";
			}
			else if (j == connections.getLength() - 1) {	
				// The final operand follows a bare " : " and serves as the default branch.
				returnString += " : ";
			}
			else {								
				// Middle operands get their own comparison. The fourth connection (j = 3 of five)
				// compares the selector with 2, since the index is j - 1.
				returnString += " : (";
				returnString += first_value;
				returnString += " == ";
				returnString += (j-1);
				returnString += ")? ";				
			}
			
			

			// If there are more connections than variables, item(j) is null and the attribute read
			// fails.
			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {
				
				negated = "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			// The selector string is only recorded when j is 0. Later iterations read first_value
			// but never change it.
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
					// Records the first operand as it was written, block wire form included, so
					// the repeated comparisons refer to the same signal.
					if (j == 0) {
						first_value += negated;
						first_value += blockName;
						first_value += "_wire_";
						first_value += refLocalId;
						first_value += "_";
						first_value += refFormalParameter;
					}
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
					
					returnString += negated;					
					// Inputs of the POU read their latched _reg copies, both in the chain and in
					// the saved selector.
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}
					if (j == 0) {
						first_value += negated;
						first_value += expressionNodeValue;
						if (isinputVars(expressionNode, POUName))
							first_value += "_reg";
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;
					if (j == 0) {
						first_value += negated;
						first_value += continuationNodeValue;
					}

				}
			}
			
			
		
		}
		// The trailing semicolon completes the assign line opened by moduleCallDef.
		returnString += ";\n";
		return returnString;
	}

	/**
	 * Builds a two-way select from the first three connections, G, IN0 and IN1. With G, A and B
	 * taken from POU inputs it gives "(G_reg == 0)? A_reg : B_reg;".
	 */
	private String getSelection(String blkLocalId, String POUName, String operation) throws XPathExpressionException {
		String returnString = "";

		// The parenthesis is opened first and closed by " == 0)? " once the selector operand has
		// been written.
		returnString += "(";
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		

		// Operands are written first and the separator after. Only positions 0 and 1 get a
		// separator, so a fourth connection is appended directly after the third operand.
		for (int j = 0; j < connections.getLength(); j++) {

			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {
				
				negated = "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
					
					returnString += negated;					
					// Interface inputs are read through their _reg copies, and other names are
					// used as written.
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;

				}
			}
			
			
			// The first connection is the selector. Nonzero selects the third operand and zero
			// selects the second.
			if (j == 0) {				
				returnString += " == 0)? ";
			}
			else if (j == 1){
				returnString += " : ";
			}
		}
		// Ends the assign line started by moduleCallDef.
		returnString += ";\n";

		return returnString;
	}

	/**
	 * Writes the operation with spaces in front of each operand. A single input X that is a POU
	 * input gives " ! X_reg;", so the assign line reads "assign NOT_..._wire_3_OUT =  ! X_reg;".
	 */
	private String getBitwise_NOT(String blkLocalId, String POUName, String operation)
			throws XPathExpressionException {
		String returnString = "";
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");
		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		// Each connection writes the operator before its operand, so with one input the result has
		// exactly one "!".
		for (int j = 0; j < connections.getLength(); j++) {
			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			// This spaced operator comes before any "!" from a negated pin, so a negated input X
			// gives " ! !X_reg".
			returnString += " ";
			returnString += operation;
			returnString += " ";
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {				
			
				negated = "!";
			}

			// Each connection must carry refLocalId, the localId of the element feeding the pin.
			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
				} else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
					
					returnString += negated;
					// Inputs of the POU read their latched _reg copies, as in the other expression
					// helpers.
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}

				} else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;

				}

			}
			// NOT 의 경우 pin이 하나임으로
			if (blkLocalId.startsWith("NOT") != true) {
				// This compares blkLocalId, the block's localId, with "NOT". When it does not
				// start with "NOT" and more than one operand exists, a second spaced operator is
				// written between operands.
				if (j != connections.getLength() - 1) {
					returnString += " ";
					returnString += operation;
					returnString += " ";
				}
			}

		}
		// Closes the assign that moduleCallDef opened.
		returnString += ";\n";

		return returnString;
	}

	/**
	 * Joins every input operand with the given operator surrounded by spaces. AND of A and a
	 * negated B, both POU inputs, gives "A_reg & !B_reg;". The operator comes from the typeName
	 * prefix in getFunctions.
	 */
	private String getBitwise(String blkLocalId, String POUName, String operation) throws XPathExpressionException {
		String returnString = "";

		// Variables and connections are paired by position, and each connection's variable
		// supplies its negated flag.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		// The // step finds connection elements at any depth under inputVariables.
		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		

		for (int j = 0; j < connections.getLength(); j++) {

			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			// A negated input pin puts a logical "!" in front of the operand, even for multi-bit
			// types.
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {								
				negated += "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
										
					returnString += negated;					
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;
				}
			}
			
			
			// The separator goes between operands only. One input gives the operand alone, and
			// none gives a bare ";".
			if (j != connections.getLength() - 1) {
				returnString += " ";
				returnString += operation;
				returnString += " ";
			}
		}
		// Completes the assign line opened by moduleCallDef.
		returnString += ";\n";

		return returnString;
	}
	
	/**
	 * All inputs are concatenated into operand without separators, so the expression is meant for
	 * a single input X. The result is "($signed(X) < 0)? ~X + 1 : X;". For X = -5: ~X is 4, and
	 * 4 + 1 gives 5.
	 */
	private String getABS(String blkLocalId, String POUName) throws XPathExpressionException {
		String returnString = "";

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Accumulates every connection's text with no separator, which the final expression then
		// uses three times.
		String operand = "";

		// Connections are visited in document order, and each adds its negated prefix and source
		// name to operand.
		for (int j = 0; j < connections.getLength(); j++) {

			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {								
				// A negated input makes the operand "!X", so the "!" appears in the test and in
				// both result branches.
				negated += "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					operand += negated;
					operand += blockName;
					operand += "_wire_";
					operand += refLocalId;
					operand += "_";
					operand += refFormalParameter;
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
										
					// Interface inputs are read through their _reg copies.
					operand += negated;					
					if (isinputVars(expressionNode, POUName)) {
						operand += expressionNodeValue;
						operand += "_reg";
					}
					else {
						operand += expressionNodeValue;
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					operand += negated;
					operand += continuationNodeValue;
				}
			}
			
			
		}
		// $signed treats the operand as two's complement for the test, so a [15:0] value with its
		// top bit set counts as negative.
		returnString += "($signed(";
		returnString += operand;
		returnString += ") < 0)? ";
		// ~X + 1 is the two's-complement negation, so 16'hFFFB, which is -5, becomes 16'h0005.
		returnString += "~";
		returnString += operand;
		returnString += " + 1 : ";
		returnString += operand;
		returnString += ";\n";

		return returnString;
	}

	/**
	 * Joins the input operands with the operator surrounded by spaces. SUB of POU inputs A and B
	 * gives "A_reg - B_reg;", EXPT gives "A_reg ** B_reg;", and MOVE with its empty operator and
	 * one input gives just "A_reg;".
	 */
	private String getArithmetic(String blkLocalId, String POUName, String operation) throws XPathExpressionException {
		String returnString = "";

		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		

		// Operands keep connection order, which matters for the non-commutative operators: SUB,
		// DIV, MOD and EXPT.
		for (int j = 0; j < connections.getLength(); j++) {

			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";
			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {								
				negated += "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
										
					returnString += negated;					
					// Inputs of the POU read their latched _reg copies, and locals and constants
					// are used as written.
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;

				}
			}
			
			
			// The separator goes between operands only, so one operand gives that operand alone.
			if (j != connections.getLength() - 1) {
				returnString += " ";
				returnString += operation;
				returnString += " ";
			}
		}
		// Ends the assign line opened by moduleCallDef.
		returnString += ";\n";

		return returnString;
	}

	/**
	 * Wraps the operands joined by the operator in a 1-or-0 conditional. GT of POU inputs A and B
	 * gives "(A_reg > B_reg)? 1 : 0;".
	 */
	private String getComparison(String blkLocalId, String POUName, String operation)
			throws XPathExpressionException {
		String returnString = "";
		// The opening parenthesis is written before any operand, and it is closed by ")? 1 : 0;".
		returnString += "(";
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables/variable" + "");
		NodeList variablesforNegate = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "block" + "[@localId=\""
				+ blkLocalId + "\"]" + "/inputVariables//connection" + "");

		NodeList connections = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		

		// Each connection adds its negation, its operand and a separator, with the separator left
		// out after the last.
		for (int j = 0; j < connections.getLength(); j++) {

			Node variableforNegate = variablesforNegate.item(j);
			Node connection = connections.item(j);
			String negated = "";

			if ((variableforNegate.getAttributes().getNamedItem("negated") != null) &&
					(variableforNegate.getAttributes().getNamedItem("negated").getNodeValue().equals("true"))) {								
				negated += "!";
			}

			String refLocalId = connection.getAttributes().getNamedItem("refLocalId").getNodeValue();
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/" + "inVariable"
					+ "[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\"" + POUName
					+ "\"]/body/FBD/block[@localId=\"" + refLocalId + "\"]" + "|" + "/project/types/pous/pou[@name=\""
					+ POUName + "\"]/body/FBD/continuation[@localId=\"" + refLocalId + "\"]");
			NodeList targetElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
			
			for (int k = 0; k < targetElements.getLength(); k++) {
				Node targetElement = targetElements.item(k);
				if (targetElement.getNodeName().equals("block")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "block[@localId=\"" + refLocalId + "\"][1]");
					Node blockNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String blockName = blockNode.getAttributes().getNamedItem("typeName").getNodeValue();
					blockName = checkStdFunc(blockName);
					String refFormalParameter = connection.getAttributes().getNamedItem("formalParameter")
							.getNodeValue();

					returnString += negated;
					returnString += blockName;
					returnString += "_wire_";
					returnString += refLocalId;
					returnString += "_";
					returnString += refFormalParameter;
				}
				else if (targetElement.getNodeName().equals("inVariable")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "inVariable[@localId=\"" + refLocalId + "\"]/expression/text()");
					Node expressionNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String expressionNodeValue = expressionNode.getTextContent();
										
					returnString += negated;					
					// Inputs of the POU read their latched _reg copies.
					if (isinputVars(expressionNode, POUName)) {
						returnString += expressionNodeValue;
						returnString += "_reg";
					}
					else {
						returnString += expressionNodeValue;
					}

				}
				else if (targetElement.getNodeName().equals("continuation")) {
					expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/body/FBD/"
							+ "continuation[@localId=\"" + refLocalId + "\"]");
					Node continuationNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					String continuationNodeValue = continuationNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					
					returnString += negated;
					returnString += continuationNodeValue;

				}
			}
			
			
			// With more than two inputs the same operator repeats, giving "(A > B > C)?".
			if (j != connections.getLength() - 1) {
				returnString += " ";
				returnString += operation;
				returnString += " ";
			}

		}
		// The result is a 1-or-0 value for the assign wire, which getBitsSizeByBlkAndParam sizes
		// as one bit for comparison blocks.
		returnString += ")? 1 : 0;\n";

		return returnString;
	}

	/**
	 * Used for outputs that some inVariable reads back. It writes the same output and reg line as
	 * moduleOutputDef.
	 */
	private String moduleFeedbackOutputDef(Node outVar, String POUName) throws XPathExpressionException {
		String verilogModuleOutputLines = "";
		// The output must carry a name attribute, which also selects its type in the query below.
		String variableName = outVar.getAttributes().getNamedItem("name").getNodeValue();

		verilogModuleOutputLines += addIndentation();
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/variable"
				+ "[@name=\"" + variableName + "\"]/type");
		Node type = ((NodeList) expr.evaluate(doc, XPathConstants.NODESET)).item(0);
		// A BOOL output gives a lone tab as its width, and an INT gives "\t[15:0]".
		String bitSize = getDataTypeInfoByTypeNode(type, POUName)[BIT_SIZE];
		// When getDataTypeInfoByTypeNode recognises no type, its "" literal comes back, the
		// declaration is skipped and only the indentation remains.
		if (bitSize != "") {
			verilogModuleOutputLines += "output ";
			verilogModuleOutputLines += bitSize;
			verilogModuleOutputLines += " ";
			verilogModuleOutputLines += variableName + "; " + "\t";
			verilogModuleOutputLines += "reg ";
			verilogModuleOutputLines += bitSize;
			verilogModuleOutputLines += " ";
			verilogModuleOutputLines += variableName + "; " + "\n";
		}
		return verilogModuleOutputLines;
	}

	/**
	 * Declares an input port and its shadow register on one line. An INT input X gives "input
	 * \t[15:0] X;" then a tab, then "reg \t[15:0] X_reg;".
	 */
	private String moduleInputDef(Node inVar, String POUName) throws XPathExpressionException {
		String verilogModuleInputLines = "";
		// Indentation comes from the caller, which is level 1 in the module body.
		verilogModuleInputLines += addIndentation();
		String variableName = inVar.getAttributes().getNamedItem("name").getNodeValue();
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/inputVars/variable"
				+ "[@name=\"" + variableName + "\"]/type");
		Node type = ((NodeList) expr.evaluate(doc, XPathConstants.NODESET)).item(0);
		String bitSize = "";

		// The input must declare a type, or getDataTypeInfoByTypeNode receives null.
		bitSize = getDataTypeInfoByTypeNode(type, POUName)[BIT_SIZE];
		// An unrecognised type returns the "" literal, no declaration is written, and only the
		// indentation goes out.
		if (bitSize != "") {
			verilogModuleInputLines += "input ";
			verilogModuleInputLines += bitSize;
			verilogModuleInputLines += " ";
			// The gap between the two declarations is a literal tab character inside the string.
			verilogModuleInputLines += variableName + ";" + "	";
			verilogModuleInputLines += "reg ";
			verilogModuleInputLines += bitSize;
			verilogModuleInputLines += " ";
			// The _reg copy is the register that InputInitDef loads and that the expression
			// helpers read.
			verilogModuleInputLines += variableName + "_reg" + ";" + "\n";
		}
		return verilogModuleInputLines;
	}

	/**
	 * Builds the module header with the fixed control ports followed by every interface input and
	 * output. A POU "Ctl" with input A and output Y gives "module Ctl (rst, clk, pulse, A, Y);".
	 */
	private String moduleDef(Node POU, String POUName) throws XPathExpressionException {
		String verilogModuleDefLine = "";
		verilogModuleDefLine = "module ";
		verilogModuleDefLine += POUName;
		verilogModuleDefLine += " ";
		verilogModuleDefLine += "(";
		verilogModuleDefLine += RESET_AND_CLOCK_PORTS;
		verilogModuleDefLine += ", ";
		verilogModuleDefLine += SCAN_PULSE_SIG_PORT;

		// The XPath union returns nodes in document order, so the port order follows how the
		// interface lists its inputs and outputs. Instance calls in moduleCallDef pass arguments
		// in that order too.
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + POUName + "\"]/interface/inputVars/variable" + " "
				+ "| /project/types/pous/pou[@name=\"" + POUName + "\"]/interface/outputVars/variable");
		NodeList variables = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Each variable adds ", NAME". Locals and constants are not ports.
		for (int i = 0; i < variables.getLength(); i++) {
			Node variable = variables.item(i);
			verilogModuleDefLine += ", ";
			verilogModuleDefLine += variable.getAttributes().getNamedItem("name").getNodeValue();
		}
		// The port list closes with a newline, and translatePOUintoModule adds another one after
		// it.
		verilogModuleDefLine += ");\n";
		return verilogModuleDefLine;
	}

	/**
	 * Returns a width for the first ULINT or UINT child found, and null when the children include
	 * neither.
	 */
	private String getBitSizeByTypeNodeChildren(NodeList tempBaseTypeNodeChildren) {
		for (int i = 0; i < tempBaseTypeNodeChildren.getLength(); i++) {
			Node tempBaseTypeNodeChild = tempBaseTypeNodeChildren.item(i);
			// ULINT gives "\t[63:0]" and UINT gives "\t[15:0]". No other base type is recognised
			// here.
			if (tempBaseTypeNodeChild.getNodeName().equals("ULINT")) {
				return "	[63:0]";
			} else if (tempBaseTypeNodeChild.getNodeName().equals("UINT")) {
				return "	[15:0]";
			}
		}
		// The caller stores this null as the wire width.
		return null;
	}

	/**
	 * Blocks whose name is a POU take the size from that POU's declared output. Here INT gives
	 * "\t[15:0]" and BOOL gives a bare tab. Other blocks are sized by name prefix, and an unknown
	 * prefix gives "".
	 */
	private String getBitsSizeByBlkAndParam(String blkTypeName, String formalParameter) throws XPathExpressionException {
		// Stays "" for block names and pins that match no rule below, and that "" becomes the
		// width in the wire declaration.
		String bitSize = "";
		Node type;
		
		// User POUs are checked first, so a POU whose name starts with ADD or another built-in
		// prefix takes its width from its own interface.
		if (isUserDefinedFunc(blkTypeName)) {
			// The pin name must match a declared output of that POU, because the query uses the
			// pin as the variable name.
			expr = xpath.compile("/project/types/pous/pou[@name=\"" + blkTypeName +"\"]"
					+ "/interface" + "/outputVars/variable[@name=\"" + formalParameter + "\"]" + "/type");
			// null when the POU declares no output named formalParameter, and the next line then
			// fails.
			type = (Node) expr.evaluate(doc, XPathConstants.NODE);
		
		
			// The return comes from the first INT or BOOL child found. A derived child sets
			// bitSize and the scan goes on.
			NodeList typeChildren = type.getChildNodes();
			for (int j = 0; j < typeChildren.getLength(); j++) {
				Node typeChild = typeChildren.item(j);
				// Only INT and BOOL are recognised directly. Any other elementary type leaves
				// bitSize as "".
				if (typeChild.getNodeName().equals("INT")) {
					// If output type is int
					return "	[15:0]";
				}
				else if (typeChild.getNodeName().equals("BOOL")) {
					// If output type is bool
					return "	";
				}
				else if (typeChild.getNodeName().equals("derived")) {
					// If output type is derived
					String derivedName = typeChild.getAttributes().getNamedItem("name").getNodeValue();
					// A derived output must name a dataType whose baseType is a subrangeUnsigned
					// with its own baseType, or tempBaseTypeNode is null and the next line fails.
					expr = xpath.compile("/project/types/dataTypes/dataType[@name=\"" + derivedName + "\"]"
							+ "/baseType/subrangeUnsigned/baseType[1]");
					Node tempBaseTypeNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
					NodeList tempBaseTypeNodeChildren = tempBaseTypeNode.getChildNodes();
					// With an unsigned subrange of UINT, the width is "\t[15:0]".
					bitSize = getBitSizeByTypeNodeChildren(tempBaseTypeNodeChildren);					
				} 			
			}
		}
		 
		
		else if (blkTypeName.startsWith("SEL") || blkTypeName.startsWith("MUX") || blkTypeName.startsWith("ADD")
				|| blkTypeName.startsWith("MUL") || blkTypeName.startsWith("SUB") || blkTypeName.startsWith("DIV")
				|| blkTypeName.startsWith("MOD") || blkTypeName.startsWith("EXPT") || blkTypeName.startsWith("MOVE") || blkTypeName.startsWith("ABS")
				|| blkTypeName.startsWith("MAX") || blkTypeName.startsWith("MIN") || blkTypeName.startsWith("LIMIT")
				|| blkTypeName.startsWith("AND") || blkTypeName.startsWith("OR") || blkTypeName.startsWith("XOR")) {
			// The E pin is always one bit for these blocks, whatever type the name carries.
			if (formalParameter.equals("E"))
				bitSize = "	";
			else {
				// The other pins take their width from the type segment of the name, such as INT
				// in ADD_INT_2.
				bitSize = getOutputTypeByBlkName(blkTypeName);				
			}
		} else if (blkTypeName.startsWith("GT") || blkTypeName.startsWith("GE") || blkTypeName.startsWith("EQ")
				|| blkTypeName.startsWith("LE") || blkTypeName.startsWith("LT") || blkTypeName.startsWith("NE")
				|| blkTypeName.startsWith("RS") || blkTypeName.startsWith("SR")) {
			// Comparisons and the RS and SR blocks give one-bit outputs, which matches the 1-or-0
			// result of getComparison.
			bitSize = "	";
		} else if (blkTypeName.startsWith("TOF") || blkTypeName.startsWith("TON")) {
			// Timer Q is one bit and ET is 32 bits. Any other timer pin leaves the width "".
			if (formalParameter.equals("Q")) {
				bitSize = "	";
			} else if (formalParameter.equals("ET")) {
				bitSize = "	[31:0]";
			}
		} else if (blkTypeName.startsWith("VOTE_2of3") || blkTypeName.startsWith("VOTE_2of4")) {
			// Voting blocks produce a single-bit result, whatever the width of their inputs.
			bitSize = "	";
		}

		// Returns "" for any block type and pin that none of the rules above cover.
		return bitSize;
	}

	/**
	 * Reads the type segment of a block name that is split on underscores. "ADD_INT_2" looks up
	 * "INT", and a name with TO as its second segment, such as "X_TO_INT", looks up the segment
	 * after TO.
	 */
	private String getOutputTypeByBlkName(String blkTypeName) {
		String bitSize = "";
		// split drops trailing empty strings, so "ADD_" gives one segment and falls into the [ANY]
		// case.
		String[] splitBlkTypeName = blkTypeName.split("_");
		if (splitBlkTypeName.length >= 2) {
			// The segment is passed to IEC_61131_3_STD.getBitSizeByType, and the width comes from
			// whatever that returns.
			if (!splitBlkTypeName[1].equals("TO")) {
				bitSize = IEC_61131_3_STD.getBitSizeByType(splitBlkTypeName[1]);
			} else {
				// A name ending right after TO, such as "MOVE_TO", has no third segment, and the
				// method returns "".
				if (splitBlkTypeName.length >= 3)
					bitSize = IEC_61131_3_STD.getBitSizeByType(splitBlkTypeName[2]);
			}
		} else {
			// A name with no underscore at all gets the "[ANY]" width text.
			bitSize = "	[ANY]";
		}
		return bitSize;
	}

	/**
	 * Builds one tab per level of indentationCount, so level 2 gives two tabs.
	 */
	private String addIndentation() {
		String indentation = "";
		for (int i = 0; i < indentationCount; i++) {
			indentation += "	";
		}
		return indentation;
	}

	/**
	 * Returns the name a block's output wire is built from. Every branch leaves moduleName equal
	 * to blkName: the user-defined case, each listed case and the default alike. The wire names
	 * built here therefore match the raw typeName used when the wires were declared.
	 */
	private String checkStdFunc(String blkName) throws XPathExpressionException {
		String moduleName = blkName;
		// 사용자가 함수를 만들어놓고 같은 이름으로 사용자정의 함수를 만들었을 때 처리를 위해서 아래와 같은 개념 추가
		// 먼저 같은 이름의 사용자정의 함수를 찾아보고, 만약 없을 경우 기본 함수를 찾음
		if (isUserDefinedFunc(blkName)) {
			// A user POU keeps its name, and the standard function list is not consulted.
			moduleName = blkName;			
		} else {
			// Each listed name maps to itself, and the default case also keeps the input.
			switch (blkName) {
				case "ADD_BOOL_2" : moduleName = "ADD_BOOL_2" ;break;
				case "ADD_BOOL_3" : moduleName = "ADD_BOOL_3" ;break;
				case "ADD_BOOL_4" : moduleName = "ADD_BOOL_4" ;break;
				case "ADD_INT_2" : moduleName = "ADD_INT_2" ;break;
				case "ADD_INT_3" : moduleName = "ADD_INT_3" ;break;
				case "ADD_INT_4" : moduleName = "ADD_INT_4" ;break;
				case "SUB_INT_2" : moduleName = "SUB_INT_2" ;break;
				case "SUB_BOOL_2" : moduleName = "SUB_BOOL_2" ;break;
				case "MUL_INT_2" : moduleName = "MUL_INT_2" ;break;
				case "MUL_INT_3" : moduleName = "MUL_INT_3" ;break;
				case "MUL_INT_4" : moduleName = "MUL_INT_4" ;break;
				case "MUL_BOOL_2" : moduleName = "MUL_BOOL_2" ;break;
				case "MUL_BOOL_3" : moduleName = "MUL_BOOL_3" ;break;
				case "MUL_BOOL_4" : moduleName = "MUL_BOOL_4" ;break;
				case "AND_BOOL_2" : moduleName = "AND_BOOL_2" ;break;
				case "AND_BOOL_3" : moduleName = "AND_BOOL_3" ;break;
				case "AND_BOOL_4" : moduleName = "AND_BOOL_4" ;break;
				case "AND_BOOL_5" : moduleName = "AND_BOOL_5" ;break;
				case "AND_BOOL_6" : moduleName = "AND_BOOL_6" ;break;
				case "AND_BOOL_7" : moduleName = "AND_BOOL_7" ;break;
				case "AND_BOOL_8" : moduleName = "AND_BOOL_8" ;break;
				case "AND_BOOL_9" : moduleName = "AND_BOOL_9" ;break;
				case "AND_BOOL_10" : moduleName = "AND_BOOL_10" ;break;
				case "AND_INT_2" : moduleName = "AND_INT_2" ;break;
				case "AND_INT_3" : moduleName = "AND_INT_3" ;break;
				case "AND_INT_4" : moduleName = "AND_INT_4" ;break;
				case "AND_INT_5" : moduleName = "AND_INT_5" ;break;
				case "AND_INT_6" : moduleName = "AND_INT_6" ;break;
				case "AND_INT_7" : moduleName = "AND_INT_7" ;break;
				case "AND_INT_8" : moduleName = "AND_INT_8" ;break;
				case "AND_INT_9" : moduleName = "AND_INT_9" ;break;
				case "AND_INT_10" : moduleName = "AND_INT_10" ;break;
				case "OR_BOOL_2" : moduleName = "OR_BOOL_2" ;break;
				case "OR_BOOL_3" : moduleName = "OR_BOOL_3" ;break;
				case "OR_BOOL_4" : moduleName = "OR_BOOL_4" ;break;
				case "OR_BOOL_5" : moduleName = "OR_BOOL_5" ;break;
				case "OR_BOOL_6" : moduleName = "OR_BOOL_6" ;break;
				case "OR_BOOL_7" : moduleName = "OR_BOOL_7" ;break;
				case "OR_BOOL_8" : moduleName = "OR_BOOL_8" ;break;
				case "OR_BOOL_9" : moduleName = "OR_BOOL_9" ;break;
				case "OR_BOOL_10" : moduleName = "OR_BOOL_10" ;break;
				case "OR_BOOL_11" : moduleName = "OR_BOOL_11" ;break;
				case "OR_BOOL_12" : moduleName = "OR_BOOL_12" ;break;
				case "OR_BOOL_13" : moduleName = "OR_BOOL_13" ;break;
				case "OR_BOOL_14" : moduleName = "OR_BOOL_14" ;break;
				case "OR_BOOL_15" : moduleName = "OR_BOOL_15" ;break;
				case "OR_BOOL_16" : moduleName = "OR_BOOL_16" ;break;
				case "OR_BOOL_17" : moduleName = "OR_BOOL_17" ;break;
				case "OR_BOOL_18" : moduleName = "OR_BOOL_18" ;break;
				case "OR_BOOL_19" : moduleName = "OR_BOOL_19" ;break;
				case "OR_BOOL_20" : moduleName = "OR_BOOL_20" ;break;
				case "OR_INT_2" : moduleName = "OR_INT_2" ;break;
				case "OR_INT_3" : moduleName = "OR_INT_3" ;break;
				case "OR_INT_4" : moduleName = "OR_INT_4" ;break;
				case "OR_INT_5" : moduleName = "OR_INT_5" ;break;
				case "OR_INT_6" : moduleName = "OR_INT_6" ;break;
				case "OR_INT_7" : moduleName = "OR_INT_7" ;break;
				case "OR_INT_8" : moduleName = "OR_INT_8" ;break;
				case "OR_INT_9" : moduleName = "OR_INT_9" ;break;
				case "OR_INT_10" : moduleName = "OR_INT_10" ;break;
				case "OR_INT_11" : moduleName = "OR_INT_11" ;break;
				case "OR_INT_12" : moduleName = "OR_INT_12" ;break;
				case "OR_INT_13" : moduleName = "OR_INT_13" ;break;
				case "OR_INT_14" : moduleName = "OR_INT_14" ;break;
				case "OR_INT_15" : moduleName = "OR_INT_15" ;break;
				case "OR_INT_16" : moduleName = "OR_INT_16" ;break;
				case "OR_INT_17" : moduleName = "OR_INT_17" ;break;
				case "OR_INT_18" : moduleName = "OR_INT_18" ;break;
				case "OR_INT_19" : moduleName = "OR_INT_19" ;break;
				case "OR_INT_20" : moduleName = "OR_INT_20" ;break;
				case "GE_BOOL_2" : moduleName = "GE_BOOL_2" ;break;
				case "GT_BOOL_2" : moduleName = "GT_BOOL_2" ;break;
				case "LE_BOOL_2" : moduleName = "LE_BOOL_2" ;break;
				case "LT_BOOL_2" : moduleName = "LT_BOOL_2" ;break;
				case "EQ_BOOL_2" : moduleName = "EQ_BOOL_2" ;break;
				case "NE_BOOL_2" : moduleName = "NE_BOOL_2" ;break;
				case "GE_INT_2" : moduleName = "GE_INT_2" ;break;
				case "LE_INT_2" : moduleName = "LE_INT_2" ;break;
				case "GT_INT_2" : moduleName = "GT_INT_2" ;break;
				case "LT_INT_2" : moduleName = "LT_INT_2" ;break;
				case "EQ_INT_2" : moduleName = "EQ_INT_2" ;break;
				case "NE_INT_2" : moduleName = "NE_INT_2" ;break;
				case "NOT_BOOL_2" : moduleName = "NOT_BOOL_2" ;break;
				case "NOT_INT_2" : moduleName = "NOT_INT_2" ;break;
				case "RS_BOOL_2" : moduleName = "RS_BOOL_2" ;break;
				case "LR_BOOL_2" : moduleName = "LR_BOOL_2" ;break;
				case "SR_BOOL_2" : moduleName = "SR_BOOL_2" ;break;
				case "RS_INT_2" : moduleName = "RS_INT_2" ;break;
				case "LR_INT_2" : moduleName = "LR_INT_2" ;break;
				case "SR_INT_2" : moduleName = "SR_INT_2" ;break;
				case "TON_BOOL_2" : moduleName = "TON_BOOL_2" ;break;
				case "TON_INT_2" : moduleName = "TON_INT_2" ;break;
				case "TOF_BOOL_2" : moduleName = "TOF_BOOL_2" ;break;
				case "TOF_INT_2" : moduleName = "TOF_INT_2" ;break;
				case "PULSE_BOOL_2" : moduleName = "PULSE_BOOL_2" ;break;
				case "PULSE_INT_2" : moduleName = "PULSE_INT_2" ;break;
				case "STR_BOOL_2" : moduleName = "STR_BOOL_2" ;break;
				case "STR_INT_2" : moduleName = "STR_INT_2" ;break;
				case "VOTE_2of4_INT_4" : moduleName = "VOTE_2of4_INT_4" ;break;
				case "VOTE_2of3_BOOL_3" : moduleName = "VOTE_2of3_BOOL_3" ;break;
				case "VOTE_2of3_INT_3" : moduleName = "VOTE_2of3_INT_3" ;break;				
				// Names not listed here, and their wires, pass through unchanged.
				default:
				
			}
		}

		
		return moduleName;
	}

	/**
	 * Returns true when any POU in the project has exactly this name. It runs a new XPath query
	 * each time and is called once per block source and wire width.
	 */
	private boolean isUserDefinedFunc(String blkName) throws XPathExpressionException {
		expr = xpath.compile("/project/types/pous/pou[@name=\"" + blkName + "\"]");
		NodeList matchingPOUs = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		// Zero matches means the block is a standard or built-in function.
		if (matchingPOUs.getLength() == 0)
			return false;
		return true;
	}

	/**
	 * Maps a type element's children to a two-element array of width and reset-value text. INT
	 * gives "\t[15:0]" and a tab followed by 16'b and sixteen zeros. The subrangeUnsigned and
	 * derived cases are resolved by recursion, and an unrecognised type leaves both entries as "".
	 */
	public String[] getDataTypeInfoByTypeNode(Node typeNode, String POUName)
			throws XPathExpressionException, DOMException {
		// Index BIT_SIZE holds the width and index INIT the reset value.
		String[] dataTypeInfo = new String[2];
		dataTypeInfo[INIT] = "";
		dataTypeInfo[BIT_SIZE] = "";
		// typeNode must not be null. Callers that find no type element, or no baseType in a
		// derived dataType, fail here.
		NodeList typeNodeChild = typeNode.getChildNodes();
		for (int i = 0; i < typeNodeChild.getLength(); i++) {
			Node type = typeNodeChild.item(i);
			// A later recognised child overwrites the values from an earlier one, so the last
			// recognised child in document order wins.
			if (type == null)
				continue;
			switch (type.getNodeName()) {
			// BOOL gives a bare tab as its width, which declares a one-bit signal, and "\t1'b0" as
			// its reset value.
			case "BOOL":
				dataTypeInfo[INIT] = "	" + "1'b0";
				dataTypeInfo[BIT_SIZE] = "	";
				break;
			case "SINT":
				dataTypeInfo[INIT] = "	" + "8'b00000000";
				dataTypeInfo[BIT_SIZE] = "	[7:0]";
				break;
			case "INT":
				dataTypeInfo[INIT] = "	" + "16'b0000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[15:0]";
				break;
			case "DINT":
				dataTypeInfo[INIT] = "	" + "32'b00000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[31:0]";
				break;
			case "LINT":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "USINT":
				dataTypeInfo[INIT] = "	" + "8'b00000000";
				dataTypeInfo[BIT_SIZE] = "	[7:0]";
				break;
			case "UINT":
				dataTypeInfo[INIT] = "	" + "16'b0000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[15:0]";
				break;
			case "UDINT":
				dataTypeInfo[INIT] = "	" + "32'b00000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[31:0]";
				break;
			case "ULINT":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "REAL":
				dataTypeInfo[INIT] = "	" + "32'b00000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[31:0]";
				break;
			case "LREAL":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			// TIME has a 32-bit width but a "[?]" reset value, which is written unchanged into any
			// declaration or reset that uses it.
			case "TIME":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[31:0]";
				break;
			case "LTIME":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			// The date and time-of-day types without an L prefix give "[?]" for both width and
			// reset value.
			case "DATE_AND_TIME":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[?]";
				break;
			case "DT":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[?]";
				break;
			case "DATE":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[?]";
				break;
			case "LDATE_AND_TIME":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "LDT":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "LDATE":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "TIME_OF_DAY":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[?]";
				break;
			case "TOD":
				dataTypeInfo[INIT] = "	" + "[?]";
				dataTypeInfo[BIT_SIZE] = "	[?]";
				break;
			case "LTIME_OF_DAY":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "LTOD":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			case "STRING":
				dataTypeInfo[INIT] = "	" + "8'b00000000";
				dataTypeInfo[BIT_SIZE] = "	[7:0]";
				break;
			case "WSTRING":
				dataTypeInfo[INIT] = "	" + "16'b0000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[15:0]";
				break;
			case "WCHAR":
				dataTypeInfo[INIT] = "	" + "16'b0000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[15:0]";
				break;
			case "CHAR":
				dataTypeInfo[INIT] = "	" + "8'b00000000";
				dataTypeInfo[BIT_SIZE] = "	[7:0]";
				break;
			case "BYTE":
				dataTypeInfo[INIT] = "	" + "8'b00000000";
				dataTypeInfo[BIT_SIZE] = "	[7:0]";
				break;
			case "WORD":
				dataTypeInfo[INIT] = "	" + "16'b0000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[15:0]";
				break;
			case "DWORD":
				dataTypeInfo[INIT] = "	" + "32'b00000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[31:0]";
				break;
			case "LWORD":
				dataTypeInfo[INIT] = "	"
						+ "64'b0000000000000000000000000000000000000000000000000000000000000000";
				dataTypeInfo[BIT_SIZE] = "	[63:0]";
				break;
			// Takes the width and reset value from the subrange's baseType child, so an unsigned
			// subrange of INT is sized like INT.
			case "subrangeUnsigned":
				NodeList typeChildren = type.getChildNodes();
				for (int j = 0; j < typeChildren.getLength(); j++) {					
					Node typeChild = typeChildren.item(j);					
					if (typeChild.getNodeName().equals("baseType")) {												
						// The recursion handles the baseType like any other type element, so it
						// can in turn be derived or a subrange.
						String[] tempDataTypeInfo = getDataTypeInfoByTypeNode(typeChild, POUName);											
						dataTypeInfo[INIT] = tempDataTypeInfo[INIT];
						dataTypeInfo[BIT_SIZE] = tempDataTypeInfo[BIT_SIZE];
					}
				}
				break;
			case "derived":
				// A derived child must carry the name of a dataType in the project's dataTypes
				// section.
				String dataTypeName = type.getAttributes().getNamedItem("name").getNodeValue();
				// Resolves the named dataType through its baseType. Derived types that refer to
				// each other in a cycle would recurse until the stack overflows.
				String[] derivedTypeInfo = getDataTypeByDerived(dataTypeName, POUName);
				dataTypeInfo[INIT] = derivedTypeInfo[INIT];
				dataTypeInfo[BIT_SIZE] = derivedTypeInfo[BIT_SIZE];

				break;
			// Unrecognised children and text nodes leave both entries unchanged.
			default:			
			}
		}
		// Widths and reset values start with a tab so they line up after "reg", "wire" or "=". Raw
		// initialValue text from getInitValue has no tab.
		return dataTypeInfo;
	}

	/**
	 * Finds the named dataType and reads its type information from its baseType, the one element
	 * in that dataType the method looks at.
	 */
	private String[] getDataTypeByDerived(String dataTypeName, String POUName) throws XPathExpressionException {
		// XPathConstants.NODE yields the first baseType, or null for an unknown name, and
		// getDataTypeInfoByTypeNode then fails on the null.
		expr = xpath.compile("/project/types/dataTypes/dataType[@name=\"" + dataTypeName + "\"]" + "/baseType");
		Node baseTypeNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
		
		// The POU name is passed through only so that any nested derived lookup receives it as
		// well.
		return getDataTypeInfoByTypeNode(baseTypeNode, POUName);
	}

}
