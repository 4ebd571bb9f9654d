/*
 * A modal, fixed-size about dialog that shows the program name, version and description beside a
 * logo loaded from the classpath, with a close button. Its texts come from the given
 * ConfigLanguage, and the dialog listens to its own button to hide itself.
 */
package com.quabevik.prosign.gui;

import com.quabevik.prosign.config.ConfigLanguage;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ventana "acerca de": nombre del programa, version y logo.
 */
public class GuiAboutBox extends JDialog implements ActionListener {

    public static final String VERSION = "1.0";

    public GuiAboutBox(ConfigLanguage language) {
        setTitle(language.getText("Main.About.Title"));
        setModal(true);
        setResizable(false);

        JPanel texts = new JPanel(new GridLayout(0, 1));
        texts.add(new JLabel("ProSign"));
        texts.add(new JLabel(language.getText("Main.About.Version") + " " + VERSION));
        texts.add(new JLabel(language.getText("Main.About.Description")));

        JPanel principal = new JPanel(new BorderLayout(10, 10));
        principal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        principal.add(new JLabel(new ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/logo.gif"))), BorderLayout.WEST);
        principal.add(texts, BorderLayout.CENTER);

        JButton close = new JButton(language.getText("Main.About.Close"));
        close.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(close);
        principal.add(buttonPanel, BorderLayout.SOUTH);

        add(principal);
        // pack sizes the dialog to its contents before setLocationRelativeTo(null) centres it on
        // the screen, so this order matters.
        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent e) {
        // Hides rather than disposes, so the same dialog can be shown again.
        setVisible(false);
    }
}
