/*
 * Stand-in for Sinadura's CorePKCS12Exception (not served): raised by the keystore stand-ins.
 */
package net.esle.sinadura.core.exceptions;

public class CorePKCS12Exception extends Exception {

	public CorePKCS12Exception(Throwable cause) {
		super(cause);
	}
}
