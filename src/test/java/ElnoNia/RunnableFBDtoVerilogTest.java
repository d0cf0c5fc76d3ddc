/*
 * Parses test resources into DOM documents, runs the translator on them, and checks exact Verilog
 * lines for ports and constants, module order by POU kind, reset values, each standard block
 * family, instances, connectors, wire widths and selection blocks.
 */
package ElnoNia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class RunnableFBDtoVerilogTest {

	/**
	 * Loads from the test classpath root and parses without namespace awareness, the same factory
	 * default that main uses; only getVerilogContents is returned, so the header never shows up in
	 * these checks.
	 */
	private static String translate(String resource) throws Exception {
		return new RunnableFBDtoVerilog(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(RunnableFBDtoVerilogTest.class.getResourceAsStream("/" + resource))).getVerilogContents();
	}

	/**
	 * Each line is checked as a substring and passed as the failure message, so a failure names
	 * the missing line; tabs and newlines must match exactly.
	 */
	private static void assertHas(String verilog, String... lines) {
		for (String line : lines)
			assertTrue(verilog.contains(line), line);
	}

	@Test
	void declaresPortsVariablesAndConstants() throws Exception {
		assertHas(translate("project.xml"), "module Main (rst, clk, pulse, a, b, g, t, s, q, z);\n",
				"input 	[15:0] a;	reg 	[15:0] a_reg;\n", "input 	 g;	reg 	 g_reg;\n",
				"input 	[15:0] s;	reg 	[15:0] s_reg;\n", "output 	[15:0] q; 	reg 	[15:0] q; \n",
				"reg 	[15:0] cnt = 5;\n", "reg 	[15:0] spare = 70;\n", "parameter 	[15:0] K = 100;\n",
				"// local variable 12 is digits, skip defining a parameter\n");
	}

	@Test
	void writesProgramsThenFunctionBlocksThenFunctionsAndSkipsOthers() throws Exception {
		String verilog = translate("project.xml");
		// indexOf gives -1 for a missing module, so requiring program >= 0 and program < block <
		// function also proves that the other two modules exist.
		int program = verilog.indexOf("module Main "), block = verilog.indexOf("module Blk "),
				function = verilog.indexOf("module Calc ");
		assertTrue(program >= 0 && program < block && block < function);
		assertFalse(verilog.contains("Skipped"));
	}

	@Test
	void resetTakesInitialValueElseTheTypesZero() throws Exception {
		// The zero literals keep a leading tab: 1'b0 for BOOL z, and sixteen zero bits for the
		// 16-bit y.
		assertHas(translate("project.xml"), "\t\t\tq <= 7;\n", "\t\t\tz <= 	1'b0;\n", "\t\t\ty <= 	16'b0000000000000000;\n",
				"reg 	 done = 	1'b0;\n");
	}

	@Test
	void assignsEachFamilyOfStandardBlocks() throws Exception {
		assertHas(translate("project.xml"), "assign GT_INT_2_wire_10_OUT = (a_reg > K)? 1 : 0;\n",
				"assign SUB_INT_2_wire_11_OUT = a_reg - b_reg;\n", "assign OR_BOOL_2_wire_12_OUT = g_reg | !t_reg;\n",
				"assign NOT_BOOL_wire_13_OUT =  ! g_reg;\n", "assign SEL_INT_wire_14_OUT = (g_reg == 0)? a_reg : b_reg;\n",
				"q <= ADD_INT_2_wire_19_OUT;\n", "y <= x;\n");
	}

	@Test
	void instantiatesPouBlocksAndTimersInPortOrder() throws Exception {
		assertHas(translate("project.xml"), "Blk Blk_15(rst, clk, pulse, g, Blk_wire_15_o);\n",
				"TON TON_16(rst, clk, t, K, TON_wire_16_Q, TON_wire_16_ET);\n", "wire 	 Blk_wire_15_o;\n",
				"wire 	[31:0] TON_wire_16_ET;\n");
	}

	@Test
	void connectorFeedsItsContinuation() throws Exception {
		assertHas(translate("project.xml"), "wire 	[15:0] c1;\n", "assign c1 = SUB_INT_2_wire_11_OUT;\n",
				"assign ADD_INT_2_wire_19_OUT = c1 + b_reg;\n");
	}

	@Test
	void sizesBlockOutputsFromTheTypeInTheName() throws Exception {
		assertHas(translate("project.xml"), "wire 	[31:0] MOVE_TO_DINT_wire_20_OUT;\n",
				"wire 	[7:0] MUL_SINT_2_wire_21_OUT;\n", "wire 	 GT_INT_2_wire_10_OUT;\n");
	}

	@Test
	void selectsMaximumMinimumAndLimitedValue() throws Exception {
		// A three-input MAX nests comparisons: this two-input maximum becomes the left operand
		// tested against the third input, !c, so the expected line holds max twice.
		String max = "(p_reg > AND_INT_2_wire_14_OUT)? p_reg : AND_INT_2_wire_14_OUT";
		assertHas(translate("selection.xml"), "wire 	[15:0] MAX_INT_3_wire_10_OUT;\n",
				"wire 	[15:0] MIN_INT_2_wire_11_OUT;\n", "wire 	[15:0] LIMIT_INT_wire_12_OUT;\n",
				"assign MAX_INT_3_wire_10_OUT = ((" + max + ") > !c)? (" + max + ") : !c;\n",
				"assign MIN_INT_2_wire_11_OUT = (p_reg < r_reg)? p_reg : r_reg;\n",
				"assign LIMIT_INT_wire_12_OUT = (k_reg < p_reg)? p_reg : (k_reg > r_reg)? r_reg : k_reg;\n");
	}

	@Test
	void muxNegatedOutputsIntBitwiseAndAbs() throws Exception {
		// A negated output is first computed under a negated_ name, then inverted with ~ into the
		// plain wire name, for NOT and for the TON's Q alike.
		assertHas(translate("selection.xml"),
				"assign MUX_INT_4_wire_13_OUT = (k_reg == 0)? p_reg : (k_reg == 1)? r_reg : p_reg;\n",
				"assign negated_NOT_BOOL_wire_16_OUT =  ! f_reg;\n",
				"assign NOT_BOOL_wire_16_OUT = ~negated_NOT_BOOL_wire_16_OUT;\n",
				"TON TON_17(rst, clk, f, p, negated_TON_wire_17_Q, TON_wire_17_ET);\n",
				"assign TON_wire_17_Q = ~negated_TON_wire_17_Q;\n", "wire 	[15:0] AND_INT_2_wire_14_OUT;\n",
				"assign ABS_INT_wire_15_OUT = ($signed(p_reg) < 0)? ~p_reg + 1 : p_reg;\n");
	}
}
