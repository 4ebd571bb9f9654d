/*
 * Stand-in for Sinadura's KsSignaturePreferences (not served): the keystore, alias and password to sign with.
 */
package net.esle.sinadura.core.model;

import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;

public class KsSignaturePreferences {

	private KeyStore ks;
	private String alias;
	private PasswordProtection passwordProtection;

	public KeyStore getKs() { return ks; }
	public void setKs(KeyStore ks) { this.ks = ks; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public PasswordProtection getPasswordProtection() { return passwordProtection; }
	public void setPasswordProtection(PasswordProtection passwordProtection) { this.passwordProtection = passwordProtection; }
}
