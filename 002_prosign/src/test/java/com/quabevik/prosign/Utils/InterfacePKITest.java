/*
 * Drives InterfacePKI directly against a Windows-MY keystore of the SunMSCAPI provider, whose
 * storage folder is set by the mscapi.store property, and against a trust repository written to a
 * temporary file. Before each test the store gets two keys: "firmante", issued by the test CA, and
 * "ajeno", issued by another CA. A repository holding only the test CA certificate is loaded. The
 * tests follow the order loadRepository, then loadListKeys, then setSignKey, then signFile.
 * signFile reports its outcome as a returned SignExceptions object instead of throwing.
 */
package com.quabevik.prosign.Utils;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.quabevik.pki.TestKeys;
import com.quabevik.prosign.ProSign;
import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.GuiException;
import com.quabevik.prosign.exceptions.SignExceptions;
import com.quabevik.prosign.wrapper.utils.PreferencesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signing with a key of the Windows store (SunMSCAPI stand-in) whose issuer is in the repository */
public class InterfacePKITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private InterfacePKI pki = new InterfacePKI();
	private ConfigCardOperation card = new ConfigCardOperation();
	private ConfigSignPDF sign = new ConfigSignPDF();

	@Before
	public void storeAndRepository() throws Exception {
		// A fresh empty folder per test keeps the keys set here, and deletions such as the one in
		// the last test, from reaching other tests.
		System.setProperty("mscapi.store", tmp.newFolder().getPath());
		// The certificate of "other" never enters the repository, so the "ajeno" key it issues has
		// an untrusted issuer.
		TestKeys ca = new TestKeys(CA, null, null), other = new TestKeys("CN=Otra CA", null, null);
		KeyStore my = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		my.load(null);
		TestKeys user = new TestKeys("CN=Firmante,O=Quabevik,C=ES", CA, ca.pair);
		my.setKeyEntry("firmante", user.pair.getPrivate(), null, new Certificate[] { user.cert, ca.cert });
		TestKeys alien = new TestKeys("CN=Ajeno", "CN=Otra CA", other.pair);
		my.setKeyEntry("ajeno", alien.pair.getPrivate(), null, new Certificate[] { alien.cert });

		// The repository's type, provider and password come from the loaded configuration; only
		// its location is replaced, so the file written here is the one InterfacePKI reads.
		ConfigCertificateRepository repository = new ConfigCertificateRepository();
		repository.loadConfig();
		KeyStore trusted = KeyStore.getInstance(repository.getRepositoryType(), repository.getRepositoryProvider());
		trusted.load(null, null);
		trusted.setCertificateEntry("quabevik", ca.cert);
		File file = new File(tmp.getRoot(), "repository.jks");
		try (FileOutputStream out = new FileOutputStream(file)) {
			trusted.store(out, repository.getRepositoryPass().toCharArray());
		}
		repository.setRepositoryLocation(file.getPath());
		pki.loadRepository(repository);
		card.loadConfig();
		sign.loadConfig();
	}

	@Test
	public void signsWithAKeyWhoseIssuerIsTrusted() throws Exception {
		pki.loadListKeys(card);
		// The first element holds the aliases and the second their display labels; "ajeno" is
		// missing because its issuer is not in the repository.
		ArrayList lists = pki.getKeysList();
		assertEquals(Arrays.asList("firmante"), lists.get(0));
		assertTrue(((ArrayList) lists.get(1)).get(0).toString().startsWith("firmante | C=ES creado "));
		pki.setSignKey("firmante");
		File input = pdf(tmp.getRoot(), "mi doc-1.pdf");
		// The signed copy is written beside the input with "_signed" before the extension, and the
		// name keeps its space and hyphen.
		assertTrue(pki.signFile(input, sign) instanceof SignExceptions.NoException);
		File signed = new File(tmp.getRoot(), "mi doc-1_signed.pdf");
		// The reason of the signature is the configured default.
		assertEquals("Firmado con ProSign", verify(signed));
		// a signed PDF is not signed again
		assertTrue(pki.signFile(signed, sign) instanceof SignExceptions.DocumentAlreadySigned);
	}

	@Test
	public void proSignStartedAsOnWindowsSignsWithTheWindowsStore() throws Exception {
		// Removes the user's registered software certificates so only the Windows store can supply
		// the key.
		new File(PreferencesUtil.PATH_USER_SOFTWARE_PREFERENCES).delete();
		File input = pdf(tmp.getRoot(), "ventana.pdf");
		String os = System.getProperty("os.name");
		// Makes ProSign take its Windows path in this JVM; the finally block puts the real value
		// back for later tests.
		System.setProperty("os.name", "Windows 10");
		// Any read from System.in during main gets the line "0" instead of blocking.
		System.setIn(new ByteArrayInputStream("0\n".getBytes()));
		try {
			ProSign.main(new String[] { "--sign", "--input", input.getAbsolutePath() });
		} finally {
			System.setProperty("os.name", os);
		}
		assertEquals("Firmado con ProSign", verify(new File(tmp.getRoot(), "ventana_signed.pdf")));
	}

	@Test
	public void restrictedPdfsAndUnknownKeysAreRefused() throws Exception {
		pki.loadListKeys(card);
		try {
			// Choosing a key whose issuer is not trusted throws rather than being accepted.
			pki.setSignKey("ajeno");
			fail("a key of an unknown issuer chosen");
		} catch (GuiException.CertificateSelectionException e) {
		}
		pki.setSignKey("firmante");
		File restricted = new File(tmp.getRoot(), "restringido.pdf");
		Document d = new Document();
		PdfWriter writer = PdfWriter.getInstance(d, new FileOutputStream(restricted));
		// Encrypted with no user password and only printing allowed, the PDF opens but may not be
		// changed, so signing is refused with a permissions result.
		writer.setEncryption(null, "propietario".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		d.open();
		d.add(new Paragraph("Solo lectura"));
		d.close();
		assertTrue(pki.signFile(restricted, sign) instanceof SignExceptions.NotEnoughPermissionsException);
		// A file that does not exist gives a FileException result.
		assertTrue(pki.signFile(new File(tmp.getRoot(), "falta.pdf"), sign) instanceof SignExceptions.FileException);

		// After "firmante" is removed from the shared store only the untrusted "ajeno" remains, so
		// listing must fail with NoValidCertificatesFound.
		KeyStore my = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		my.load(null);
		my.deleteEntry("firmante");
		try {
			pki.loadListKeys(card);
			fail("no key listed");
		} catch (GuiException.NoValidCertificatesFound e) {
		}
	}
}
