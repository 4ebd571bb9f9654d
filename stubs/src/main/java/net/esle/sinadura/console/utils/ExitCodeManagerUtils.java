/*
 * Stand-in for Sinadura's ExitCodeManagerUtils (not served): the console's exit code for an error.
 */
package net.esle.sinadura.console.utils;

import net.esle.sinadura.core.exceptions.CorePKCS12Exception;
import net.esle.sinadura.core.exceptions.PKCS11Exception;

import java.io.IOException;

public class ExitCodeManagerUtils {

	public static int getExitCode(Exception e) {
		System.err.println(e);
		if (e instanceof IllegalArgumentException) {
			return 2;
		} else if (e instanceof IOException) {
			return 3;
		} else if (e instanceof CorePKCS12Exception || e instanceof PKCS11Exception) {
			return 4;
		}
		return 1;
	}
}
