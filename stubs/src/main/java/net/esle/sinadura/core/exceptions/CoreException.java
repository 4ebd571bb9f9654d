/*
 * Stand-in for Sinadura's CoreException (not served): raised by the keystore stand-ins.
 */
package net.esle.sinadura.core.exceptions;

public class CoreException extends Exception {

	public CoreException(Throwable cause) {
		super(cause);
	}
}
