package com.quabevik.prosign;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.quabevik.pki.TestKeys;
import com.quabevik.prosign.wrapper.utils.PreferencesUtil;
import com.quabevik.prosign.wrapper.utils.PropertiesUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.quabevik.prosign.gui.GuiGetPin;
import com.quabevik.prosign.gui.GuiKeyListSelector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.x509.KeyUsage;

/** Files, certificates and dialog answers for the ProSign tests */
public class TestSupport {
	public static final String CA = "CN=Quabevik Test CA,O=Quabevik,C=ES";
	/**
	 * The path is relative to the working directory.
	 */
	public static final Path CONFIG = Paths.get("config/config.xml");

	public static File pdf(File dir, String name) throws Exception {
		File f = new File(dir, name);
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		d.add(new Paragraph("Documento de prueba"));
		d.close();
		return f;
	}

	/** A PKCS#12 file with a key issued by the Quabevik test CA */
	public static File p12(File dir, String alias, String password, int keyUsage) throws Exception {
		// A new CA on every call, so no two files share a chain.
		TestKeys ca = new TestKeys(CA, null, null);
		TestKeys user = new TestKeys("CN=" + alias + ",O=Quabevik,C=ES", CA, ca.pair, keyUsage);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain is the user certificate then the CA. The same password guards the key and the
		// file.
		ks.setKeyEntry(alias, user.pair.getPrivate(), password.toCharArray(), new Certificate[] { user.cert, ca.cert });
		File f = new File(dir, alias + ".p12");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, password.toCharArray());
		}
		return f;
	}

	/** Registers a PKCS#12 file as a software certificate of the user, as the README says */
	public static void register(String alias, File p12) throws Exception {
		// The base directory is created first, because FileWriter fails when the parent is
		// missing.
		new File(PropertiesUtil.USER_BASE_PATH).mkdirs();
		// This overwrites the preferences file, so only this alias stays registered.
		try (FileWriter w = new FileWriter(PreferencesUtil.PATH_USER_SOFTWARE_PREFERENCES)) {
			// Backslashes become forward slashes, so a Windows path is written with none.
			w.write(alias + "=" + p12.getAbsolutePath().replace("\\", "/") + "\n");
		}
	}

	/** Verifies every signature of a PDF and returns the reason of the last one */
	public static String verify(File signed) throws Exception {
		AcroFields af = new PdfReader(signed.getAbsolutePath()).getAcroFields();
		String reason = null;
		// Every signature must verify. A PDF with no signatures throws rather than returning null.
		for (Object name : af.getSignatureNames()) {
			PdfPKCS7 pk7 = af.verifySignature((String) name);
			if (!pk7.verify()) {
				throw new AssertionError("signature does not verify: " + name);
			}
			reason = pk7.getReason();
		}
		if (reason == null) {
			throw new AssertionError("not signed: " + signed);
		}
		return reason;
	}

	/** Runs ProSign in its own JVM, as a user does */
	public static String run(File dir, String... args) throws Exception {
		// The child runs on the classpath, in the unnamed module, so the PKCS#11 wrapper package
		// has to be exported to it. user.home is passed on, so a value the test changed reaches
		// the child too.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), ProSign.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Stderr is merged, and all output is read before waitFor, so a full pipe cannot block the
		// child.
		String out = new String(p.getInputStream().readAllBytes());
		return out + "exit " + p.waitFor();
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || (child instanceof AbstractButton
					&& (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText()))))) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a showing window of that very class that holds a component of the class, and acts on it on the event thread */
	public static Thread whenShown(Class<? extends Window> window, Class<?> holding, Consumer<Window> action) {
		Thread t = new Thread(() -> {
			// The wait gives up silently after 60 s. Interrupting the returned thread ends it
			// early, because sleep returns false.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
				for (Window w : Window.getWindows()) {
					// The class must match exactly, not a subclass. The required component lets
					// another window of that class be skipped.
					if (w.isShowing() && w.getClass() == window && find(w, holding, null) != null) {
						// after the window's shown event, on which a JOptionPane resets its answer
						sleep(300);
						EventQueue.invokeLater(() -> action.accept(w));
						return;
					}
				}
				if (!sleep(100)) {
					return;
				}
			}
		});
		// As a daemon, a waiting thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Answers the password dialog with the given password and its first button */
	public static Thread answerPassword(String password) {
		return whenShown(JDialog.class, JPasswordField.class, w -> {
			find(w, JPasswordField.class, null).setText(password);
			// The button is found by its Spanish label, so the interface must be in Spanish.
			find(w, JButton.class, "Aceptar").doClick();
		});
	}

	/**
	 * The same variable and default as the card tests' PIN.
	 */
	public static final String CARD_PIN = System.getenv().getOrDefault("CARD_PIN", "1234");

	/** Answers the card's PIN dialog */
	public static Thread answerPin(String pin) {
		return whenShown(GuiGetPin.class, JPasswordField.class, w -> {
			find(w, JPasswordField.class, null).setText(pin);
			find(w, JButton.class, "Aceptar").doClick();
		});
	}

	/** Chooses the key of that name in the key list */
	public static Thread chooseKey(String alias) {
		return whenShown(GuiKeyListSelector.class, JList.class, w -> {
			// Selection is by value, so the list's elements must equal the alias string. false
			// means the list does not scroll.
			find(w, JList.class, null).setSelectedValue(alias, false);
			find(w, JButton.class, "Aceptar").doClick();
		});
	}

	/**
	 * Both bits are set.
	 */
	public static final int NON_REPUDIATION = KeyUsage.nonRepudiation | KeyUsage.digitalSignature;

	public static byte[] saveConfig() throws Exception {
		// The whole file, so restoreConfig writes it back byte for byte.
		return Files.readAllBytes(CONFIG);
	}

	public static void restoreConfig(byte[] config) throws Exception {
		Files.write(CONFIG, config);
	}
}
