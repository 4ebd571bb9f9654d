/*
 * Tests Store over the Windows-MY and Windows-ROOT keystores, with os.name set to a Windows value
 * and mscapi.store set to each test's temporary folder. Before each test the MY store gets a user
 * key with a two-certificate chain and an operator key with its certificate alone, and the ROOT
 * store gets the CA certificate; after each test os.name is restored.
 */
package com.quabevik.pki.store;

import static org.junit.Assert.*;

import com.quabevik.pki.TestKeys;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Windows certificate store, on the SunMSCAPI stand-in, as on Windows */
public class StoreTest {
	static final String CA = "CN=Quabevik Test CA,O=Quabevik,C=ES";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String os = System.getProperty("os.name");
	private TestKeys ca, user, operator;

	@Before
	public void windowsStores() throws Exception {
		System.setProperty("os.name", "Windows 10");
		System.setProperty("mscapi.store", tmp.getRoot().getPath());
		ca = new TestKeys(CA, null, null);
		user = new TestKeys("CN=Usuario Prueba,O=Quabevik,C=ES", CA, ca.pair);
		operator = new TestKeys("CN=Operador Prueba,OU=Operador,O=Quabevik,C=ES", CA, ca.pair);
		KeyStore my = KeyStore.getInstance("Windows-MY");
		my.load(null);
		my.setKeyEntry("Usuario Prueba", user.pair.getPrivate(), null, new Certificate[] { user.cert, ca.cert });
		// The operator certificate carries OU=Operador, which getAliasesOP is expected to pick
		// out.
		my.setKeyEntry("Operador Prueba", operator.pair.getPrivate(), null, new Certificate[] { operator.cert });
		KeyStore root = KeyStore.getInstance("Windows-ROOT");
		root.load(null);
		root.setCertificateEntry("Quabevik", ca.cert);
	}

	@After
	public void restore() {
		System.setProperty("os.name", os);
	}

	private static String serial(X509Certificate cert) {
		return cert.getSerialNumber().toString(16);
	}

	@Test
	public void listsTheCertificatesAndFindsThem() throws Exception {
		Store store = new Store(true);
		assertEquals(2, store.getAliases().length);
		// Rows of getCertificateList line up with getAliases by index; column 1 holds the serial
		// in hex, column 4 the issuer CN and column 5 the string true for this entry.
		String[] row = store.getCertificateList()[Arrays.asList(store.getAliases()).indexOf("Usuario Prueba")];
		assertEquals(serial(user.cert), row[1]);
		assertEquals("Quabevik Test CA", row[4]);
		assertEquals("true", row[5]);
		assertArrayEquals(new String[] { "Operador Prueba" }, store.getAliasesOP());
		// Serials match regardless of leading zeros and letter case: 000 plus the upper-case
		// serial still finds the user, and an unknown serial throws CERT_NOT_FOUND.
		assertEquals("Usuario Prueba", store.getAlias("000" + serial(user.cert).toUpperCase()));
		try {
			store.getAlias("ffff");
			fail("unknown serial found");
		} catch (Exception e) {
			assertEquals("CERT_NOT_FOUND", e.getMessage());
		}
		assertEquals(user.pair.getPrivate(), store.getPrivateKey("Usuario Prueba"));
		// an alias is found whole, not inside another
		assertNull(store.getPrivateKey("Prueba"));
		assertNull(store.getCertificate("Usuario"));
		assertEquals(2, store.getChain("Usuario Prueba").length);
		assertEquals(Arrays.asList(ca.cert), store.getRootCertificates());

		// With false, keys stay unloaded until loadKeys is called.
		Store withoutKeys = new Store(false);
		assertNull(withoutKeys.getPrivateKey("Usuario Prueba"));
		withoutKeys.loadKeys();
		assertNotNull(withoutKeys.getPrivateKey("Usuario Prueba"));
	}

	@Test
	public void addsKeysAndCertificatesAndDeletesThem() throws Exception {
		Store store = new Store(true);
		TestKeys added = new TestKeys("CN=Nuevo", CA, ca.pair);
		store.addKey("Nuevo", added.pair.getPrivate(), new X509Certificate[] { added.cert });
		assertNotNull(new Store(true).getCertificate("Nuevo"));

		// a renewed certificate replaces the one whose CN it has, keeping the key
		TestKeys renewed = new TestKeys("CN=Usuario Prueba,O=Quabevik,C=ES", CA, ca.pair);
		// addCert takes the Base64 DER of a certificate; the test expects true when an entry with
		// the same CN exists and false below for a CN with none.
		assertTrue(store.addCert(Base64.getEncoder().encodeToString(renewed.cert.getEncoded())));
		// A new Store reads the keystores again, showing that the change was written out.
		Store reloaded = new Store(true);
		assertEquals(renewed.cert, reloaded.getCertificate("Usuario Prueba"));
		assertEquals(user.pair.getPrivate(), reloaded.getPrivateKey("Usuario Prueba"));
		TestKeys unknown = new TestKeys("CN=Desconocido", CA, ca.pair);
		assertFalse(store.addCert(Base64.getEncoder().encodeToString(unknown.cert.getEncoded())));

		// deleteCert finds the entry by its hex serial.
		assertTrue(reloaded.deleteCert(serial(operator.cert)));
		assertNull(new Store(true).getCertificate("Operador Prueba"));
	}
}
