package ElnoNia;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Command-line start: parses a PLCopen XML file and prints the Verilog header followed by one
 * module per FBD POU.
 */
public class FBDtoVerilog {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java -jar FBDtoVerilog.jar <PLCopen XML file>");
			System.exit(1);
		}
		Document document;
		try {
			// Left not namespace-aware, since the translator's XPath queries carry no prefixes.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// No handler: a parse error is thrown to the catch below rather than also printed.
			builder.setErrorHandler(null);
			document = builder.parse(new File(args[0]));
		} catch (Exception e) {
			System.err.println(args[0] + ": " + e.getMessage());
			System.exit(1);
			return;
		}
		RunnableFBDtoVerilog translator = new RunnableFBDtoVerilog(document);
		System.out.print(translator.getVerilogHeader() + translator.getVerilogContents());
	}
}
