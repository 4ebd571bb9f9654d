package com.quabevik.prosign.gui.utils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

/**
 * Handler que trata el Drag and Drop de ficheros sobre la correspondiente tabla
 */


public class GuiUtilsTableTransferHandler extends TransferHandler {
    
    ArrayList inputFiles = new ArrayList();


    public boolean canImport(TransferHandler.TransferSupport info) {//solo se aceptan operaciones de drop

        if (!info.isDrop() || !info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }

        return true;
    }


    public boolean importData(TransferHandler.TransferSupport info) {//leemos los datos del transferable
        if (!canImport(info)) {
            return false;
        }
        JTable table = (JTable) info.getComponent();
        DefaultTableModel tm = (DefaultTableModel) table.getModel();
         Object firstProcessing = table.getValueAt(0, 1);
         if (firstProcessing != null) {
            tm.setRowCount(0);
            tm.setRowCount(2);
        }
        int index = table.getRowCount() - 2;
        if (index < 0) {//si la tabla esta vacia es necesaria la comprobacion
            index = 0;
        }

        Transferable t = info.getTransferable();

        List data = null;
        try {
            data = (List) t.getTransferData(DataFlavor.javaFileListFlavor);

        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if (data == null) {
            return false;
        }

        Iterator i = data.iterator();
        while (i.hasNext()) {
            File f = (File) i.next();
            if (!inputFiles.contains(f)) {
                inputFiles.add(f);
                table.setValueAt(f.getName(), index, 0);
                tm.addRow(new Object[]{null, null});
                index++;
            }
          
        }
        return true;
    }

     public ArrayList exportData() {
        return inputFiles;
    }

     public void deleteTable(){
         inputFiles.clear();
     }

     public int getTableSize(){
         return inputFiles.size();
     }


}
