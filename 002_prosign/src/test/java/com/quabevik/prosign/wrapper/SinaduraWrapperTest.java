/*
 * Checks SinaduraWrapper's rules directly in this JVM. getAlias decides which keystore aliases are
 * offered, PreferencesUtil merges the user's preferences file with config.xml, and sign chooses
 * the output name. getPdfSignaturePreferences and getPkcs11Store open keystores, with their
 * dialogs answered by TestSupport watchers. JUnit creates a new instance for each test, so the
 * constructor saves config.xml before every test. The @After method writes that file back and
 * deletes the user's main preferences file, because several tests change one or both.
 */
package com.quabevik.prosign.wrapper;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import com.quabevik.pki.TestKeys;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.SignExceptions;
import com.quabevik.prosign.gui.GuiGetPin;
import com.quabevik.prosign.wrapper.exceptions.AliasesNotFoundException;
import com.quabevik.prosign.wrapper.utils.PreferencesUtil;
import com.quabevik.prosign.wrapper.utils.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.swing.JPasswordField;

import net.esle.sinadura.core.exceptions.CorePKCS12Exception;
import net.esle.sinadura.core.exceptions.PKCS11Exception;
import net.esle.sinadura.core.model.KsSignaturePreferences;
import net.esle.sinadura.core.model.PdfSignaturePreferences;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules ProSign signs by: which certificates, which preferences, which output name */
public class SinaduraWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final byte[] config;

	public SinaduraWrapperTest() throws Exception {
		config = saveConfig();
	}

	@After
	public void restore() throws Exception {
		restoreConfig(config);
		// Deleting the user's preferences lets the next test start from the program's own values.
		new File(PreferencesUtil.PATH_USER_PREFERENCES_MAIN).delete();
	}

	/**
	 * Overwrites the whole user preferences file with the given properties text.
	 */
	private static void userPreferences(String text) throws Exception {
		new File(PropertiesUtil.USER_BASE_PATH).mkdirs();
		try (FileWriter w = new FileWriter(PreferencesUtil.PATH_USER_PREFERENCES_MAIN)) {
			w.write(text);
		}
	}

	/**
	 * Every key is signed by the given CA's key whatever issuer name is passed, so "otra" differs
	 * from the CA's keys only in its issuer name; the chain holds just the key's own certificate.
	 */
	private static void add(KeyStore ks, String alias, String issuer, int keyUsage, TestKeys ca) throws Exception {
		TestKeys keys = new TestKeys("CN=" + alias, issuer, ca.pair, keyUsage);
		ks.setKeyEntry(alias, keys.pair.getPrivate(), "p".toCharArray(), new Certificate[] { keys.cert });
	}

	@Test
	public void certificatesOfTheQuabevikCAAreOfferedByKeyUsage() throws Exception {
		TestKeys ca = new TestKeys(CA, null, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The CA certificate is a trusted entry, not a key, so on its own it is never offered.
		ks.setCertificateEntry("ca", ca.cert);
		add(ks, "otra", "CN=Otra CA", NON_REPUDIATION, ca);
		try {
			// The only key names a foreign issuer, so no alias qualifies.
			SinaduraWrapper.getAlias(ks);
			fail("no key of the Quabevik CA");
		} catch (AliasesNotFoundException e) {
		}
		add(ks, "sinuso", CA, 0, ca);
		// A key of the CA with no key usage is still offered when it is the only one.
		assertEquals(Arrays.asList("sinuso"), SinaduraWrapper.getAlias(ks));
		add(ks, "firma", CA, KeyUsage.digitalSignature, ca);
		// Once a digitalSignature key exists, only it is offered, not the one without usage.
		assertEquals(Arrays.asList("firma"), SinaduraWrapper.getAlias(ks));
		add(ks, "norepudio", CA, NON_REPUDIATION, ca);
		// NON_REPUDIATION also carries digitalSignature, and such a key outranks the rest, so only
		// it remains.
		assertEquals(Arrays.asList("norepudio"), SinaduraWrapper.getAlias(ks));
		// without the preference every key of the CA is offered
		userPreferences("certificado.aplicar.preferencias=false\n");
		// With preference filtering off, all three keys of the CA are offered.
		assertEquals(3, SinaduraWrapper.getAlias(ks).size());
		assertFalse(SinaduraWrapper.getAlias(ks).contains("otra"));
	}

	@Test
	public void userPreferencesOverrideTheProgramButTheReasonIsTheConfiguredOne() throws Exception {
		// The user's file turns off name filtering, sets page 2 and tries to set a reason.
		userPreferences("pdf.outputname.filter=false\npdf.reason=ignorado\npdf.page=2\n");
		ConfigSignPDF sign = new ConfigSignPDF();
		sign.loadConfig();
		sign.setReason("Motivo de la caja");
		sign.saveConfig();
		PreferencesUtil.Preferences preferences = PreferencesUtil.getPreferences();
		assertFalse(preferences.getBoolean("pdf.outputname.filter"));
		assertEquals(2, preferences.getInt("pdf.page"));
		assertEquals("Motivo de la caja", preferences.getString("pdf.reason"));
		// The value the user file does not set keeps its default of true.
		assertTrue(preferences.getBoolean("certificado.aplicar.preferencias"));
		// without config.xml the reason is the one of config_default.xml
		Files.delete(CONFIG);
		assertEquals("Firmado con ProSign", PreferencesUtil.getPreferences().getString("pdf.reason"));
	}

	/**
	 * Builds signing preferences from the "firmante" key of the PKCS#12 file, with the password
	 * "secreto" for both store and key and the reason "Motivo".
	 */
	private static PdfSignaturePreferences prefs(File p12) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p12), "secreto".toCharArray());
		KsSignaturePreferences ksPrefs = new KsSignaturePreferences();
		ksPrefs.setKs(ks);
		ksPrefs.setAlias("firmante");
		ksPrefs.setPasswordProtection(new PasswordProtection("secreto".toCharArray()));
		PdfSignaturePreferences prefs = new PdfSignaturePreferences();
		prefs.setKsSignaturePreferences(ksPrefs);
		prefs.setReason("Motivo");
		return prefs;
	}

	@Test
	public void outputNameIsFilteredToLettersAndDigitsOnlyWhenAsked() throws Exception {
		PdfSignaturePreferences prefs = prefs(p12(tmp.getRoot(), "firmante", "secreto", NON_REPUDIATION));
		File input = pdf(tmp.getRoot(), "mi doc-1.pdf");
		SinaduraWrapper wrapper = new SinaduraWrapper();
		// By default the output name is filtered to letters and digits, so "mi doc-1" gives
		// "midoc1_signed.pdf".
		assertTrue(wrapper.sign(input, null, prefs) instanceof SignExceptions.NoException);
		assertEquals("Motivo", verify(new File(tmp.getRoot(), "midoc1_signed.pdf")));
		userPreferences("pdf.outputname.filter=false\n");
		// With filtering turned off the name keeps its space and hyphen.
		wrapper.sign(input, null, prefs);
		verify(new File(tmp.getRoot(), "mi doc-1_signed.pdf"));
		// a failure is handed back as it is
		assertTrue(wrapper.sign(new File(tmp.getRoot(), "falta.pdf"), null, prefs) instanceof FileNotFoundException);
	}

	@Test
	public void wrongPasswordOfARegisteredCertificate() throws Exception {
		register("firmante", p12(tmp.getRoot(), "firmante", "secreto", NON_REPUDIATION));
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		answerPin(CARD_PIN);
		// The password watcher types a wrong password for the registered PKCS#12 file, so opening
		// it must throw CorePKCS12Exception.
		answerPassword("otra");
		try {
			new SinaduraWrapper().getPdfSignaturePreferences(null);
			fail("wrong password accepted");
		} catch (CorePKCS12Exception e) {
		}
	}

	@Test
	public void registeredCertificatesAreOfferedWithoutTheCardOrTheSystemStore() throws Exception {
		register("firmante", p12(tmp.getRoot(), "firmante", "secreto", NON_REPUDIATION));
		// the card's PIN dialog is closed: only the registered certificate is listed
		System.setIn(new ByteArrayInputStream("0\n".getBytes()));
		// Disposing the PIN dialog declines the card, leaving only the registered certificate.
		whenShown(GuiGetPin.class, JPasswordField.class, Window::dispose);
		answerPassword("secreto");
		assertEquals("firmante", new SinaduraWrapper().getPdfSignaturePreferences(null).getKsSignaturePreferences().getAlias());
		// on Windows, with no key of the CA in the system store
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		// An empty Windows store folder means the system store holds no key of the CA.
		System.setProperty("mscapi.store", tmp.newFolder().getPath());
		try {
			System.setIn(new ByteArrayInputStream("0\n".getBytes()));
			answerPassword("secreto");
			assertEquals("firmante", new SinaduraWrapper().getPdfSignaturePreferences(null).getKsSignaturePreferences().getAlias());
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void eachCardKeystoreChecksItsPin() throws Exception {
		answerPin(CARD_PIN);
		// With the right PIN the card's keystore opens and holds "usuario".
		assertTrue(SinaduraWrapper.getPkcs11Store(null, null).containsAlias("usuario"));
		// A second call with a wrong PIN must fail, so the earlier successful login is not reused.
		answerPin("0000");
		try {
			SinaduraWrapper.getPkcs11Store(null, null);
			fail("a wrong PIN opened the card after the right one");
		} catch (PKCS11Exception e) {
		}
	}
}
