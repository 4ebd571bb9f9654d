/*
 * Queues files with their signing settings and signs each PDF with the private key and certificate
 * chain taken from a CardOperation.CardKey. addSourceFile keeps two parallel lists in step.
 * signFile consumes the head of the queue, while signFiles drains the whole queue. Both send
 * ConfigSignPDF entries to signFilePDF, which writes <name>_signed.pdf beside the source as a
 * certifying detached PKCS#7 signature. Errors are returned as exception objects rather than
 * thrown, and NoException marks success.
 */
package com.quabevik.prosign.Utils;

import com.quabevik.prosign.config.ConfigSign;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.SignExceptions;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;

public class Sign {

	private ArrayList<File> sourceFiles;
	private ArrayList<ConfigSign> configsSign;

	public Sign() {
		sourceFiles = new ArrayList<File>();
		configsSign = new ArrayList<ConfigSign>();
	}

	public void addSourceFile(File file, ConfigSign config) {
		sourceFiles.add(file);
		configsSign.add(config);
	}

	public void clearSourceFiles() {
		sourceFiles.clear();
		configsSign.clear();
	}

	/**
	 * Signs and removes only the head; an empty queue makes get(0) throw. The head is removed
	 * whatever the result, since signFilePDF returns its errors, and a non-PDF config yields null.
	 */
	public Exception signFile(CardOperation.CardKey key) {
		Exception result = null;

		File sourceFile = sourceFiles.get(0);
		ConfigSign configSign = configsSign.get(0);

		if (configSign instanceof ConfigSignPDF) {
			result = signFilePDF(sourceFile, (ConfigSignPDF) configSign, key);
		}

		sourceFiles.remove(0);
		configsSign.remove(0);

		return result;
	}

	/**
	 * results.get(i) belongs to the i-th added file: NoException on success, a SignExceptions
	 * instance on failure, or null for a non-PDF config.
	 */
	public ArrayList<Exception> signFiles(CardOperation.CardKey key) {
		ArrayList<Exception> results = new ArrayList<Exception>();
		Iterator<File> sourceFilesIte = sourceFiles.iterator();
		Iterator<ConfigSign> configSignIte = configsSign.iterator();

		while (sourceFilesIte.hasNext()) {
			File source = sourceFilesIte.next();
			ConfigSign config = configSignIte.next();

			Exception result = null;

			if (config instanceof ConfigSignPDF) {
				result = signFilePDF(source, (ConfigSignPDF) config, key);
			}

			results.add(result);
		}
		clearSourceFiles();
		return results;
	}

