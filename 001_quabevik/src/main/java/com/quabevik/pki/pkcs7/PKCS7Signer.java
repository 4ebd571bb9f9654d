/*
 * Builds a detached PKCS#7 SignedData signature over a string and checks such signatures, using
 * the internal sun.security.pkcs classes. Signing needs init and then sign, after which getDER or
 * getPEM return the encoding. Verification needs initVerify and then verify. Both paths share the
 * dataIN field, so one instance holds the input of only one operation at a time.
 */
package com.quabevik.pki.pkcs7;

import com.quabevik.debug.Debug;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Signer {
    private byte[] dataIN=null;
    private byte[] signedData=null;
    private byte[] dataOUT=null;
    private OutputStream extractfile=null;
    private X509Certificate[] x509=null;
    private PrivateKey pvk=null;
    private String digestAlgorithm = "SHA-256";
    private String signingAlgorithm = "SHA256withRSA";

    public void init(String data, PrivateKey pvk,Certificate x509SignerCert,X509Certificate[] chain) throws Exception{
        // getBytes uses the platform default charset, so the digest depends on it. A null chain
        // throws NullPointerException at chain.length.
        this.dataIN = data.getBytes();
        this.pvk=pvk;
        // The signer certificate goes first, then the chain in order; for example, a
        // two-certificate chain gives a three-element array.
        this.x509 = new X509Certificate[chain.length+1];
        this.x509[0]=(X509Certificate)x509SignerCert;
        for (int i = 1; i < chain.length + 1; i++){
            this.x509[i]=chain[i-1];
        }
    }
    
    public void sign() throws Exception{
        Debug.log("in");
        try{
            AlgorithmId[] digestAlgorithmIds = {AlgorithmId.get(digestAlgorithm)};
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            md.update(this.dataIN);
            byte[] digestedContent = md.digest();
            PKCS9Attribute[] authenticatedAttributeList = {
                new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()), 
                new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestedContent)
            };
            PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(authenticatedAttributeList);
            Signature signer = Signature.getInstance(signingAlgorithm);
            signer.initSign(this.pvk);
            
            // The signature covers the DER encoding of the three signed attributes, not the data
            // itself. The data is bound only through the message-digest attribute.
            signer.update(authenticatedAttributes.getDerEncoding());
            byte[] signedAttributes = signer.sign();
            BigInteger serial = this.x509[0].getSerialNumber();
            // Identifies the signer by the issuer name and serial number of the first certificate,
            // and labels the signature algorithm as plain RSA encryption.
            SignerInfo si = new SignerInfo(new X500Name(this.x509[0].getIssuerDN().getName()), 
                serial, 
                AlgorithmId.get(digestAlgorithm), 
                authenticatedAttributes, 
                new AlgorithmId(AlgorithmId.RSAEncryption_oid), 
                signedAttributes, 
                null);
            SignerInfo[] signerInfos = {si};
            // Detached signature: content is not embedded
            PKCS7 p7 = new PKCS7(digestAlgorithmIds, 
                new ContentInfo(ContentInfo.DATA_OID, null), 
                x509, 
                signerInfos);
            DerOutputStream derout = new DerOutputStream();      
            p7.encodeSignedData(derout);
            this.dataOUT=derout.toByteArray();
        }catch(Exception e){
            Debug.log("Excepcion: " + e.getLocalizedMessage());
            // Clears any earlier output, so getDER does not return a stale signature after a
            // failure.
            this.dataOUT=null;
            throw e;
        }
        Debug.log("out");
    }

    public void initVerify(byte[] datafile,byte[] sigfile, OutputStream extractfile) throws Exception{
        if((sigfile==null)){
            throw new Exception("Signature file must be supplied");
        }
        this.dataIN = datafile;
        this.signedData = sigfile;
        this.extractfile = extractfile;
    }

    public void verify() throws Exception{
        if (this.signedData==null) {
            throw new Exception("Signature file must be supplied");
        }
        PKCS7 p7 = new PKCS7(this.signedData); 
        SignerInfo[] si = null; 
        // Null content bytes mean a detached signature, so the external data is needed to
        // recompute the digest.
        if (p7.getContentInfo().getContentBytes()==null) {
            if (this.dataIN==null)
                throw new Exception("Data file must be supplied for this 'Detached' signature");

            si = p7.verify(this.dataIN); 
        } else {       
            si = p7.verify();  
        }

        // A null result means that no signer info verified.
        if (si == null) {
            throw new Exception("Signature failed verification, data has been tampered");
        }
        // Only embedded content is written. The stream is closed afterwards, so the caller cannot
        // reuse it.
        if ((extractfile!=null) && (p7.getContentInfo().getContentBytes()!=null)){           
            extractfile.write(p7.getContentInfo().getContentBytes());
            extractfile.close();
        }
    }

    public byte[] getDER(){
        return this.dataOUT;
    }
    public byte[] getPEM(){
        // Returns bare Base64 text with no header or footer lines.
        return DatatypeConverter.printBase64Binary(this.dataOUT).getBytes();
    }
}
