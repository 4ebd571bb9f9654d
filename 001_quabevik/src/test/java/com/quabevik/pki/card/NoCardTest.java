/*
 * Checks behaviour with the first reader empty: before each test the process of the card with
 * CardsTest.ATR is killed and its removal awaited for up to 30 s, and afterwards a new process is
 * started and awaited so that later tests find the card again.
 */
package com.quabevik.pki.card;

import static org.junit.Assert.*;

import com.quabevik.pki.cspinfo.CSPsinfo;

import java.io.File;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The readers of the stand-in with no card in them: the test takes the card out and puts it back */
public class NoCardTest {
	private final CardTerminal reader;

	public NoCardTest() throws Exception {
		reader = TerminalFactory.getDefault().terminals().list().get(0);
	}

	@Before
	public void takeTheCardOut() throws Exception {
		new ProcessBuilder("pkill", "-f", "VirtualCard.java " + CardsTest.ATR).start().waitFor();
		assertTrue(reader.waitForCardAbsent(30000));
	}

	@After
	public void putTheCardBack() throws Exception {
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/card/VirtualCard.java", CardsTest.ATR)
				.redirectOutput(new File("/dev/null")).redirectErrorStream(true).start();
		assertTrue(reader.waitForCardPresent(30000));
	}

	@Test
	public void noCardIsReported() throws Exception {
		assertEquals(0, new CSPsinfo().getATRs().length);
		assertEquals(0, new CSPsinfo().sgetP11sfromATRs().length);
		try {
			new Cards(false);
			fail("cards found with none in the readers");
		} catch (Exception e) {
			// Cards is expected to refuse construction with this message rather than build an
			// empty list.
			assertEquals("No se han detectado tarjetas en el sistema", e.getMessage());
		}
	}
}
