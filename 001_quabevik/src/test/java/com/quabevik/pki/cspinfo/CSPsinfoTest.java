/*
 * Tests the lookup from ATR hex strings to CSP entries, including the mask-based matching of
 * compareATR.
 */
package com.quabevik.pki.cspinfo;

import static org.junit.Assert.*;

import org.junit.Test;

public class CSPsinfoTest {
	private final CSPsinfo csps = new CSPsinfo();

	@Test
	public void findsCSPAndLibraryByATR() {
		CSPinfo info = csps.getCSPinfofromATR("3bff1800008131fe55006b02090503010101434e5310318064");
		assertEquals("bit4id CSP", info.getCSPname());
		assertEquals("/usr/lib/bit4id/libbit4ipki.so", info.getP11name());
		assertEquals("Bit4id J-SIGN 2048", info.getDescription(0));
	}

	@Test
	public void masksLetOtherCardsOfTheFamilyMatch() {
		// Advantis 8k (Bank): differs from the listed ATR only where the mask has 0
		assertEquals("SERMEPA Advantis CSP", csps.getCSPinfofromATR("3b7f1300008031c05209aa640566993683839000").getCSPname());
		// a fixed digit differs
		assertEquals("", csps.getCSPinfofromATR("3b7f1300008031c05209aa640566993683839001").getCSPname());
		// an ATR of another length never matches
		assertEquals("", csps.getCSPinfofromATR("3bff1800008131fe55006b02090503010101434e531031").getCSPname());
		// An unmatched ATR yields an entry with an empty CSP name and a null library rather than a
		// null entry.
		assertNull(csps.getCSPinfofromATR("3b00").getP11name());
	}

	@Test
	public void compareATR() {
		// compareATR(atr, listed, mask): an empty mask needs exact equality; each 0 in a mask lets
		// the hex digit at that position differ, here the sixth and twelfth, and a difference in
		// length fails whatever the mask.
		assertTrue(csps.compareATR("3b7d96000080", "3b7d96000080", ""));
		assertFalse(csps.compareATR("3b7d96000081", "3b7d96000080", ""));
		assertTrue(csps.compareATR("3b7d94000081", "3b7d96000080", "111110111110"));
		assertFalse(csps.compareATR("3b7d94000081", "3b7d96000080", "111111111110"));
		assertFalse(csps.compareATR("3b7d9600008000", "3b7d96000080", "111110111110"));
	}
}
