/*
 * Tests the CMS and PKCS#7 signers with detached signatures made by a test user whose certificate
 * a test CA issued. Each signature is parsed back with Bouncy Castle and checked for the SHA-256
 * digest, the certificates it carries and verification against its data; the PKCS#7 signer is also
 * tested as a verifier.
 */
package com.quabevik.pki.pkcs7;

import static org.junit.Assert.*;

import com.quabevik.pki.TestKeys;
import com.quabevik.pki.cms.CMSSigner;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

public class SignersTest {
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
	private static TestKeys ca, user;

	/**
	 * Creates the CA and user on the first call only; later tests reuse them from the static
	 * fields.
	 */
	private static void keys() throws Exception {
		if (ca == null) {
			ca = new TestKeys("CN=Quabevik Test CA,O=Quabevik,C=ES", null, null);
			user = new TestKeys("CN=Usuario,O=Quabevik,C=ES", "CN=Quabevik Test CA,O=Quabevik,C=ES", ca.pair);
		}
	}

	@Test
	public void cmsDetachedSignatureVerifies() throws Exception {
		keys();
		CMSSigner signer = new CMSSigner();
		signer.init("datos a firmar", user.pair.getPrivate(), user.cert, new X509Certificate[] { ca.cert });
		// sign() returns Base64 text, decoded with the MIME decoder, which also accepts line
		// breaks; the data is supplied separately because the signature is detached.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray("datos a firmar".getBytes()),
				Base64.getMimeDecoder().decode(signer.sign()));
		// Two certificates: the signer's and the CA's passed to init.
		assertEquals(2, signed.getCertificates().getMatches(null).size());
		SignerInformation si = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(user.cert)));
		assertEquals(SHA256, si.getDigestAlgOID());
		CMSSignedData tampered = new CMSSignedData(new CMSProcessableByteArray("otros datos".getBytes()),
				Base64.getMimeDecoder().decode(signer.sign()));
		si = (SignerInformation) tampered.getSignerInfos().getSigners().iterator().next();
		try {
			si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(user.cert));
			fail("tampered data verified");
		} catch (CMSSignerDigestMismatchException e) {
		}
	}

	@Test
	public void pkcs7DetachedSignatureVerifiesOnlyWithItsData() throws Exception {
		keys();
		PKCS7Signer signer = new PKCS7Signer();
		signer.init("datos a firmar", user.pair.getPrivate(), user.cert, new X509Certificate[] { ca.cert });
		signer.sign();
		byte[] der = signer.getDER();
		assertNotNull(der);
		// getPEM must be plain Base64 of the DER bytes, since the basic decoder used here rejects
		// headers and line breaks.
		assertArrayEquals(der, Base64.getDecoder().decode(signer.getPEM()));
		assertEquals(SHA256, ((SignerInformation) new CMSSignedData(der).getSignerInfos().getSigners().iterator().next()).getDigestAlgOID());

		PKCS7Signer verifier = new PKCS7Signer();
		// initVerify takes the data, the signature and an output stream that may be null; verify
		// throws on failure instead of returning false.
		verifier.initVerify("datos a firmar".getBytes(), der, new ByteArrayOutputStream());
		verifier.verify();

		verifier.initVerify("datos alterados".getBytes(), der, null);
		try {
			verifier.verify();
			fail("tampered data verified");
		} catch (Exception e) {
			assertEquals("Signature failed verification, data has been tampered", e.getMessage());
		}
		// A null data array is accepted by initVerify but makes verify fail for a detached
		// signature, while a null signature already fails in initVerify.
		verifier.initVerify(null, der, null);
		try {
			verifier.verify();
			fail("detached signature verified without data");
		} catch (Exception e) {
			assertEquals("Data file must be supplied for this 'Detached' signature", e.getMessage());
		}
		try {
			verifier.initVerify("datos".getBytes(), null, null);
			fail("no signature");
		} catch (Exception e) {
			assertEquals("Signature file must be supplied", e.getMessage());
		}
	}

	@Test
	public void pkcs7SigningFailureIsThrown() throws Exception {
		keys();
		PKCS7Signer signer = new PKCS7Signer();
		// An EC private key with an RSA certificate must make sign throw InvalidKeyException and
		// leave getDER null.
		signer.init("datos a firmar", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), user.cert,
				new X509Certificate[] { ca.cert });
		try {
			signer.sign();
			fail("an EC key signed as RSA");
		} catch (InvalidKeyException e) {
		}
		assertNull(signer.getDER());
	}
}
