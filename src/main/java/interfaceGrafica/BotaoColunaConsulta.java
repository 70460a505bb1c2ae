/*
 * Acts as both renderer and editor of one column, with separate buttons for each role. Clicking
 * the editor button stops editing, reads the key from model column 1 of the edited row, and starts
 * a background thread that runs the portal lookup with the isCTe flag given at construction.
 */
package interfaceGrafica;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import bussiness.WebDriverNFe;

// Botão na coluna da tabela: abre a chave da linha (coluna 1) no portal da SEFAZ
public class BotaoColunaConsulta extends AbstractCellEditor implements TableCellRenderer, TableCellEditor,
		ActionListener {

	private static final long serialVersionUID = 1L;

	private JTable table;
	private boolean isCTe;
	private JButton botaoRenderer = new JButton("...");
	private JButton botaoEditor = new JButton("...");

	public BotaoColunaConsulta(JTable table, int column, boolean isCTe) {
		this.table = table;
		this.isCTe = isCTe;
		botaoRenderer.setToolTipText("Consultar no portal da SEFAZ");
		botaoEditor.setFocusPainted(false);
		botaoEditor.addActionListener(this);
		table.getColumnModel().getColumn(column).setCellRenderer(this);
		table.getColumnModel().getColumn(column).setCellEditor(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return botaoRenderer;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return botaoEditor;
	}

	public Object getCellEditorValue() {
		return "";
	}

	public void actionPerformed(ActionEvent e) {
		// The editing row is a view index; converting it keeps the right key when the table is
		// sorted or filtered. It is read before fireEditingStopped, which ends editing so
		// getEditingRow would then return -1.
		int linha = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		final String chave = (String) table.getModel().getValueAt(linha, 1);
		// The lookup runs off the event thread so the interface stays responsive while it works.
		new Thread(new Runnable() {
			public void run() {
				new WebDriverNFe(chave);
				WebDriverNFe.consultaNfeWeb(isCTe);
			}
		}).start();
	}

}
