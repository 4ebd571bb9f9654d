/*
 * Tests the table of known PKCS#11 libraries and their version names, which depends on os.name
 * when it is built.
 */
package com.quabevik.pki.p11version;

import static org.junit.Assert.*;

import org.junit.Test;

public class P11sVersionsTest {

	@Test
	public void versionsOfTheLinuxLibrary() {
		P11sVersions p11s = new P11sVersions();
		assertEquals(3, p11s.getP11s().size());
		P11Versions bit4id = p11s.getP11("/usr/lib/bit4id/libbit4ipki.so");
		assertEquals("bit4id CSP", bit4id.getCspName());
		assertEquals("Universal Middleware 1.4.10", bit4id.getVersion("1.4.10.1"));
		// an unknown library version falls back to itself
		assertEquals("9.9", bit4id.getVersion("9.9"));
		assertNull(p11s.getP11("libnone.so"));
	}

	@Test
	public void advantisLibraryIsKeyedUnderItsCSPOnWindows() {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			P11sVersions p11s = new P11sVersions();
			assertEquals("Advantis 4.2", p11s.getP11("AdvantisPKCS11.dll").getVersion("4.2.0.1"));
			// On Windows the library name and its CSP DLL name resolve to the same entry, and
			// installedP11 is expected to find none.
			assertSame(p11s.getP11("AdvantCSP.dll"), p11s.getP11("AdvantisPKCS11.dll"));
			assertTrue(p11s.installedP11().isEmpty());
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
