/*
 * Unit tests, needing no reader, for two card helpers: pulling one attribute out of a
 * distinguished name, and an adapter that turns an algorithm identifier into a JCA Signature
 * engine.
 */
package com.quabevik.pki.card;

import static org.junit.Assert.*;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class CardTest {

	@Test
	public void extractRDNformDN() {
		// The CN value is quoted because it holds a comma, and the expected result has the quotes
		// removed; an absent attribute or a string that is not a DN yields an empty string.
		String dn = "CN=\"Quabevik, Test CA\", OU=Operador, O=Quabevik, C=ES";
		assertEquals("Quabevik, Test CA", Card.extractRDNformDN("CN", dn));
		assertEquals("Operador", Card.extractRDNformDN("OU", dn));
		assertEquals("", Card.extractRDNformDN("L", dn));
		assertEquals("", Card.extractRDNformDN("CN", "not a dn"));
	}

	@Test
	public void algorithmIDAdapterSignsWithTheGivenEngine() throws Exception {
		// The engine picked from this OID is checked below by having SHA256withRSA verify its
		// signature.
		AlgorithmIDAdapter adapter = new AlgorithmIDAdapter(new AlgorithmID(new ObjectID("1.2.840.113549.1.1.11")));
		// without an engine, the one the OID names
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair pair = kpg.generateKeyPair();
		Signature byOid = adapter.getSignatureInstance();
		byOid.initSign(pair.getPrivate());
		byOid.update("datos".getBytes());
		Signature sha256 = Signature.getInstance("SHA256withRSA");
		sha256.initVerify(pair.getPublic());
		sha256.update("datos".getBytes());
		assertTrue(sha256.verify(byOid.sign()));
		assertEquals("SunRsaSign", adapter.getSignatureInstance("SunRsaSign").getProvider().getName());
		Signature engine = Signature.getInstance("SHA1withRSA");
		// Once an engine is set, it is returned for no provider or a null one, but naming a
		// provider still yields a new engine.
		adapter.setSignatureInstance(engine);
		assertSame(engine, adapter.getSignatureInstance());
		assertSame(engine, adapter.getSignatureInstance(null));
		assertNotSame(engine, adapter.getSignatureInstance("SunRsaSign"));
	}
}
