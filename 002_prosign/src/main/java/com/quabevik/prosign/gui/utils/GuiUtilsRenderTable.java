package com.quabevik.prosign.gui.utils;

import com.quabevik.prosign.gui.GuiApp;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Pinta el icono de estado correspondiente en la columna 1 de la tabla
 */
public class GuiUtilsRenderTable implements TableCellRenderer {
	ImageIcon icono;
	URL url = null;

    public GuiUtilsRenderTable() {
        super();
    }

	/**
	 *
	 * @param table JTABLE renderizada
	 * @param value valor de la fila
	 * @param row fila
	 * @param column columna
	 * @return un componente que representará a esa celda
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
    {
		JLabel etiqueta = new JLabel();
		etiqueta.setBackground(Color.white);

		if(column == 1)
		{
			if(value instanceof String)
			{
				String []tokens = ((String)value).split(":");
				String text = "";
				if(tokens.length == 2)
					text = tokens[1];

				int valor = Integer.parseInt(tokens[0]);
				switch (valor)
				{
					case 0:
						url = GuiApp.class.getResource("resources/icono_ok.gif");
						break;
					case 1:
						url = GuiApp.class.getResource("resources/icono_warning.gif");
						break;
					default:
						url = GuiApp.class.getResource("resources/icono_error.gif");
				}

				icono = new ImageIcon(url);
				etiqueta.setIcon(icono);
				etiqueta.setToolTipText(text);
			}
		}
		else
			etiqueta.setText((String)value);
        return etiqueta;
    }
}
