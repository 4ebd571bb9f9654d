/*
 * Shows a small window for choosing the interface language and the reason text of the signature.
 * The constructor loads both settings, falls back to defaults if loading fails, and fills the
 * combo box and the text field from them; actionPerformed writes them back on save. Every button
 * press disposes the window, and that dispose triggers the window listener that shows the main
 * application frame again.
 */
package com.quabevik.prosign.gui;

import com.quabevik.prosign.config.ConfigLanguage;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.ConfigExceptions;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Ventana de configuracion: idioma y motivo (asunto) de la firma. Al cerrarse vuelve a mostrar la ventana principal.
 */
public class GuiConfig extends JFrame implements ActionListener {

    private ConfigLanguage language = new ConfigLanguage();
    private ConfigSignPDF configSignPDF = new ConfigSignPDF();
    JComboBox comboLanguage = new JComboBox(ConfigLanguage.LanguageType.values());
    JTextField textReason = new JTextField(25);
    JButton buttonSave;
    JButton buttonCancel;

    public GuiConfig() {
        try {
            language.loadConfig();
            configSignPDF.loadConfig();
        } catch (ConfigExceptions.LoadConfigException e) {
            try {
                // Defaults replace both settings together: if only the signature settings fail to
                // load, the language already loaded is replaced too. If the defaults also fail,
                // the error is only logged and the window is still built.
                language.defaultConfig();
                configSignPDF.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                Logger.getLogger(GuiConfig.class).error("", ex);
            }
        }
        setTitle(language.getText("Main.Config.Title"));
        setResizable(false);
        // Dispose on close is what makes windowClosed fire, for the close box as well as for the
        // buttons, so the main frame comes back either way.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                GuiApp.getApplication().setVisible(true);
            }
        });

        comboLanguage.setSelectedItem(language.getLanguageType());
        textReason.setText(configSignPDF.getReason());

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(language.getText("Main.Config.Language")));
        fields.add(comboLanguage);
        fields.add(new JLabel(language.getText("Main.Config.Reason")));
        fields.add(textReason);

        buttonSave = new JButton(language.getText("Main.Config.Save"));
        // Only Save gets an explicit command; Cancel's command falls back to its label, so any
        // command other than "save" just closes the window.
        buttonSave.setActionCommand("save");
        buttonSave.addActionListener(this);
        buttonCancel = new JButton(language.getText("Main.Config.Cancel"));
        buttonCancel.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonSave);
        buttonPanel.add(buttonCancel);

        JPanel principal = new JPanel(new BorderLayout(5, 5));
        principal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        principal.add(fields, BorderLayout.CENTER);
        principal.add(buttonPanel, BorderLayout.SOUTH);
        add(principal);
        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent e) {
        if ("save".equals(e.getActionCommand())) {
            try {
                // The combo box was filled from the LanguageType values, so the selection casts to
                // that enum. The language is saved first; if that save throws, the reason is not
                // saved.
                language.setLanguageType((ConfigLanguage.LanguageType) comboLanguage.getSelectedItem());
                language.saveConfig();
                configSignPDF.setReason(textReason.getText());
                configSignPDF.saveConfig();
            } catch (ConfigExceptions.SaveConfigException ex) {
                // After the error dialog the window is still disposed below.
                JOptionPane.showMessageDialog(this, language.getText("Main.Config.SaveError"),
                        language.getText("Main.Config.Title"), JOptionPane.ERROR_MESSAGE);
            }
        }
        dispose();
    }
}
