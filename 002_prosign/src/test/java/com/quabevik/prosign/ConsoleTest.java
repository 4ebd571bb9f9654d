/*
 * Runs the program's console entry point: -h must print usage ending in the exit code, and --sign
 * with --input, in either order, must sign a PDF beside the input with the chosen key and the
 * configured reason.
 */
package com.quabevik.prosign;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import com.quabevik.prosign.config.ConfigSignPDF;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProSign on the console */
public class ConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpIsPrinted() throws Exception {
		String out = run(new File("."), "-h");
		assertTrue(out, out.startsWith("How to use:"));
		assertTrue(out, out.contains("--sign") && out.endsWith("exit 0"));
	}

	@Test
	public void signsTheInputBesideItWithTheChosenCertificate() throws Exception {
		register("firmante", p12(tmp.getRoot(), "firmante", "secreto", NON_REPUDIATION));
		File input = pdf(tmp.getRoot(), "mi doc-1.pdf");
		byte[] config = saveConfig();
		ConfigSignPDF sign = new ConfigSignPDF();
		sign.loadConfig();
		sign.setReason("Conforme");
		sign.saveConfig();
		// the card's key is listed first, then the registered one
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		answerPin(CARD_PIN);
		answerPassword("secreto");
		try {
			ProSign.main(new String[] { "--sign", "--input", input.getAbsolutePath() });
			// the options in another order
			System.setIn(new ByteArrayInputStream("1\n".getBytes()));
			answerPin(CARD_PIN);
			answerPassword("secreto");
			ProSign.main(new String[] { "--input", pdf(tmp.getRoot(), "otro.pdf").getAbsolutePath(), "--sign" });
		} finally {
			restoreConfig(config);
		}
		// The output name drops the space and the hyphen from the input's base name and adds
		// _signed, so mi doc-1.pdf becomes midoc1_signed.pdf; verify is expected to return the
		// reason set above.
		assertEquals("Conforme", verify(new File(tmp.getRoot(), "midoc1_signed.pdf")));
		assertEquals("Conforme", verify(new File(tmp.getRoot(), "otro_signed.pdf")));
	}
}
