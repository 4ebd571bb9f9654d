package com.quabevik.pki.card;

import static org.junit.Assert.*;

import com.quabevik.pki.cspinfo.CSPsinfo;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The card jobs on the stand-in card (stubs/card/start.sh) */
public class CardsTest {
	static final String ATR = "3bff1800008131fe55006b02090503010101434e5310318064";
	static final String LIBRARY = "/usr/lib/bit4id/libbit4ipki.so";
	static final String PIN = System.getenv().getOrDefault("CARD_PIN", "1234");

	@Test
	public void readersScanFindsTheCardItsCSPAndLibrary() throws Exception {
		CSPsinfo csps = new CSPsinfo();
		assertEquals("[bit4id CSP]", csps.getCSPsfromATRs());
		assertEquals("[" + LIBRARY + "]", csps.getP11sfromATRs());
		assertArrayEquals(new String[] { LIBRARY }, csps.sgetP11sfromATRs());
		assertArrayEquals(new String[] { ATR }, csps.getATRs());
		// a card whose ATR is in no entry, in the second reader, is passed over
		Process unknown = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/card/VirtualCard.java",
				"3b021450", "35964").inheritIO().start();
		try {
			javax.smartcardio.CardTerminal second = javax.smartcardio.TerminalFactory.getDefault().terminals().list().get(1);
			assertTrue("second card not inserted", second.waitForCardPresent(30000));
			assertArrayEquals(new String[] { ATR }, csps.getATRs());
			assertEquals("[bit4id CSP]", csps.getCSPsfromATRs());
		} finally {
			unknown.destroy();
		}
	}

	private static String serialOfTheCardCertificate() throws Exception {
		Provider p = Security.getProvider("SunPKCS11").configure("--name = card\nlibrary = " + LIBRARY + "\n");
		KeyStore ks = KeyStore.getInstance("PKCS11", p);
		ks.load(null, PIN.toCharArray());
		return ((X509Certificate) ks.getCertificate("usuario")).getSerialNumber().toString(16);
	}

	@Test
	public void cardsAreQueried() throws Exception {
		String serial = serialOfTheCardCertificate();
		Cards cards = new Cards(false);
		Card card = cards.getUserCard();
		assertTrue(card.isInitialized());
		assertFalse(card.hasOperatorCert());
		try {
			cards.getOperCard();
			fail("the user card is no operator card");
		} catch (Exception e) {
			assertEquals("Operator card not found", e.getMessage());
		}
		String slot = String.valueOf(card.getToken().getSlot().getSlotID());
		assertSame(card, cards.getCard(slot));
		assertSame(card, cards.getUserCard(slot));
		assertTrue(cards.ExisteSN(serial));
		assertFalse(cards.ExisteSN(new BigInteger(serial, 16).add(BigInteger.ONE).toString(16)));
		assertFalse(cards.existUninitializedToken());
		assertTrue(cards.getP11NotLoaded().isEmpty());
		assertTrue(cards.getInfo().startsWith("Tarjeta 0: CSP: bit4id CSP, ATR: " + ATR + ", Slot: "));
		cards.finalizeP11Modules();
	}

	@Test
	public void orphanPublicKeysAreDeletedAndTheCertificateKeysStay() throws Exception {
		Cards cards = new Cards(false);
		Token token = cards.getUserCard().getToken();
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
		session.login(Session.UserType.USER, PIN.toCharArray());
		RSAPublicKey orphan = new RSAPublicKey();
		orphan.getToken().setBooleanValue(Boolean.TRUE);
		orphan.getId().setByteArrayValue(new byte[] { 0x42 });
		orphan.getModulus().setByteArrayValue(BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE).toByteArray());
		orphan.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
		session.createObject(orphan);
		session.logout();
		session.closeSession();
		assertEquals(2, publicKeys(token));

		cards.deleteOrphanP11Objects();
		assertEquals(1, publicKeys(token));
		cards.finalizeP11Modules();
	}

	private static int publicKeys(Token token) throws Exception {
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
		session.findObjectsInit(new iaik.pkcs.pkcs11.objects.PublicKey());
		PKCS11Object[] found = session.findObjects(10);
		session.findObjectsFinal();
		session.closeSession();
		return found.length;
	}
}
