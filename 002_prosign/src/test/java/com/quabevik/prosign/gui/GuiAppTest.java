/*
 * Starts ProSign with -g once in this JVM and drives its single GuiApp window through Swing.
 * Buttons are found by text or tooltip and clicked on the event thread, dialogs are answered by
 * TestSupport's background watchers, and results are awaited by polling. The window and its file
 * list are shared by all tests, so what one test leaves listed is seen by the next. config.xml is
 * saved before start and written back after the class, because the configuration test saves over
 * it.
 */
package com.quabevik.prosign.gui;

import static com.quabevik.prosign.TestSupport.*;
import static org.junit.Assert.*;

import com.quabevik.prosign.ProSign;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window, as ProSign -g starts it, under Xvfb */
public class GuiAppTest {
	private static GuiApp app;
	private static byte[] config;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		config = saveConfig();
		ProSign.main(new String[] { "-g" });
		// The window is shown asynchronously, so the application is read only once it is showing.
		waitFor(() -> GuiApp.getApplication().isShowing());
		app = (GuiApp) GuiApp.getApplication();
	}

	@AfterClass
	public static void restore() throws Exception {
		restoreConfig(config);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition before each 100 ms sleep and fails with "timed out" once 60 seconds
		// pass, so a condition already true returns at once.
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * A click that opens a modal dialog does not return until the dialog closes, so invokeLater
	 * leaves the test thread free to find and answer it; callers then wait on a condition for the
	 * click's effect.
	 */
	static void click(String tooltip) {
		JButton b = find(app, JButton.class, tooltip);
		assertNotNull(tooltip, b);
		EventQueue.invokeLater(b::doClick);
	}

	/**
	 * Returns the last showing window whose class is exactly the given one; subclasses do not
	 * match. The one-element array lets the lambda hand the window out.
	 */
	static Window showing(Class<? extends Window> type) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getClass() == type) {
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void windowListsFilesAndDeletesThem() throws Exception {
		assertEquals("ProSign - Firma de documentos PDF", app.getTitle());
		JTable table = find(app, JTable.class, null);
		// invokeAndWait makes sure both files are listed before the test goes on.
		EventQueue.invokeAndWait(() -> {
			app.addFile(new File("uno.pdf"));
			app.addFile(new File("dos.pdf"));
		});
		// the add button's file chooser offers PDF files
		File chosen = pdf(tmp.getRoot(), "tres.pdf");
		// The watcher is started before the click, so it is already polling when the chooser
		// dialog appears; its checks run on the event thread.
		whenShown(JDialog.class, JFileChooser.class, w -> {
			JFileChooser chooser = find(w, JFileChooser.class, null);
			assertTrue(chooser.getFileFilter().accept(chosen) && !chooser.getFileFilter().accept(new File("a.txt")));
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		click("A\u00f1adir un documento");
		waitFor(() -> app.getTableData().size() == 3);
		// also after a signing, the list starts again at the first row, where the first status icon goes
		assertEquals("uno.pdf", table.getValueAt(0, 0));
		assertEquals("dos.pdf", table.getValueAt(1, 0));
		assertEquals("tres.pdf", table.getValueAt(2, 0));
		click("Borrar la lista de ficheros");
		// After clearing, the data is empty but the table still shows one row.
		waitFor(() -> app.getTableData().isEmpty() && table.getRowCount() == 1);
	}

	@Test
	public void signsTheListedFilesWithARegisteredCertificate() throws Exception {
		// Three watchers are started before the click and answer in turn: the card's PIN, the
		// choice of the registered key, and its PKCS#12 password.
		register("firmante", p12(tmp.getRoot(), "firmante", "secreto", NON_REPUDIATION));
		File one = pdf(tmp.getRoot(), "mi doc-1.pdf"), two = pdf(tmp.getRoot(), "dos.pdf");
		JTable table = find(app, JTable.class, null);
		EventQueue.invokeAndWait(() -> {
			app.addFile(one);
			app.addFile(two);
		});
		answerPin(CARD_PIN);
		chooseKey("firmante");
		answerPassword("secreto");
		click("Firmar los documentos");
		// A status in the second row together with a re-enabled sign button marks the end of the
		// signing run.
		waitFor(() -> table.getValueAt(1, 1) != null && find(app, JButton.class, "Firmar los documentos").isEnabled());
		assertEquals("0:Documento firmado", table.getValueAt(0, 1));
		assertEquals("0:Documento firmado", table.getValueAt(1, 1));
		// The GUI filters the output name to letters and digits, so "mi doc-1.pdf" becomes
		// "midoc1_signed.pdf".
		assertEquals("Firmado con ProSign", verify(new File(tmp.getRoot(), "midoc1_signed.pdf")));
		verify(new File(tmp.getRoot(), "dos_signed.pdf"));
		// Files signed successfully are taken off the list.
		assertTrue(app.getTableData().isEmpty());
	}

	@Test
	public void signsWithTheCardAndItsPin() throws Exception {
		File one = pdf(tmp.getRoot(), "tarjeta.pdf");
		JTable table = find(app, JTable.class, null);
		EventQueue.invokeAndWait(() -> app.addFile(one));
		answerPin(CARD_PIN);
		// Only the PIN and the key choice are answered; no password watcher is started for the
		// card's key.
		chooseKey("usuario");
		click("Firmar los documentos");
		waitFor(() -> table.getValueAt(0, 1) != null && find(app, JButton.class, "Firmar los documentos").isEnabled());
		assertEquals("0:Documento firmado", table.getValueAt(0, 1));
		assertEquals("Firmado con ProSign", verify(new File(tmp.getRoot(), "tarjeta_signed.pdf")));
	}

	@Test
	public void wrongPinEndsInTheWrongPinError() throws Exception {
		File one = pdf(tmp.getRoot(), "pin.pdf");
		EventQueue.invokeAndWait(() -> app.addFile(one));
		answerPin("0000");
		click("Firmar los documentos");
		// The error appears as a JOptionPane inside a plain JDialog.
		JOptionPane error = find(showing(JDialog.class), JOptionPane.class, null);
		assertEquals("El PIN o la contrase\u00f1a no son correctos", error.getMessage());
		EventQueue.invokeLater(find(error, JButton.class, null)::doClick);
		waitFor(() -> find(app, JButton.class, "Firmar los documentos").isEnabled());
		// A failed PIN writes no output, and the file stays listed for another attempt.
		assertFalse(new File(tmp.getRoot(), "pin_signed.pdf").exists());
		// the file stays listed once, to be signed again
		assertEquals(1, app.getTableData().size());
		click("Borrar la lista de ficheros");
	}

	@Test
	public void configurationBoxSavesLanguageAndReasonOrNothing() throws Exception {
		click("Configuraci\u00f3n");
		GuiConfig box = (GuiConfig) showing(GuiConfig.class);
		// The main window is hidden while the configuration box is open.
		assertFalse(app.isVisible());
		EventQueue.invokeAndWait(() -> {
			box.textReason.setText("Otro motivo");
			box.buttonCancel.doClick();
		});
		waitFor(() -> app.isShowing());
		// Cancel must leave config.xml untouched.
		assertFalse(new String(Files.readAllBytes(CONFIG)).contains("Otro motivo"));

		click("Configuraci\u00f3n");
		GuiConfig box2 = (GuiConfig) showing(GuiConfig.class);
		EventQueue.invokeAndWait(() -> {
			box2.comboLanguage.setSelectedItem(com.quabevik.prosign.config.ConfigLanguage.LanguageType.en);
			box2.textReason.setText("Revisado");
			box2.buttonSave.doClick();
		});
		// Saving English changes the main window's title once it shows again.
		waitFor(() -> app.isShowing() && app.getTitle().equals("ProSign - PDF document signing"));
		String saved = new String(Files.readAllBytes(CONFIG));
		assertTrue(saved.contains("<language>en</language>") && saved.contains("<reason>Revisado</reason>"));
		// Writing the old file back and then hiding and showing the window must bring the Spanish
		// title back.
		restoreConfig(config);
		EventQueue.invokeAndWait(() -> app.setVisible(false));
		EventQueue.invokeAndWait(() -> app.setVisible(true));
		waitFor(() -> app.getTitle().equals("ProSign - Firma de documentos PDF"));
	}

	@Test
	public void helpAndAboutBoxes() throws Exception {
		click("Ayuda");
		GuiHelp help = (GuiHelp) showing(GuiHelp.class);
		assertEquals("Ayuda de ProSign", help.getTitle());
		// The help text names the output suffix.
		assertTrue(find(help, JTextArea.class, null).getText().contains("_signed.pdf"));
		EventQueue.invokeLater(find(help, JButton.class, "Cerrar")::doClick);
		waitFor(() -> !help.isShowing());
		click("Acerca de ProSign");
		GuiAboutBox about = (GuiAboutBox) showing(GuiAboutBox.class);
		assertEquals("Acerca de ProSign", about.getTitle());
		EventQueue.invokeLater(find(about, JButton.class, "Cerrar")::doClick);
		waitFor(() -> !about.isShowing());
	}
}
