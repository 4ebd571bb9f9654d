/*
 * Modal help dialog that shows the localized help text read-only in a scrollable, word-wrapped
 * area, with one button that closes it.
 */
package com.quabevik.prosign.gui;

import com.quabevik.prosign.config.ConfigLanguage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Ventana de ayuda del programa.
 */
public class GuiHelp extends JDialog implements ActionListener {

    public GuiHelp(JFrame parent, ConfigLanguage language) {
        // Modal, so the caller's setVisible(true) blocks until the dialog is closed.
        super(parent, language.getText("Main.Help.Title"), true);
        setResizable(false);

        // 12 rows by 40 columns only sets the preferred size that pack uses.
        JTextArea text = new JTextArea(language.getText("Main.Help.Text"), 12, 40);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);

        JPanel principal = new JPanel(new BorderLayout());
        principal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        principal.add(new JScrollPane(text), BorderLayout.CENTER);

        JButton close = new JButton(language.getText("Main.Help.Close"));
        close.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(close);
        principal.add(buttonPanel, BorderLayout.SOUTH);

        add(principal);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Hides the dialog instead of disposing it, so the same dialog can be shown again.
        setVisible(false);
    }
}
