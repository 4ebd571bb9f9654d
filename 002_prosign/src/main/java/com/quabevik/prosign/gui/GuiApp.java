/*
 * Main Swing window of the signer: a two-column table lists the files to sign, with the name in
 * column 0 and a status code in column 1, and toolbar buttons add, sign, clear, configure and open
 * help or about. The constructor only builds the widgets, and every button handler stays inert
 * until loadObjects injects the configuration objects and sets init. Files come in through the
 * chooser, kept in dataIn, or through the table's transfer handler, and getTableData merges both
 * sources. Signing runs on the task from ProSignGUI, whose "progress" events drive the bar;
 * resultSign then writes status icons and finishSign re-enables the buttons.
 */
package com.quabevik.prosign.gui;

import com.quabevik.prosign.ProSignGUI;
import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigLanguage;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.ConfigExceptions;
import com.quabevik.prosign.exceptions.SignExceptions;
import com.quabevik.prosign.gui.utils.GuiUtilsRenderTable;
import com.quabevik.prosign.gui.utils.GuiUtilsTableTransferHandler;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import net.esle.sinadura.core.exceptions.PKCS11Exception;

public final class GuiApp extends javax.swing.JFrame implements PropertyChangeListener {

    /**
     * Status kinds shown in column 1 of the file table; encodeIconType turns each into the integer
     * code the cell stores.
     */
    public enum IconType {

        OkICON,
        WarningICON,
        ErrorICON
    }
    /**
     * La forma de inicializar el programa es:
     *  GuiApp g = new GuiApp();
     *  g.loadObjects(configR, configC, configS, lang, psg);
     * init es la variable que indica que se ha iniciado correctamente.
     */
    private boolean init = false;
    /**
     * Created on first use by showAboutBox and then reused, so it keeps the language object it was
     * built with.
     */
    private GuiAboutBox aboutBox;
    /**
     * Created lazily by showHelpBox and reused on later calls.
     */
    private GuiHelp helpBox;
    /**
     * Replaced by a new GuiConfig on every showConfigurationBox call.
     */
    private GuiConfig confBox;
    /**
     * Rebuilt on each showKeyBox call, so no selection carries over from one call to the next.
     */
    private GuiKeyListSelector keyBox;
    /**
     * Files added through the chooser or addFile; dropped files are held by the table's transfer
     * handler instead, and getTableData joins the two lists.
     */
    private ArrayList dataIn = new ArrayList();
    /**
     * Holds the language key of the status text rather than the translated text, so applyLanguage
     * can translate it again when the window is shown.
     */
    private String status_msg = "";
    ConfigCertificateRepository configRepository;
    ConfigCardOperation configCardOperation;
    ConfigSignPDF configSignPDF;
    ConfigLanguage language;
    /**
     * Source of the signing task started by the sign button; null until loadObjects runs.
     */
    private ProSignGUI psGUI;
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton buttonAcercaDe;
    private javax.swing.JButton buttonAddFile;
    private javax.swing.JButton buttonAyuda;
    private javax.swing.JButton buttonConfigurarAsunto;
    private javax.swing.JButton buttonDeleteFiles;
    private javax.swing.JButton buttonFirmarDocumentos;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JToolBar jToolBar2;
    private javax.swing.JLabel labelStatusText;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JTable tablaFicheros;
    // End of variables declaration//GEN-END:variables


