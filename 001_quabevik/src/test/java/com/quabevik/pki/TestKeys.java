/*
 * Builds throwaway RSA test credentials with Bouncy Castle: each instance generates a fresh
 * 2048-bit key pair and an X.509 v3 certificate for it, signed with SHA256withRSA. Chains are made
 * by passing one instance's pair as the issuerPair of the next; a null issuerPair signs with the
 * new key itself.
 */
package com.quabevik.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A key pair and its certificate, issued by the given pair (or self-signed) */
public class TestKeys {
	public final KeyPair pair;
	public final X509Certificate cert;

	public TestKeys(String subject, String issuer, KeyPair issuerPair) throws Exception {
		this(subject, issuer, issuerPair, 0);
	}

	/** keyUsage: bits of org.bouncycastle.asn1.x509.KeyUsage, 0 for none */
	public TestKeys(String subject, String issuer, KeyPair issuerPair, int keyUsage) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		pair = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		// A null issuer names the subject as issuer; the serial is the current time in
		// milliseconds, and validity runs from 60000 ms (one minute) before now to 86400000 ms (24
		// hours) after.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer == null ? subject : issuer),
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), pair.getPublic());
		if (keyUsage != 0) {
			b.addExtension(X509Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		cert = new JcaX509CertificateConverter().getCertificate(b.build(
				new JcaContentSignerBuilder("SHA256withRSA").build((issuerPair == null ? pair : issuerPair).getPrivate())));
	}
}