	/**
	 * Works in two passes: preClose reserves room for the signature and exposes the bytes around
	 * it, and those bytes are hashed and signed before close fills the gap. JCA errors map to
	 * CryptographicException, and any other error, I/O included, maps to FileException.
	 */
	private Exception signFilePDF(File file, ConfigSignPDF config, CardOperation.CardKey key) {
		try {

			PrivateKey privateKey = key.getPrivateKey();
			Certificate[] certificateChain = key.getCertificateChain();

			String fileName = file.getName();
			fileName = FilenameUtils.removeExtension(fileName);
			String signedAbsolutePath = "";

			// Example: /docs/a.pdf gives /docs/a_signed.pdf, while a bare a.pdf has no parent and
			// gives a_signed.pdf in the working directory.
			if (file.getParent() != null)
				signedAbsolutePath = file.getParent() + "/";

			signedAbsolutePath = signedAbsolutePath + fileName + "_signed.pdf";

			PdfReader reader = new PdfReader(file.getAbsolutePath());
			
			if(!reader.isOpenedWithFullPermissions()){
				reader.close();
				throw new SignExceptions.NotEnoughPermissionsException();
			}
			
			// An existing signature returns DocumentAlreadySigned before any output file is
			// created.
			if(reader.getAcroFields().getSignatureNames().size() > 0){
				reader.close();
				return new SignExceptions.DocumentAlreadySigned();
			}

			FileOutputStream fout = new FileOutputStream(signedAbsolutePath);

			// '\0' keeps the PDF version, and true opens the stamper in append mode, so the
			// signature is an incremental update staged in a temporary file.
			PdfStamper stamper = PdfStamper.createSignature(reader, fout, '\0', File.createTempFile("aux", ".tmp"), true);
			PdfSignatureAppearance sap = stamper.getSignatureAppearance();

			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);

			sap.setCrypto(null, certificateChain, null, PdfSignatureAppearance.WINCER_SIGNED);
			sap.setExternalDigest(new byte[128], new byte[32], "RSA");

			Calendar cal = Calendar.getInstance();
			PdfDictionary dic = new PdfDictionary();

			dic.put(PdfName.REASON, new PdfString(config.getReason()));
			dic.put(PdfName.FT, PdfName.SIG);
			dic.put(PdfName.SUBFILTER, new PdfName("adbe.pkcs7.detached"));
			dic.put(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
			dic.put(PdfName.M, new PdfDate(cal));
			// The signer name is the CN of the first certificate, which must be an
			// X509Certificate.
			dic.put(PdfName.NAME, new PdfString(PdfPKCS7.getSubjectFields((X509Certificate) certificateChain[0]).getField("CN")));

			sap.setCryptoDictionary(dic);

			PdfDictionary reference = new PdfDictionary();
			PdfDictionary transformParams = new PdfDictionary();

			// DocMDP P=1 records the same no-changes certification level set on the appearance.
			transformParams.put(PdfName.P, new PdfNumber(1));
			transformParams.put(PdfName.V, new PdfName("1.2"));
			transformParams.put(PdfName.TYPE, new PdfName("TransformParams"));

			reference.put(new PdfName("TransformMethod"), new PdfName("DocMDP"));
			reference.put(PdfName.TYPE, new PdfName("SigRef"));
			reference.put(new PdfName("TransformParams"), transformParams);

			PdfArray types = new PdfArray();
			types.add(reference);

			dic.put(new PdfName("Reference"), types);
			sap.setCryptoDictionary(dic);

			HashMap exc = new HashMap();

			// 32770 = 16384 signature bytes written as 32768 hex characters plus two angle
			// brackets; this must match the out array below.
			exc.put(PdfName.CONTENTS, new Integer(32770));
			sap.preClose(exc);

			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			InputStream instream = sap.getRangeStream();

			byte buffer[] = new byte[1024];
			int c = 0;

			while ((c = instream.read(buffer)) > 0) {
				outstream.write(buffer, 0, c);
			}

			// The SunMSCAPI provider is named explicitly; without it, NoSuchProviderException
			// becomes CryptographicException.
			PdfPKCS7 pk7 = new PdfPKCS7(privateKey, certificateChain, null, "SHA256", "SunMSCAPI", false);
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

			byte buf[] = new byte[8192];
			int n;
			// A fresh range stream gives every output byte except the reserved /Contents value,
			// and its SHA-256 is what the signature covers.
			InputStream inp = sap.getRangeStream();

			while ((n = inp.read(buf)) > 0) {
				messageDigest.update(buf, 0, n);
			}
			byte[] hash = messageDigest.digest();
			// The same cal as /M, so the signing time in the attributes matches the dictionary.
			byte[] sh = pk7.getAuthenticatedAttributeBytes(hash, cal, null);
			pk7.update(sh, 0, sh.length);

			PdfDictionary dic2 = new PdfDictionary();

			byte[] sg = pk7.getEncodedPKCS7(hash, cal);
			// Zero-padded to the reserved 16384 bytes; a longer signature makes arraycopy throw,
			// which is reported as FileException.
			byte[] out = new byte[16384];

			System.arraycopy(sg, 0, out, 0, sg.length);
			dic2.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));

			sap.close(dic2);

			return new SignExceptions.NoException();
		} catch (SignExceptions.NotEnoughPermissionsException notEnoughPermissionsException) {
			return notEnoughPermissionsException;
		} catch (SignatureException signatureException) {
			return new SignExceptions.CryptographicException();
		} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			return new SignExceptions.CryptographicException();
		} catch (InvalidKeyException invalidKeyException) {
			return new SignExceptions.CryptographicException();
		} catch (NoSuchProviderException noSuchProviderException) {
			return new SignExceptions.CryptographicException();
		} catch (Exception e) {
			return new SignExceptions.FileException();
		}
	}
}
