/*
 * Stand-in for Sinadura's CertificateUtil (not served): the key usages of a certificate.
 */
package net.esle.sinadura.core.certificate;

import java.security.cert.X509Certificate;

public class CertificateUtil {

	public static boolean esDigitalSignature(X509Certificate cert) {
		return cert.getKeyUsage() != null && cert.getKeyUsage()[0];
	}

	public static boolean esNonRepudiation(X509Certificate cert) {
		return cert.getKeyUsage() != null && cert.getKeyUsage()[1];
	}

	public static boolean keyUsageNoDefinido(X509Certificate cert) {
		return cert.getKeyUsage() == null;
	}
}
