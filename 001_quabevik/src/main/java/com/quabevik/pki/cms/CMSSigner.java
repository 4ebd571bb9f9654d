/*
 * Produces a detached CMS signature over a text string with Bouncy Castle. init stores the text,
 * RSA private key, signer certificate and chain, and sign, which needs init first, builds a
 * SHA-256 with RSA signer, attaches the certificates and returns the DER-encoded SignedData as
 * Base64 text.
 */
package com.quabevik.pki.cms;

import com.quabevik.debug.Debug;
import com.quabevik.pki.pkcs7.SwissKnife;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class CMSSigner{
	private byte[] data=null;
	private byte[] signedData=null;
	private PrivateKey privateKey=null;
	private X509Certificate chain[]=null;
	private X509Certificate x509SignerCert;

	/**
	 * The text becomes bytes in the platform default charset, so signer and verifier must use the
	 * same one; a certificate that is not X509 fails the cast here.
	 */
	public void init(String data, PrivateKey pvk, Certificate x509SignerCert, X509Certificate[] chain)
	{
		Debug.log("in");
		this.data = data.getBytes();
		this.privateKey=pvk;
		this.x509SignerCert = (X509Certificate)x509SignerCert;
		this.chain=chain;
		Debug.log("out");
	}

	public String sign() throws Exception
	{
		Debug.log("in");
		try {
		   	Debug.log("instancing org.bouncycastle.cms.CMSProcessableByteArray");
		  	CMSProcessableByteArray content = new CMSProcessableByteArray(data);
	        Debug.log("instancing org.bouncycastle.cms.CMSSignedDataGenerator");
	        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

	        Debug.log("adding signer");

	        List certList = new ArrayList();
	        certList.add(x509SignerCert);
	        // The signer certificate goes first, then the chain in its given order; a null chain
	        // makes Arrays.asList throw.
	        certList.addAll(Arrays.asList(chain));
	        Store certs = new JcaCertStore(certList);

	        ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
	        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
	                new JcaDigestCalculatorProviderBuilder().build()).build(sha256Signer, x509SignerCert));
	        gen.addCertificates(certs);

		    // enableAdvantis runs here on success and again in the catch block, so a failure while
		    // generating or encoding still restores it.
		    SwissKnife.disableAdvantis();
		    // Passing false leaves the content out of the SignedData, so a verifier needs the
		    // original text alongside it.
		    CMSSignedData sigData = gen.generate(content, false);
		    signedData = sigData.getEncoded();
		    SwissKnife.enableAdvantis();
		}
		catch (Exception ex) {
		    SwissKnife.enableAdvantis();
		    Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    throw ex;
		}
	    Debug.log("out");
		return new String(Base64.encode(signedData));
	}
}
