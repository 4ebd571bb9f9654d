/*
 * Stand-in for Sinadura's SignController (not served): signs the PDF named by the parsed console arguments
 * (input, output) with iText, with the key and chain of the chosen alias; TSA and OCSP only when asked for.
 */
package net.esle.sinadura.console.controllers;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.TSAClientBouncyCastle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.esle.sinadura.console.utils.PreferencesUtil;
import net.esle.sinadura.core.model.KsSignaturePreferences;
import net.esle.sinadura.core.model.PdfSignaturePreferences;

public class SignController {

	private static final int CONTENTS_SIZE = 16384;

	public static void signPdf(PdfSignaturePreferences prefs) throws Exception {
		KsSignaturePreferences ksPrefs = prefs.getKsSignaturePreferences();
		KeyStore ks = ksPrefs.getKs();
		char[] password = ksPrefs.getPasswordProtection() == null ? null : ksPrefs.getPasswordProtection().getPassword();
		PrivateKey key = (PrivateKey) ks.getKey(ksPrefs.getAlias(), password);
		Certificate[] chain = completeChain(ks.getCertificateChain(ksPrefs.getAlias()), prefs.getKsCache());

		PdfReader reader = new PdfReader(PreferencesUtil.getString(PreferencesUtil.INPUT_PATH));
		try (OutputStream out = new FileOutputStream(PreferencesUtil.getString(PreferencesUtil.OUTPUT_PATH))) {
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance sap = stamper.getSignatureAppearance();
			Calendar cal = Calendar.getInstance();
			sap.setCrypto(null, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
			sap.setSignDate(cal);
			sap.setReason(prefs.getReason());
			sap.setLocation(prefs.getLocation());
			sap.setCertificationLevel(prefs.getCertified());
			if (prefs.getVisible()) {
				sap.setVisibleSignature(new Rectangle(prefs.getStartX(), prefs.getStartY(),
						prefs.getStartX() + prefs.getWidht(), prefs.getStartY() + prefs.getHeight()), prefs.getPage(), null);
				sap.setImage(prefs.getImage());
			}
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
			dic.setReason(prefs.getReason());
			dic.setLocation(prefs.getLocation());
			dic.setDate(new PdfDate(cal));
			dic.setName(PdfPKCS7.getSubjectFields((X509Certificate) chain[0]).getField("CN"));
			sap.setCryptoDictionary(dic);
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, CONTENTS_SIZE * 2 + 2);
			sap.preClose(exc);

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			InputStream range = sap.getRangeStream();
			byte[] buf = new byte[8192];
			for (int n; (n = range.read(buf)) > 0;) {
				digest.update(buf, 0, n);
			}
			byte[] hash = digest.digest();
			byte[] ocsp = null;
			if (prefs.getAddOCSP() && chain.length > 1) {
				String url = PdfPKCS7.getOCSPURL((X509Certificate) chain[0]);
				ocsp = new OcspClientBouncyCastle().getEncoded((X509Certificate) chain[0], (X509Certificate) chain[1], url);
			}
			PdfPKCS7 pk7 = new PdfPKCS7(key, chain, null, "SHA256", null, false);
			byte[] attributes = pk7.getAuthenticatedAttributeBytes(hash, cal, ocsp);
			pk7.update(attributes, 0, attributes.length);
			byte[] pkcs7 = pk7.getEncodedPKCS7(hash, cal, prefs.getTimestampUrl() == null ? null
					: new TSAClientBouncyCastle(prefs.getTimestampUrl(), prefs.getTimestampUser(), prefs.getTimestampPassword()), ocsp);
			PdfDictionary contents = new PdfDictionary();
			contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(pkcs7, CONTENTS_SIZE)).setHexWriting(true));
			sap.close(contents);
		}
	}

	/** Adds the issuers found among the trusted certificates to a chain that stops short of its root */
	private static Certificate[] completeChain(Certificate[] chain, KeyStore trusted) throws Exception {
		List<Certificate> result = new ArrayList<Certificate>(Arrays.asList(chain));
		X509Certificate last = (X509Certificate) chain[chain.length - 1];
		while (trusted != null && !last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (String alias : Collections.list(trusted.aliases())) {
				Certificate c = trusted.getCertificate(alias);
				if (c instanceof X509Certificate && ((X509Certificate) c).getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
					issuer = (X509Certificate) c;
				}
			}
			if (issuer == null) {
				break;
			}
			result.add(issuer);
			last = issuer;
		}
		return result.toArray(new Certificate[0]);
	}
}