    /** Creates new form GuiApp */
    public GuiApp() {
        // The look and feel is set before initComponents so the widgets are created with that
        // theme; if no installed theme is named "Windows", the current one stays.
        setLookAndFeelTheme("Windows");
        initComponents();
        // Centering uses the size that pack() gave the frame in initComponents, e.g. a 1920x1080
        // screen and a 400x480 frame put the corner at (760, 300).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        int x = (screenSize.width - frameSize.width) / 2;
        int y = (screenSize.height - frameSize.height) / 2;
        this.setLocation(x, y);
        // The window icon is looked up through the system class loader on the classpath, not
        // relative to this class like the button icons.
        java.net.URL url = ClassLoader.getSystemResource("resources/fp.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        Image img = kit.createImage(url);
        this.setIconImage(img);
    }

    /**
     * Stores the configuration and ProSignGUI references, registers the language loader and only
     * then sets init, so button clicks do nothing until all fields are filled.
     */
    public void loadObjects(ConfigCertificateRepository configR, ConfigCardOperation configC, ConfigSignPDF configS, ConfigLanguage lang, ProSignGUI psg) {

        this.language = lang;
        this.configRepository = configR;
        this.configCardOperation = configC;
        this.configSignPDF = configS;
        this.psGUI = psg;

        // Apply the correct language when showing the window
        this.addComponentListener(new ComponentAdapter() {
                    // componentShown fires on every show, so the language file is reread and the
                    // labels are reapplied each time this window becomes visible again.
                    public void componentShown(ComponentEvent e) {
                        try {
                            // Read the language file
                            language.loadConfig();
                        // The language file could not be loaded
                        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
                            // Show message
                            showErrorDialog("Main.LoadErrors.Language",
                                    "Main.LoadErrors.ErrorDialogTitle", "WARNING");
                            // Fallback chain: the language file, then the default configuration,
                            // then plain Spanish, with a warning dialog at the first failure and
                            // an error dialog at the second.
                            try {
                                // Fall back to the default configuration
                                language.defaultConfig();
                                // The default configuration could not be loaded either
                            } catch (ConfigExceptions.LoadConfigException ex) {
                                // Use Spanish language
                                language.setLanguageType(ConfigLanguage.LanguageType.es);
                                // Show error message
                                showErrorDialog("Main.LoadErrors.DefaultConfig",
                                        "Main.LoadErrors.ErrorDialogTitle", "ERROR");
                            }
                        }
                        // Set interface labels in the loaded language
                        applyLanguage();

                    }
                });
        // Checked by every button handler; before this point clicks are ignored.
        this.init = true;
    }

    /**
     * Method to get a handler for the
     * main frame of the application.
     * @return the first frame of the application
     */
    public static JFrame getApplication() {
        // Frame.getFrames lists every frame the JVM created, so this returns the first one; the
        // dialogs and the wait cursor rely on that being the main window, and with no frames the
        // index throws.
        return (JFrame) getFrames()[0];
    }

    /**
     * Picks the installed look and feel whose display name equals theme exactly; the loop stops at
     * the first match, and a missing match changes nothing.
     */
    public void setLookAndFeelTheme(String theme) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // Each of the four failures setLookAndFeel can raise is only logged, so the window
                // still opens with the previous look and feel.
                if (theme.equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(GuiApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(GuiApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(GuiApp.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(GuiApp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hides the main window and displays the configuration box.
     */
    public void showConfigurationBox() {
        // The main window is hidden before the configuration window opens; showing it again is
        // left to other code.
        this.setVisible(false);
        confBox = new GuiConfig();
        confBox.setVisible(true);
    }

    /**
     * Displays the program help.
     */
    public void showHelpBox() {
        // The help window is built once with the main frame as parent and centred on it; later
        // calls only show it again.
        if (helpBox == null) {
            JFrame mainFrame = GuiApp.getApplication();
            helpBox = new GuiHelp(mainFrame, language);
            helpBox.setLocationRelativeTo(mainFrame);
        }
        helpBox.setVisible(true);
    }

    /**
     * Displays the about program box.
     */
    public void showAboutBox() {
        // Unlike the help box, the about box is not positioned relative to the main frame.
        if (aboutBox == null) {
            aboutBox = new GuiAboutBox(language);
        }
        aboutBox.setVisible(true);
    }

    /**
     * Lists the keys by their names so the user can pick one, and returns GuiKeyListSelector's
     * getSelectedKey result once the dialog closes.
     */
    public String showKeyBox(ArrayList keys, ArrayList keynames) {
        JFrame mainFrame = GuiApp.getApplication();
        keyBox = new GuiKeyListSelector(keys, keynames, language);
        keyBox.setLocationRelativeTo(mainFrame);
        // Modal, so setVisible below blocks until the dialog closes, and getSelectedKey is read
        // only after the user has chosen.
        keyBox.setModal(true);
        keyBox.setVisible(true);

        return keyBox.getSelectedKey();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the widgets, the file table and the nested GroupLayouts, then packs the frame,
        // which gives the constructor the size it centres.
        jPanel1 = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        jScrollPane1 = new javax.swing.JScrollPane();
        mainPanel = new javax.swing.JPanel();
        tablaFicheros = new javax.swing.JTable();
        jToolBar1 = new javax.swing.JToolBar();
        buttonAddFile = new javax.swing.JButton();
        buttonFirmarDocumentos = new javax.swing.JButton();
        buttonDeleteFiles = new javax.swing.JButton();
        buttonConfigurarAsunto = new javax.swing.JButton();
        jToolBar2 = new javax.swing.JToolBar();
        buttonAyuda = new javax.swing.JButton();
        buttonAcercaDe = new javax.swing.JButton();
        labelStatusText = new javax.swing.JLabel();

        // Closing the main window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel1.setOpaque(false);

        progressBar.setToolTipText("");

        jScrollPane1.setBackground(new java.awt.Color(255, 255, 255));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(105, 31));

        mainPanel.setBackground(new java.awt.Color(255, 255, 255));
        mainPanel.setPreferredSize(new java.awt.Dimension(105, 31));

        tablaFicheros.setAutoCreateRowSorter(true);
        // The model starts with one all-null row; the last row is always kept blank, and each
        // added file fills the current last row and appends a new blank one.
        tablaFicheros.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null}
            },
            new String [] {
                "", ""
            }
        ) {
            // Column 1 is declared Integer, which selects the Integer default renderer set below
            // for it.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.Integer.class
            };
            // No cell is editable; values change only through setValueAt calls in this class.
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public java.lang.Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tablaFicheros.setAlignmentX(0.0F);
        tablaFicheros.setAlignmentY(0.0F);
        tablaFicheros.setDragEnabled(true);
        tablaFicheros.setDropMode(javax.swing.DropMode.ON);
        // The table is disabled and cannot take focus or select rows, so it serves only as a
        // display and a drop target.
        tablaFicheros.setEnabled(false);
        tablaFicheros.setFillsViewportHeight(true);
        tablaFicheros.setFocusable(false);
        tablaFicheros.setGridColor(new java.awt.Color(255, 255, 255));
        tablaFicheros.setMaximumSize(new java.awt.Dimension(800, 1800));
        tablaFicheros.setMinimumSize(new java.awt.Dimension(100, 100));
        tablaFicheros.setOpaque(false);
        tablaFicheros.setPreferredSize(new java.awt.Dimension(105, 32));
        tablaFicheros.setRowSelectionAllowed(false);
        tablaFicheros.setShowHorizontalLines(false);
        tablaFicheros.setShowVerticalLines(false);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tablaFicheros, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tablaFicheros, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
        );

        // Column 0 takes the free width, while column 1 is fixed at 20 pixels to fit a single
        // status icon.
        tablaFicheros.getColumnModel().getColumn(0).setMinWidth(85);
        tablaFicheros.getColumnModel().getColumn(0).setPreferredWidth(85);
        tablaFicheros.getColumnModel().getColumn(0).setCellRenderer(new GuiUtilsRenderTable());
        tablaFicheros.getColumnModel().getColumn(1).setMinWidth(20);
        tablaFicheros.getColumnModel().getColumn(1).setPreferredWidth(20);
        tablaFicheros.getColumnModel().getColumn(1).setMaxWidth(20);
        tablaFicheros.getColumnModel().getColumn(1).setCellRenderer(new GuiUtilsRenderTable());
        tablaFicheros.getColumnModel().getColumn(1).setWidth(2);
        // Registering the renderer for Integer as well covers cells that getColumnClass reports as
        // Integer.
        tablaFicheros.setDefaultRenderer(Integer.class, new GuiUtilsRenderTable());
        // The transfer handler keeps the list of files dropped on the table; getTableData and
        // deleteTable cast back to this type, so replacing it breaks both.
        tablaFicheros.setTransferHandler(new GuiUtilsTableTransferHandler());
        // The scroll pane shows mainPanel, which wraps the table, rather than the table itself.
        jScrollPane1.setViewportView(mainPanel);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setBorderPainted(false);

        // Button icons are loaded from the classpath relative to this package.
        buttonAddFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/document_add.gif")));
        buttonAddFile.setBorderPainted(false);
        buttonAddFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonAddFileActionPerformed(evt);
            }
        });
        jToolBar1.add(buttonAddFile);

        buttonFirmarDocumentos.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/pen.gif")));
        buttonFirmarDocumentos.setBorderPainted(false);
        buttonFirmarDocumentos.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonFirmarDocumentosActionPerformed(evt);
            }
        });
        jToolBar1.add(buttonFirmarDocumentos);

        buttonDeleteFiles.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/icono_warning.gif")));
        buttonDeleteFiles.setBorderPainted(false);
        buttonDeleteFiles.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        buttonDeleteFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonDeleteFilesActionPerformed(evt);
            }
        });
        jToolBar1.add(buttonDeleteFiles);

        buttonConfigurarAsunto.setForeground(new java.awt.Color(240, 240, 240));
        buttonConfigurarAsunto.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/wrench.gif")));
        buttonConfigurarAsunto.setBorderPainted(false);
        buttonConfigurarAsunto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonConfigurarAsuntoActionPerformed(evt);
            }
        });
        jToolBar1.add(buttonConfigurarAsunto);

        jToolBar2.setFloatable(false);
        jToolBar2.setRollover(true);
        jToolBar2.setBorderPainted(false);

        buttonAyuda.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/symbol_question.gif")));
        buttonAyuda.setBorderPainted(false);
        buttonAyuda.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonAyudaActionPerformed(evt);
            }
        });
        jToolBar2.add(buttonAyuda);

        buttonAcercaDe.setForeground(new java.awt.Color(240, 240, 240));
        buttonAcercaDe.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/quabevik/prosign/gui/resources/logo.gif")));
        buttonAcercaDe.setBorderPainted(false);
        buttonAcercaDe.setMaximumSize(new java.awt.Dimension(25, 25));
        buttonAcercaDe.setMinimumSize(new java.awt.Dimension(25, 25));
        buttonAcercaDe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonAcercaDeActionPerformed(evt);
            }
        });
        jToolBar2.add(buttonAcercaDe);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Toolbar 1 and the status label sit on the left, the progress bar and toolbar 2 are
        // right-aligned, and the scroll pane spans the full width below.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(labelStatusText))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(progressBar, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
                .addComponent(jToolBar2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jToolBar2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addGap(14, 14, 14)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(labelStatusText))
                .addGap(26, 26, 26))
        );

        // The content pane centres jPanel1 at its preferred size inside a minimum of 393x445.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 393, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 445, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE)))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Adds a file without the chooser, keeping the same blank-last-row rule as the add button.
     */
    public void addFile(File f) {
        DefaultTableModel tm = (DefaultTableModel) tablaFicheros.getModel();
        // Clear the results of a previous signing
        Object firstProcessing = tablaFicheros.getValueAt(0, 1);
        // A non-null status cell in row 0 means a signing has already run, so the table is cut
        // back to one blank row before the new file goes in.
        if (firstProcessing != null) {
            tm.setRowCount(0);
            tm.setRowCount(1);
        }

        // Add the new row
        int row = (tablaFicheros.getRowCount() - 1);
        dataIn.add(f);
        tm.addRow(new Object[]{null, null});

        // The name is written after addRow, so the table ends with a blank row once more.
        tablaFicheros.setValueAt(f.getName(), row, 0);
    }

    /**
     * Opens a chooser that accepts files and directories with a PDF filter, then adds the choice
     * exactly as addFile does.
     */
    private void buttonAddFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonAddFileActionPerformed
        if (init) {
            JFileChooser fc = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(language.getText("Main.FileChooser.PDF"), "pdf");

            fc.setDialogTitle(language.getText("Main.FileChooser.WindowTitle"));
            // Directories can be selected too, so the stored File may be a folder.
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fc.setFileFilter(filter);
            int returnVal = fc.showOpenDialog(buttonAddFile);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    // Clear the results of a previous signing
                    DefaultTableModel tm = (DefaultTableModel) tablaFicheros.getModel();
                    Object firstProcessing = tablaFicheros.getValueAt(0, 1);
                    if (firstProcessing != null) {
                        tm.setRowCount(0);
                        tm.setRowCount(1);
                    }

                    // Add the new row
                    int row = (tablaFicheros.getRowCount() - 1);
                    File f = fc.getSelectedFile();
                    dataIn.add(f);
                    tm.addRow(new Object[]{null, null});

                    tablaFicheros.setValueAt(f.getName(), row, 0);
                } catch (Exception e) {
                    showErrorDialog("Main.FileChooser.ErrorDialog",
                            "Main.FileChooser.ErrorDialog.Title", "ERROR");
                }
            }
        }
    }//GEN-LAST:event_buttonAddFileActionPerformed

    /**
     * Locks all six buttons and sets the wait cursor before starting the task; finishSign must be
     * called afterwards to undo both.
     */
    private void buttonFirmarDocumentosActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonFirmarDocumentosActionPerformed
        if (init) {
            buttonAddFile.setEnabled(false);
            buttonFirmarDocumentos.setEnabled(false);
            buttonConfigurarAsunto.setEnabled(false);
            buttonAyuda.setEnabled(false);
            buttonAcercaDe.setEnabled(false);
            buttonDeleteFiles.setEnabled(false);
            getApplication().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ProSignGUI.FirmarDocumentos firmar = psGUI.getFirmaDocumentos();
            // This frame listens to the task so that its "progress" changes reach propertyChange
            // and the progress bar.
            firmar.addPropertyChangeListener(this);
            firmar.execute();
        }
    }//GEN-LAST:event_buttonFirmarDocumentosActionPerformed

    private void buttonConfigurarAsuntoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonConfigurarAsuntoActionPerformed
        if (init) {
            showConfigurationBox();
        }
    }//GEN-LAST:event_buttonConfigurarAsuntoActionPerformed

    private void buttonAyudaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonAyudaActionPerformed
        if (init) {
            showHelpBox();
        }
    }//GEN-LAST:event_buttonAyudaActionPerformed

    private void buttonAcercaDeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonAcercaDeActionPerformed
        if (init) {
            showAboutBox();
        }
    }//GEN-LAST:event_buttonAcercaDeActionPerformed

    /**
     * Empties both file sources, then removes rows from the top until one remains, which is the
     * blank row the add logic expects.
     */
    private void buttonDeleteFilesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonDeleteFilesActionPerformed
        if (init) {
            deleteTable();
            while (tablaFicheros.getRowCount() > 1) {
                ((DefaultTableModel) tablaFicheros.getModel()).removeRow(0);
            }
            // The label gets the translation of the empty key, and status_msg is reset to match so
            // applyLanguage shows the same text.
            labelStatusText.setText(language.getText(""));
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
            status_msg = "";
        }
    }//GEN-LAST:event_buttonDeleteFilesActionPerformed

    /**
     * Saves the message key before translating it, so a later applyLanguage shows the same status
     * in the loaded language.
     */
    public void ProgressBarIndeterminate(boolean status, String msg) {
        status_msg = msg;
        labelStatusText.setText(language.getText(msg));
        progressBar.setIndeterminate(status);
    }

    /**
     * Dropped files from the transfer handler come first, followed by the files added through the
     * chooser, in the order they were added.
     */
    public ArrayList getTableData() {
        GuiUtilsTableTransferHandler inputFiles = (GuiUtilsTableTransferHandler) tablaFicheros.getTransferHandler();
        ArrayList data = new ArrayList(inputFiles.exportData());

        if (!dataIn.isEmpty()) {
            Iterator i = dataIn.iterator();
            while (i.hasNext()) {
                data.add(i.next());
            }
        }
        return data;
    }

    /**
     * Clears the chooser list and the handler's dropped list; the table rows are left as they are.
     */
    public void deleteTable() {
        dataIn.clear();
        GuiUtilsTableTransferHandler inputFiles = (GuiUtilsTableTransferHandler) tablaFicheros.getTransferHandler();
        inputFiles.deleteTable();
    }

    /**
     * Maps Ok to 0, Warning to 1 and Error to 2; the default branch returns 3 for any other value.
     */
    private int encodeIconType(IconType type) {
        switch (type) {
            case OkICON:
                return 0;
            case WarningICON:
                return 1;
            case ErrorICON:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * With text the cell gets a "code:text" string, e.g. ErrorICON with "X" becomes "2:X"; without
     * text it stores the bare integer code.
     */
    public void addIcon(IconType type, int row, String s) {
        if (s != null) {
            String text = String.valueOf(encodeIconType(type)) + ":" + s;
            tablaFicheros.setValueAt(text, row, 1);
        } else {
            tablaFicheros.setValueAt(encodeIconType(type), row, 1);
        }
    }

    /**
     * Writes a status for the first numFile rows, taking the i-th result for row i, so the results
     * must come in the same order as the rows.
     */
    public void resultSign(int numFile, Iterator<Exception> resultsIte) {
        //resultados de firma
        for (int i = 0; i < numFile; i++) {
            // Rows beyond the end of the results get the warning icon instead of a result.
            if (resultsIte.hasNext()) {
                Exception tmp = resultsIte.next();
                // A NoException result marks success; each known failure type maps to its own
                // message key.
                if (tmp instanceof SignExceptions.NoException) {
                    addIcon(IconType.OkICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.OkIcon"));
                } else if (tmp instanceof SignExceptions.NotEnoughPermissionsException) {
                    addIcon(IconType.ErrorICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.ErrorPermissions"));
                } else if (tmp instanceof SignExceptions.FileException) {
                    addIcon(IconType.ErrorICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.ErrorAccessFile"));
                } else if (tmp instanceof SignExceptions.CryptographicException) {
                    addIcon(IconType.ErrorICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.ErrorCrypto"));
                } else if (tmp instanceof SignExceptions.DocumentAlreadySigned) {
                    addIcon(IconType.ErrorICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.ErrorAlreadySigned"));
                } else if (tmp instanceof PKCS11Exception) {
                    addIcon(IconType.ErrorICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.ErrorCrypto"));
                }
            } else {
                addIcon(IconType.WarningICON, i, language.getText("Main.MainWindow.FileList.StatusIcons.WarningIcon"));
            }
        }
    }

    /**
     * Undoes the locking done by the sign button: it re-enables the six buttons and null restores
     * the default cursor.
     */
    public void finishSign() {
        buttonAddFile.setEnabled(true);
        buttonFirmarDocumentos.setEnabled(true);
        buttonConfigurarAsunto.setEnabled(true);
        buttonAyuda.setEnabled(true);
        buttonAcercaDe.setEnabled(true);
        buttonDeleteFiles.setEnabled(true);
        getApplication().setCursor(null);
    }

    /**
     * Translates the message and title keys and shows a dialog whose icon follows errorType:
     * "ERROR", "WARNING", or information for any other value.
     */
    public void showErrorDialog(String message, String title, String errorType) {

        // The instanceof test fails only when language is null, i.e. before loadObjects, and then
        // a fixed English text is shown instead of a key lookup.
        if (language instanceof ConfigLanguage) {
            message = language.getText(message);
            title = language.getText(title);
        } else {
            message = "Unable to load the configuration language.";
            title = "ERROR";
        }

        int type = JOptionPane.INFORMATION_MESSAGE;
        if (errorType.equals("ERROR")) {
            type = JOptionPane.ERROR_MESSAGE;
        } else if (errorType.equals("WARNING")) {
            type = JOptionPane.WARNING_MESSAGE;
        }
        JOptionPane.showMessageDialog(getApplication(), message, title, type);
    }

    /**
     * Makes the bar draw its percentage text.
     */
    public void initializeBarStatus() {
        progressBar.setStringPainted(true);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only "progress" events are handled; the new value is expected to be an Integer from 0 to
        // 100 and is passed straight to the bar.
        if (evt.getPropertyName().equals("progress")) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
        }
    }

    /**
     * Reapplies every visible text from the current language, including the stored status key, so
     * it must run after the language is loaded.
     */
    private void applyLanguage() {
        // Set the name of the window
        setTitle(language.getText("Main.MainWindow.Title"));
        // Set text for buttons
        buttonAcercaDe.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.About"));
        buttonAyuda.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.Help"));
        buttonConfigurarAsunto.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.Configure"));
        buttonDeleteFiles.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.Delete"));
        buttonFirmarDocumentos.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.Sign"));
        buttonAddFile.setToolTipText(language.getText("Main.MainWindow.ButtonsTooltip.Add"));
        // Set text for labels
        labelStatusText.setText(language.getText(status_msg));
    }

    

    
}
