/*
 * Runs the command-line entry point on the example file and checks the printed Verilog: the banner
 * and FBD FILE line from the header, the Example module's port list, two assignments, a registered
 * output and the closing endmodule.
 */
package ElnoNia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FBDtoVerilogTest {

	@Test
	void mainPrintsHeaderAndTheExampleModule() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints through System.out, so a buffer replaces it here; the finally puts the old
		// stream back even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			FBDtoVerilog.main(new String[] { "example/counter.xml" });
		} finally {
			System.setOut(out);
		}
		String verilog = printed.toString();
		assertTrue(verilog.startsWith("/****"));
		assertTrue(verilog.contains("FBD FILE:"));
		assertTrue(verilog.contains("module Example (rst, clk, pulse, a, b, en, stop, sum, over, run);"));
		assertTrue(verilog.contains("assign ADD_INT_3_wire_7_OUT = a_reg + b_reg + offset;"));
		assertTrue(verilog.contains("assign AND_BOOL_2_wire_9_OUT = en_reg & !stop_reg;"));
		assertTrue(verilog.contains("sum <= ADD_INT_3_wire_7_OUT;"));
		assertTrue(verilog.trim().endsWith("endmodule"));
	}
}
