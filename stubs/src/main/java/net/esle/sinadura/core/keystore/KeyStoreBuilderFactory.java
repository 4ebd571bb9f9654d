/*
 * Stand-in for Sinadura's KeyStoreBuilderFactory (not served): opens the Windows store (SunMSCAPI), the Mac
 * keychain, a PKCS#12 file or a PKCS#11 token (the JDK's SunPKCS11 with the given library and slot).
 */
package net.esle.sinadura.core.keystore;

import net.esle.sinadura.core.exceptions.CoreException;
import net.esle.sinadura.core.exceptions.CorePKCS12Exception;
import net.esle.sinadura.core.exceptions.NoSunPkcs11ProviderException;
import net.esle.sinadura.core.exceptions.PKCS11Exception;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.ProtectionParameter;
import java.security.Provider;
import java.security.Security;

public class KeyStoreBuilderFactory {

	public enum KeyStoreTypes {
		MSCAPI, MACOS, PKCS12, PKCS11
	}

	public static KeyStore getKeyStore(String name, KeyStoreTypes type, String path, ProtectionParameter protection)
			throws CoreException, CorePKCS12Exception, PKCS11Exception, NoSunPkcs11ProviderException {
		return getKeyStore(name, type, path, "0", protection);
	}

	public static KeyStore getKeyStore(String name, KeyStoreTypes type, String path, String slot, ProtectionParameter protection)
			throws CoreException, CorePKCS12Exception, PKCS11Exception, NoSunPkcs11ProviderException {
		char[] password = protection instanceof PasswordProtection ? ((PasswordProtection) protection).getPassword() : null;
		try {
			KeyStore ks;
			if (type == KeyStoreTypes.MSCAPI || type == KeyStoreTypes.MACOS) {
				ks = type == KeyStoreTypes.MSCAPI ? KeyStore.getInstance("Windows-MY", "SunMSCAPI") : KeyStore.getInstance("KeychainStore", "Apple");
				ks.load(null, null);
			} else if (type == KeyStoreTypes.PKCS12) {
				ks = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(path);
				try (in) {
					ks.load(in, password);
				} catch (IOException e) {
					throw new CorePKCS12Exception(e);
				}
			} else {
				Provider sunpkcs11 = Security.getProvider("SunPKCS11");
				if (sunpkcs11 == null) {
					throw new NoSunPkcs11ProviderException(null);
				}
				Provider provider = sunpkcs11.configure("--name = " + name + "\nlibrary = " + path + "\nslot = " + slot + "\n");
				Provider previous = Security.getProvider(provider.getName());
				if (previous instanceof AuthProvider) {
					// the token's login is held per process: log it out, so that the new keystore checks its PIN
					((AuthProvider) previous).logout();
				}
				Security.removeProvider(provider.getName());
				Security.addProvider(provider);
				ks = KeyStore.getInstance("PKCS11", provider);
				try {
					ks.load(null, password);
				} catch (IOException e) {
					throw new PKCS11Exception(e);
				}
			}
			return ks;
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw new CoreException(e);
		}
	}
}
