package com.quabevik.prosign;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProSign on the console */
public class ConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs ProSign in its own JVM, as a user does */
	public static String run(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), ProSign.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return out + "exit " + p.waitFor();
	}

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
		// the card's key is listed first, then the registered one
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		answerPin(CARD_PIN);
		answerPassword("secreto");
		ProSign.main(new String[] { "--sign", "--input", input.getAbsolutePath() });
		assertEquals("Firmado con ProSign", verify(new File(tmp.getRoot(), "midoc1_signed.pdf")));
	}
}
