/*
 * Tests the configuration classes that read and write one shared config file: each loads its own
 * section, falls back to built-in defaults when a load fails, and writes changes that a new
 * instance loads again. The constructor saves the file's bytes and the @After method writes them
 * back, so each test may overwrite the file.
 */
package com.quabevik.prosign;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigHash;
import com.quabevik.prosign.config.ConfigLanguage;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.ConfigExceptions;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Loading, falling back and saving the configuration files */
public class ConfigTest {
	private final byte[] config;

	public ConfigTest() throws Exception {
		// JUnit builds a new instance for each test, so a fresh copy is saved before every test.
		config = saveConfig();
	}

	@After
	public void restore() throws Exception {
		restoreConfig(config);
	}

	@Test
	public void loadsEveryPart() throws Exception {
		ConfigLanguage language = new ConfigLanguage();
		language.loadConfig();
		assertEquals(ConfigLanguage.LanguageType.es, language.getLanguageType());
		assertEquals("Seleccione un certificado", language.getText("Main.KeyListSelector.Title"));
		ConfigCertificateRepository repository = new ConfigCertificateRepository();
		repository.loadConfig();
		assertEquals("./config/repository.jks", repository.getRepositoryLocation());
		assertEquals("JKS", repository.getRepositoryType());
		ConfigCardOperation card = new ConfigCardOperation();
		card.loadConfig();
		assertEquals("Windows-MY", card.getController().getType());
		assertEquals("SunMSCAPI", card.getController().getProvider());
		ConfigHash hash = new ConfigHash();
		hash.loadConfig();
		assertEquals(ConfigHash.HashType.SHA256, hash.getHashType());
		ConfigSignPDF sign = new ConfigSignPDF();
		sign.loadConfig();
		assertEquals("Firmado con ProSign", sign.getReason());
		assertFalse(sign.isIncludeTSA());
	}

	@Test
	public void brokenConfigurationFallsBackToTheDefault() throws Exception {
		// The whole file is replaced by one with an unknown language and no sign section, so both
		// loads must throw LoadConfigException.
		Files.write(CONFIG, "<prosign><language>xx</language></prosign>".getBytes());
		ConfigLanguage language = new ConfigLanguage();
		ConfigSignPDF sign = new ConfigSignPDF();
		try {
			language.loadConfig();
			fail("unknown language loaded");
		} catch (ConfigExceptions.LoadConfigException e) {
			// After a failed load, defaultConfig is what callers use; the defaults expected are
			// Spanish and the reason asserted below.
			language.defaultConfig();
		}
		try {
			sign.loadConfig();
			fail("missing signConfig loaded");
		} catch (ConfigExceptions.LoadConfigException e) {
			sign.defaultConfig();
		}
		assertEquals(ConfigLanguage.LanguageType.es, language.getLanguageType());
		assertEquals("Firmado con ProSign", sign.getReason());
	}

	@Test
	public void savedValuesAreLoadedAgain() throws Exception {
		ConfigLanguage language = new ConfigLanguage();
		language.loadConfig();
		language.setLanguageType(ConfigLanguage.LanguageType.ca);
		// Three classes save in turn to the same file, and the reloads below show that each saved
		// change survived the later saves.
		language.saveConfig();
		ConfigSignPDF sign = new ConfigSignPDF();
		sign.loadConfig();
		sign.setReason("Aprobado");
		sign.setIncludeCRL(true);
		sign.saveConfig();
		ConfigCardOperation card = new ConfigCardOperation();
		card.loadConfig();
		card.getController().setType("PKCS11");
		card.saveConfig();

		language = new ConfigLanguage();
		language.loadConfig();
		assertEquals(ConfigLanguage.LanguageType.ca, language.getLanguageType());
		// The Catalan choice also changes the texts that getText returns.
		assertEquals("Seleccioneu un certificat", language.getText("Main.KeyListSelector.Title"));
		sign = new ConfigSignPDF();
		sign.loadConfig();
		assertEquals("Aprobado", sign.getReason());
		assertTrue(sign.isIncludeCRL());
		card = new ConfigCardOperation();
		card.loadConfig();
		assertEquals("PKCS11", card.getController().getType());
		// Only the type was changed; the provider keeps its loaded value.
		assertEquals("SunMSCAPI", card.getController().getProvider());
	}
}
