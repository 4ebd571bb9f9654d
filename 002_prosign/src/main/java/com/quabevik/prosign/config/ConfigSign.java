/*
 * Abstract base for signature settings, recording in signFormat which format (PDF, PKCS7 or XML) a
 * concrete subclass configures.
 */
package com.quabevik.prosign.config;

public abstract class ConfigSign extends Config {

	public enum SignType {
		PDFSign, PKCS7Sign, XMLSign
	}

	protected SignType signFormat;

	public ConfigSign() {
		super();
	}

	public SignType getSignFormat() {
		return signFormat;
	}

	public void setSignFormat(SignType signFormat) {
		this.signFormat = signFormat;
	}

}
