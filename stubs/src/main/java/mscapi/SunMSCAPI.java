/*
 * Stand-in for the JDK's SunMSCAPI provider (Windows only): the Windows certificate stores Windows-MY and
 * Windows-ROOT, kept in files (see WindowsKeyStore), and the RSA signatures asked of it, which hand on to
 * the JDK's own. Registered by stubs/mscapi/java.security (-Djava.security.properties=...).
 */
package mscapi;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", "17", "Stand-in for the Windows certificate stores");
		put("KeyStore.Windows-MY", WindowsKeyStore.MY.class.getName());
		put("KeyStore.Windows-ROOT", WindowsKeyStore.ROOT.class.getName());
		put("Signature.SHA256withRSA", RSASignature.SHA256.class.getName());
		put("Signature.SHA1withRSA", RSASignature.SHA1.class.getName());
	}

	/** An RSA signature handed on to the JDK's SunRsaSign */
	public static class RSASignature extends SignatureSpi {
		private final Signature signature;

		RSASignature(String algorithm) {
			try {
				signature = Signature.getInstance(algorithm, "SunRsaSign");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public static class SHA256 extends RSASignature {
			public SHA256() {
				super("SHA256withRSA");
			}
		}

		public static class SHA1 extends RSASignature {
			public SHA1() {
				super("SHA1withRSA");
			}
		}

		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			signature.initVerify(key);
		}

		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			signature.initSign(key);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		protected boolean engineVerify(byte[] sig) throws SignatureException {
			return signature.verify(sig);
		}

		@Deprecated
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}

		@Deprecated
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}
	}
}
