/*
 * Runs VectorExample.main with argument 42 while capturing standard output. It then checks that
 * each Stored sum line matches the Normal sum line printed before it, that there are 20 such
 * lines, and that the last two lines agree.
 */
package se.ixvotia.lysator.dahlberg.storedobject.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VectorExampleTest {

	@Test
	public void storedSumsEqualNormalSums() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// Restored in finally so that a failing main doesn't leave later output going into the
		// capture.
		System.setOut(new PrintStream(out, true));
		try {
			VectorExample.main(new String[] { "42" });
		} finally {
			System.setOut(original);
		}
		String[] lines = out.toString().split("\\R");
		int stored = 0;
		String normal = null;
		for (String line : lines) {
			if (line.startsWith("Normal sum")) {
				normal = line.substring("Normal".length());
			} else if (line.startsWith("Stored sum")) {
				// A Stored sum line before any Normal sum line compares against null and fails.
				assertEquals(normal, line.substring("Stored".length()));
				stored++;
			}
		}
		assertEquals(20, stored);
		int interop = lines.length - 2;
		assertTrue(lines[interop].startsWith("Normal: "));
		// 8 is the length of "Normal: ", so both sides compare only the printed values.
		assertEquals(lines[interop].substring(8), lines[interop + 1].substring("Stored: ".length()));
	}
}
