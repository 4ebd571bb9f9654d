/*
 * Wraps one PKCS#11 token with its CSP info and ATR, and reads the X.509 certificates stored on
 * it. Each certificate method opens its own serial session, searches through findCertificates, and
 * closes the session in a finally block, so no session outlives the call. Only the orphan cleanup
 * opens a read-write session, because it destroys objects.
 */
package com.quabevik.pki.card;

import com.quabevik.debug.Debug;
import com.quabevik.pki.cspinfo.CSPinfo;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Card {
	/** token of the card */
	private Token token;
	/** CSP info of the card, found by its ATR */
	private CSPinfo cspinfo;
	/** ATR of the card */
	private String atr;
	/** token info read when the card is created */
	private TokenInfo tokenInfo;

	/**
	 * Token info is read once here; isInitialized and toString use this stored value and do not
	 * query the token again.
	 */
	public Card(Token token, CSPinfo cspinfo, String atr) throws TokenException {
		Debug.log("in");
		this.token = token;
		this.cspinfo = cspinfo;
		this.atr = atr;
		this.tokenInfo = token.getTokenInfo();
		Debug.log("out");
	}

	public Token getToken() {
		return token;
	}

	public boolean isInitialized() {
		return tokenInfo.isTokenInitialized();
	}

	/**
	 * Returns the X509 certificate objects on the card, read without login.
	 */
	private ArrayList<X509PublicKeyCertificate> findCertificates(Session session) throws TokenException {
		ArrayList<X509PublicKeyCertificate> result = new ArrayList<X509PublicKeyCertificate>();
		session.findObjectsInit(new X509PublicKeyCertificate());
		try {
			PKCS11Object[] found;
			// Fetches one object per call and stops at the first empty array, which marks the end
			// of the search.
			while ((found = session.findObjects(1)).length > 0) {
				result.add((X509PublicKeyCertificate) found[0]);
			}
		} finally {
			// Ends the find operation even when a fetch throws, so the session can run other
			// operations afterwards.
			session.findObjectsFinal();
		}
		return result;
	}

	private static X509Certificate toX509(X509PublicKeyCertificate object) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(object.getValue().getByteArrayValue()));
	}

	/**
	 * Serial numbers (hex) of the certificates on the card.
	 */
	public ArrayList getSerialNumbersFromCard() throws Exception {
		Debug.log("in");
		ArrayList<String> serials = new ArrayList<String>();
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
		try {
			for (X509PublicKeyCertificate object : findCertificates(session)) {
				// Lowercase hex without leading zeros: a serial of 4095 becomes "fff".
				serials.add(toX509(object).getSerialNumber().toString(16));
			}
		} finally {
			session.closeSession();
		}
		Debug.log("out: " + serials);
		return serials;
	}

	/**
	 * A card is an operator card when one of its certificates has OU=Operador or OU=Administrador.
	 */
	public boolean hasOperatorCert() throws Exception {
		Debug.log("in");
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
		try {
			for (X509PublicKeyCertificate object : findCertificates(session)) {
				// getName() gives the RFC 2253 form, with keywords such as OU in capitals, which
				// the substring test relies on.
				String DN = toX509(object).getSubjectX500Principal().getName();
				if (DN.contains("OU=Operador") || DN.contains("OU=Administrador")) {
					Debug.log("out: true");
					return true;
				}
			}
		} finally {
			// Also runs on the early return, so the session is closed whether or not a match is
			// found.
			session.closeSession();
		}
		Debug.log("out: false");
		return false;
	}

	/**
	 * Destroys the keys whose CKA_ID matches no certificate on the card (no PIN is given: the public ones).
	 */
	public void deleteOrphanObjects() throws Exception {
		Debug.log("in");
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
		try {
			ArrayList<byte[]> ids = new ArrayList<byte[]>();
			for (X509PublicKeyCertificate object : findCertificates(session)) {
				ids.add(object.getId().getByteArrayValue());
			}
			ArrayList<PublicKey> orphans = new ArrayList<PublicKey>();
			session.findObjectsInit(new PublicKey());
			PKCS11Object[] found;
			while ((found = session.findObjects(1)).length > 0) {
				PublicKey key = (PublicKey) found[0];
				boolean orphan = true;
				// Keys and certificates are matched by the content of their CKA_ID: with
				// certificate IDs {01} and keys with IDs 01 and 02, only the 02 key is marked
				// orphan.
				for (byte[] id : ids) {
					if (Arrays.equals(id, key.getId().getByteArrayValue())) {
						orphan = false;
					}
				}
				if (orphan) {
					orphans.add(key);
				}
			}
			// The search is finished before the first destroyObject, so nothing is removed while
			// the find operation is still open.
			session.findObjectsFinal();
			for (PublicKey key : orphans) {
				Debug.log("Borrando clave huerfana: " + key.getLabel());
				session.destroyObject(key);
			}
		} finally {
			session.closeSession();
		}
		Debug.log("out");
	}

	/**
	 * Returns the value of the RDN in the DN, or "" if it is not there.
	 */
	public static String extractRDNformDN(String rdn, String dn) {
		try {
			// LdapName lists RDNs starting from the rightmost one, so for "CN=a,OU=b,OU=c" and rdn
			// "ou" the result is "c"; the type comparison ignores case.
			for (Rdn r : new LdapName(dn).getRdns()) {
				if (r.getType().equalsIgnoreCase(rdn)) {
					return r.getValue().toString();
				}
			}
		} catch (Exception e) {
			// A DN that cannot be parsed ends up here and yields "", the same as a missing RDN.
			Debug.log("Excepcion: " + e.getLocalizedMessage());
		}
		return "";
	}

	@Override
	public String toString() {
		// Label, manufacturer and serial are fixed-length, blank-padded PKCS#11 fields, hence the
		// trims.
		return "CSP: " + cspinfo.getCSPname() + ", ATR: " + atr + ", Slot: " + token.getSlot().getSlotID()
			+ ", Etiqueta: " + tokenInfo.getLabel().trim() + ", Fabricante: " + tokenInfo.getManufacturerID().trim()
			+ ", Numero de serie: " + tokenInfo.getSerialNumber().trim()
			+ ", " + (isInitialized() ? "inicializada" : "no inicializada");
	}
}
