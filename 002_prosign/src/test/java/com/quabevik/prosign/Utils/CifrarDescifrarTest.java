/*
 * Runs ProSign's --procrypt mode in a separate JVM through TestSupport.run, using a temporary
 * folder as its working directory, and checks two things: the console text, which run ends with
 * "exit" and the exit code, and the files left behind. Those files are datosCifrados.txt, holding
 * Base64 ciphertext, and out.xml, holding the deciphered bytes. The write and file helpers share
 * that folder with every run.
 */
package com.quabevik.prosign.Utils;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProSign --procrypt on the nCipher stand-in (stubs/nfast/start.sh) */
public class CifrarDescifrarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills datos.csv with exactly length bytes cycling through the lowercase alphabet (28 gives
	 * "a" to "z" then "ab"), overwriting any earlier one, and returns them for a byte-for-byte
	 * comparison after the round trip.
	 */
	private byte[] write(int length) throws Exception {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) ('a' + i % 26);
		}
		Files.write(new File(tmp.getRoot(), "datos.csv").toPath(), data);
		return data;
	}

	private byte[] file(String name) throws Exception {
		return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
	}

	@Test
	public void ciphersAndDeciphersWithTheHsmKey() throws Exception {
		Files.write(new File(tmp.getRoot(), "datos.csv").toPath(), "id;nombre\n1;Jos\u00e9\n".getBytes("UTF-8"));
		String out = run(tmp.getRoot(), "--procrypt", "-c", "-in", "datos.csv", "-a", "cipher-orange", "-l", "2048");
		assertTrue(out, out.contains("Los datos cifrados de han guardado en: datosCifrados.txt"));
		// A 2048-bit RSA key ciphers into 256-byte blocks, and this short CSV fits in one block,
		// so the decoded text must be exactly 256 bytes.
		assertEquals(256, Base64.getDecoder().decode(file("datosCifrados.txt")).length);
		out = run(tmp.getRoot(), "--procrypt", "-d", "-in", "datosCifrados.txt", "-a", "cipher-orange", "-l", "2048");
		assertTrue(out, out.contains("Los datos descifrados de han guardado en: out.xml"));
		assertArrayEquals(file("datos.csv"), file("out.xml"));
	}

	@Test
	public void dataIsCipheredInBlocksOfTheKeyLength() throws Exception {
		// Each row gives the alias, the key length in bits and the most plain bytes one block
		// takes: 245 and 117 are 256 and 128 minus the 11 bytes of PKCS#1 v1.5 padding.
		String[][] keys = { { "cipher-orange", "2048", "245" }, { "cipher-orange-1024", "1024", "117" } };
		for (String[] key : keys) {
			int block = Integer.parseInt(key[2]), size = Integer.parseInt(key[1]) / 8;
			// Exactly one full block and one byte over it test the boundary: 245 bytes must give
			// one block and 246 must give two.
			for (int length : new int[] { block, block + 1 }) {
				byte[] data = write(length);
				run(tmp.getRoot(), "--procrypt", "--all", "-in", "datos.csv", "-a", key[0], "-l", key[1]);
				// The expected length is the key's bytes times the block count rounded up; for 246
				// bytes and 2048 bits, 256 * ((246 + 244) / 245) = 512.
				assertEquals(key[0] + " " + length, size * ((length + block - 1) / block), Base64.getDecoder().decode(file("datosCifrados.txt")).length);
				assertArrayEquals(key[0] + " " + length, data, file("out.xml"));
			}
		}
	}

	@Test
	public void helpProvidersAndWrongParameters() throws Exception {
		String out = run(tmp.getRoot(), "--procrypt", "--show");
		assertTrue(out, out.contains("Provider = SunPKCS11-nfast\n") && out.contains("- RSA/ECB/PKCS1Padding\n"));
		assertTrue(run(tmp.getRoot(), "--procrypt", "-h").startsWith("How to use:"));
		// Without -a and -l the run prints only this message and still exits with code 0.
		assertEquals("Faltan parametros: usa -h para conocer los parametros\nexit 0", run(tmp.getRoot(), "--procrypt", "-c", "-in", "datos.csv"));
		out = run(tmp.getRoot(), "--procrypt", "-x");
		assertTrue(out, out.contains("CifrarDescifrar: illegal option -x") && out.contains("How to use:"));
	}
}
