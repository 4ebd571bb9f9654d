/*
 * Stand-in for Sinadura's NoSunPkcs11ProviderException (not served): raised by the keystore stand-ins.
 */
package net.esle.sinadura.core.exceptions;

public class NoSunPkcs11ProviderException extends Exception {

	public NoSunPkcs11ProviderException(Throwable cause) {
		super(cause);
	}
}
