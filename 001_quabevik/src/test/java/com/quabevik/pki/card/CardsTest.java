/*
 * Tests the card layer against cards emulated by VirtualCard.java processes, each attached to a
 * reader through its vpcd port. The tests share reader state: each expects the card with ATR in
 * the first reader when it starts, so a test that swaps cards puts that one back in a finally
 * block before returning.
 */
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
	/**
	 * ATR of the card expected in the first reader; NoCardTest also uses it in its pkill pattern
	 * to stop just that card's process.
	 */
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
		// on a Mac every reader is tried, and the empty second one is passed over
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X");
		try {
			assertEquals("[bit4id CSP]", csps.getCSPsfromATRs());
		} finally {
			System.setProperty("os.name", os);
		}
		// a card whose ATR is in no entry, in the second reader, is passed over
		Process unknown = card("3b021450", "35964");
		try {
			javax.smartcardio.CardTerminal second = javax.smartcardio.TerminalFactory.getDefault().terminals().list().get(1);
			assertTrue("second card not inserted", second.waitForCardPresent(30000));
			assertArrayEquals(new String[] { ATR }, csps.getATRs());
			assertEquals("[bit4id CSP]", csps.getCSPsfromATRs());
		} finally {
			unknown.destroy();
		}
	}

	/** A stand-in card with that ATR in the reader of that vpcd port; it outlives the test unless destroyed */
	private static Process card(String atr, String port) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/card/VirtualCard.java", atr, port)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static void waitForATRs(String... atrs) throws Exception {
		// Polls every 200 ms with a fresh CSPsinfo until its ATR list equals the given ATRs in
		// that order, failing once 30 s have passed.
		for (long end = System.currentTimeMillis() + 30000; !java.util.Arrays.equals(atrs, new CSPsinfo().getATRs());) {
			assertTrue("readers never showed " + java.util.Arrays.toString(atrs), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void eachCardGetsTheATRAndCSPOfItsOwnReader() throws Exception {
		// the card moves to the second reader, as a bit4id TokenMe, behind a Gemalto card in the first
		String gemalto = "3b7d96000080318065b0831100c883009000", tokenMe = "3b9f118131fe9f006b42495434494420332e30009000cf";
		// Stops every VirtualCard.java process, the first reader's card included, so both readers
		// start empty.
		new ProcessBuilder("pkill", "-f", "VirtualCard.java").start().waitFor();
		Process first = card(gemalto, "35963"), second = card(tokenMe, "35964");
		Cards cards;
		try {
			waitForATRs(gemalto, tokenMe);
			cards = new Cards(false);
			// Only the second reader's card is expected to have a CSP entry, so it is listed
			// alone, as Tarjeta 0.
			assertTrue(cards.toString(), cards.toString().startsWith("Tarjeta 0: CSP: bit4id CSP, ATR: " + tokenMe + ", Slot: "));
		} finally {
			first.destroy();
			second.destroy();
			// Not destroyed, so the restored card stays in the first reader after this test.
			card(ATR, "35963"); // back in the first reader, as stubs/card/start.sh leaves it
			waitForATRs(ATR);
		}
		// a reload reads the readers' ATRs again
		assertTrue(cards.getInfo(), cards.getInfo().startsWith("Tarjeta 0: CSP: bit4id CSP, ATR: " + ATR + ", Slot: "));
		cards.finalizeP11Modules();
	}

	private static String serialOfTheCardCertificate() throws Exception {
		// SunPKCS11 takes an argument starting with -- as the configuration text itself rather
		// than as a file name.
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
		// Slot IDs are passed as decimal strings; both lookups must return the very object that
		// getUserCard gave.
		String slot = String.valueOf(card.getToken().getSlot().getSlotID());
		assertSame(card, cards.getCard(slot));
		assertSame(card, cards.getUserCard(slot));
		assertTrue(cards.ExisteSN(serial));
		// One more than the real serial serves as a serial absent from the card.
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
		// As a token object the key stays on the card after the session closes; its ID 0x42 is
		// expected to match no certificate, which is what makes it an orphan.
		orphan.getToken().setBooleanValue(Boolean.TRUE);
		orphan.getId().setByteArrayValue(new byte[] { 0x42 });
		// 2^1023 + 1 is a 1024-bit modulus; the exponent bytes 1, 0, 1 are 0x010001, that is
		// 65537.
		orphan.getModulus().setByteArrayValue(BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE).toByteArray());
		orphan.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
		session.createObject(orphan);
		session.logout();
		session.closeSession();
		// Two public keys: the one for the card's certificate and the orphan.
		assertEquals(2, publicKeys(token));

		cards.deleteOrphanP11Objects();
		assertEquals(1, publicKeys(token));
		cards.finalizeP11Modules();
	}

	private static int publicKeys(Token token) throws Exception {
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
		session.findObjectsInit(new iaik.pkcs.pkcs11.objects.PublicKey());
		// At most 10 objects are fetched, so a count above 10 reads as 10.
		PKCS11Object[] found = session.findObjects(10);
		session.findObjectsFinal();
		session.closeSession();
		return found.length;
	}
}
