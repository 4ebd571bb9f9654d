package com.quabevik.prosign.gui;

import com.quabevik.prosign.config.ConfigLanguage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class GuiKeyListSelector extends JDialog implements ActionListener {

    private JPanel principal;
    private JPanel buttonPanel;
    private String title;
    private ArrayList keys;
    private ArrayList keynames;
    private DefaultListModel listModel;
    private JList keylist;
    private JScrollPane scrollpane;
    private int index =-1;
    ConfigLanguage language;

    public GuiKeyListSelector(ArrayList keys, ArrayList keynames, ConfigLanguage language) {
        principal = new JPanel(new BorderLayout());
        buttonPanel = new JPanel();
        listModel = new DefaultListModel();
        keylist = new JList();
        this.language = language;

        title = language.getText("Main.KeyListSelector.Title");
        this.setTitle(title);

        this.setLayout(new BorderLayout());
        this.setResizable(false);
        this.setSize(400, 200);

        this.keys = keys;
        this.keynames = keynames;
        Iterator keynamesIte = keynames.iterator();

        while (keynamesIte.hasNext()) {
            listModel.addElement(keynamesIte.next());
        }
        keylist.setModel(listModel);

        createTablePanel();
        createButtonPanel();
        createTitlePanel();
        add(principal);
        addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                Dimension size = getSize();
                size.width = 400;
                setSize(size);
                center();
            }
        });
        pack();

    }

    
    private void center() {

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        Dimension frameSize = this.getSize();

        int x = (screenSize.width - frameSize.width) / 2;
        int y = (screenSize.height - frameSize.height) / 2;

        this.setLocation(x, y);
    }

   
    private void createTablePanel() {
        keylist.setSelectedIndex(0);
        scrollpane = new JScrollPane(keylist);
        Border border = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        scrollpane.setBorder(border);
        principal.add(scrollpane, BorderLayout.CENTER);

    }

    private void createButtonPanel() {


        JButton accept = new JButton(language.getText("Main.KeyListSelector.BotonAceptar"));
        accept.addActionListener(this);
        accept.setToolTipText(language.getText("Main.KeyListSelector.BotonAceptar.Tooltip"));
        accept.setActionCommand("accept");

        buttonPanel.add(accept);

        principal.add(buttonPanel, BorderLayout.SOUTH);
    }

    private void createTitlePanel() {
        Font f1 = new Font("Helvetic", Font.BOLD, 15);
        Border border = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        principal.setBorder(BorderFactory.createTitledBorder(border, title,
                TitledBorder.LEFT, TitledBorder.ABOVE_TOP, f1));
    }

   
    public void actionPerformed(ActionEvent e) {


        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("accept")) {
            index=keylist.getSelectedIndex();
            this.dispose();
        } 
    }
    public String getSelectedKey(){
        try{
        return (String)keynames.get(index);
        }catch(Exception e){
              return "";  
        }
    }
}
