/*
 * Renders a header cell as a checkbox and, on its first render, attaches one mouse listener to the
 * table header that toggles the box when its column is clicked.
 */
package bussiness;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

// Cabeçalho de coluna com caixa de seleção: o clique marca/desmarca e avisa o ItemListener
public class CabecalhoJTableCheckBox extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private boolean instalado = false;

	public CabecalhoJTableCheckBox(ItemListener itemListener) {
		addItemListener(itemListener);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The instalado flag limits the listener to a single installation, because this method
		// runs on every header repaint.
		if (!instalado && table != null) {
			instalado = true;
			final JTableHeader header = table.getTableHeader();
			header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					int clicada = header.columnAtPoint(e.getPoint());
					// Only columns whose header renderer is this instance react; columnAtPoint
					// returns -1 outside any column, which the first test rejects.
					if (clicada >= 0 && header.getColumnModel().getColumn(clicada).getHeaderRenderer() == CabecalhoJTableCheckBox.this) {
						// doClick toggles the selection and fires the ItemListener; the repaint
						// then shows the new state, since a renderer only draws when asked.
						doClick();
						header.repaint();
					}
				}
			});
		}
		// Uses the look-and-feel header border so the cell matches the other header cells.
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setBorderPainted(true);
		return this;
	}

}
