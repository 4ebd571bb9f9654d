/*
 * Stand-in for the Windows certificate stores of SunMSCAPI. Each store keeps its entries in a keystore file,
 * <name>.jks (type CaseExactJKS, so that aliases keep their case), in the folder of the setting mscapi.store
 * (a system property; default ~/.mscapi). The file's own password is "mscapi"; the entries need none, as on
 * Windows. load(null) reads the file; every change, and store(null, null), writes it back, as Windows does.
 */
package mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

public class WindowsKeyStore extends KeyStoreSpi {

	static final char[] PASSWORD = "mscapi".toCharArray();
	private final String name;
	private KeyStore entries;

	WindowsKeyStore(String name) {
		this.name = name;
	}

	public static class MY extends WindowsKeyStore {
		public MY() {
			super("Windows-MY");
		}
	}

	public static class ROOT extends WindowsKeyStore {
		public ROOT() {
			super("Windows-ROOT");
		}
	}

	private File file() {
		return new File(System.getProperty("mscapi.store", System.getProperty("user.home") + File.separator + ".mscapi"), name + ".jks");
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		try {
			entries = KeyStore.getInstance("CaseExactJKS");
			if (file().exists()) {
				try (InputStream in = new FileInputStream(file())) {
					entries.load(in, PASSWORD);
				}
			} else {
				entries.load(null, null);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException {
		file().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file())) {
			entries.store(out, PASSWORD);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void write() throws KeyStoreException {
		try {
			engineStore(null, null);
		} catch (IOException e) {
			throw new KeyStoreException(e);
		}
	}

	public Key engineGetKey(String alias, char[] password) {
		try {
			return entries.getKey(alias, PASSWORD);
		} catch (Exception e) {
			return null;
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			Certificate[] chain = entries.getCertificateChain(alias);
			return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			return entries.getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	/**
	 * Gives the date JKS recorded when the entry was set, or null if the alias is absent;
	 * SunMSCAPI itself returns the current time for any non-null alias.
	 */
	public Date engineGetCreationDate(String alias) {
		try {
			return entries.getCreationDate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		entries.setKeyEntry(alias, key, PASSWORD, chain);
		write();
	}

	/**
	 * Encoded keys are refused with a KeyStoreException here; SunMSCAPI refuses them too, but
	 * throws UnsupportedOperationException instead.
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("protected keys are not supported");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		entries.setCertificateEntry(alias, cert);
		write();
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		entries.deleteEntry(alias);
		write();
	}

	public Enumeration<String> engineAliases() {
		try {
			return entries.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean engineContainsAlias(String alias) {
		try {
			return entries.containsAlias(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	public int engineSize() {
		try {
			return entries.size();
		} catch (KeyStoreException e) {
			return 0;
		}
	}

	public boolean engineIsKeyEntry(String alias) {
		try {
			return entries.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	public boolean engineIsCertificateEntry(String alias) {
		try {
			return entries.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return entries.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			return null;
		}
	}
}
