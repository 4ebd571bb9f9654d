/*
 * Stand-in for Sinadura's PKCS11Exception (not served): raised by the keystore stand-ins.
 */
package net.esle.sinadura.core.exceptions;

public class PKCS11Exception extends Exception {

	public PKCS11Exception(Throwable cause) {
		super(cause);
	}
}
