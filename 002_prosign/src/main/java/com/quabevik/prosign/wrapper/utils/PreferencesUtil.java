package com.quabevik.prosign.wrapper.utils;

import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions.CertificateRepositoryException;
import com.quabevik.prosign.exceptions.ConfigExceptions.LoadConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PreferencesUtil {

	/** Preferencias de firma del usuario, que prevalecen sobre las del programa */
	public static final String PATH_USER_PREFERENCES_MAIN = PropertiesUtil.USER_BASE_PATH + File.separator + "preferences.properties";
	/** Certificados software registrados a mano por el usuario: alias = ruta del fichero PKCS#12 */
	public static final String PATH_USER_SOFTWARE_PREFERENCES = PropertiesUtil.USER_BASE_PATH + File.separator + "software.properties";

	public static class Preferences extends Properties {

		public String getString(String key) {
			return getProperty(key);
		}

		public boolean getBoolean(String key) {
			return Boolean.parseBoolean(getProperty(key, "").trim());
		}

		public int getInt(String key) {
			return Integer.parseInt(getProperty(key, "0").trim());
		}
	}

	/**
	 * Indica si el sistema operativo actual es el dado ("win", "mac", "linux").
	 */
	public static boolean pertenceSOActual(String so) {
		return System.getProperty("os.name").toLowerCase().startsWith(so);
	}

	private static void load(Properties properties, InputStream in) {
		try (InputStream is = in) {
			properties.load(is);
		} catch (IOException e) {
			Logger.getLogger(PreferencesUtil.class).error("", e);
		}
	}

	private static void load(Properties properties, String path) {
		try {
			if (new File(path).exists()) {
				load(properties, new FileInputStream(path));
			}
		} catch (IOException e) {
			Logger.getLogger(PreferencesUtil.class).error("", e);
		}
	}

	/**
	 * Preferencias de firma: las del programa, las del usuario encima y el motivo de la configuracion
	 * (o de la configuracion por defecto).
	 */
	public static Preferences getPreferences() {
		Preferences preferences = new Preferences();
		load(preferences, PreferencesUtil.class.getResourceAsStream("preferences.properties"));
		load(preferences, PATH_USER_PREFERENCES_MAIN);
		ConfigSignPDF configSignPDF = new ConfigSignPDF();
		try {
			try {
				configSignPDF.loadConfig();
			} catch (LoadConfigException e) {
				configSignPDF.defaultConfig();
			}
			preferences.setProperty("pdf.reason", configSignPDF.getReason());
		} catch (LoadConfigException e) {
			Logger.getLogger(PreferencesUtil.class).error("", e);
		}
		return preferences;
	}

	/**
	 * Certificados software registrados por el usuario: alias -> ruta del PKCS#12.
	 */
	public static Map<String, String> getSoftwarePreferences() {
		Properties software = new Properties();
		load(software, PATH_USER_SOFTWARE_PREFERENCES);
		Map<String, String> result = new TreeMap<String, String>();
		for (String alias : software.stringPropertyNames()) {
			result.put(alias, software.getProperty(alias));
		}
		return result;
	}

	/**
	 * Certificados de confianza: el repositorio de certificados de config.xml.
	 */
	public static KeyStore getCacheKeystoreComplete() throws CertificateRepositoryException {
		ConfigCertificateRepository config = new ConfigCertificateRepository();
		try {
			try {
				config.loadConfig();
			} catch (LoadConfigException e) {
				config.defaultConfig();
			}
			KeyStore ks = KeyStore.getInstance(config.getRepositoryType(), config.getRepositoryProvider());
			try (InputStream in = new FileInputStream(config.getRepositoryLocation())) {
				ks.load(in, config.getRepositoryPass().toCharArray());
			}
			return ks;
		} catch (Exception e) {
			Logger.getLogger(PreferencesUtil.class).error("", e);
			throw new CertificateRepositoryException();
		}
	}
}
