/*
 * Panel where the user types access keys, validates them into a one-column read-only table, and
 * opens the selected key in the portal. inicializaTela must run before use: it lays out the
 * components, stores the cadastro whose isCTe flag chooses the kind of lookup, and wires both
 * Enter in the text field and the Incluir button to the same validation.
 */
package interfaceGrafica;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import bussiness.BussinessController;
import bussiness.WebDriverNFe;
import model.ModelCadastro;

// Aba "Download Sem Certificado": chaves digitadas, consultadas no portal da SEFAZ
public class TelaDownloadNfe extends JPanel {

	private static final long serialVersionUID = 1L;

	private JTextField tfChave = new JTextField(44);
	/**
	 * Refusing cell edits means every row in the table has passed incluiChave.
	 */
	private DefaultTableModel modelo = new DefaultTableModel(new String[] { "Chave de acesso" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable table = new JTable(modelo);
	private JButton btnIncluir = new JButton("Incluir");
	private JButton btnConsultar = new JButton("Consultar no portal");
	private ModelCadastro cadastro;

	public void inicializaTela(ModelCadastro cadastro) {
		this.cadastro = cadastro;
		setLayout(new BorderLayout());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel topo = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topo.add(new JLabel("Chave de acesso:"));
		topo.add(tfChave);
		topo.add(btnIncluir);

		JPanel rodape = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rodape.add(btnConsultar);

		add(topo, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(rodape, BorderLayout.SOUTH);

		ActionListener incluir = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				incluiChave(tfChave.getText().trim());
			}
		};
		btnIncluir.addActionListener(incluir);
		// Enter in the field triggers the same action as the button.
		tfChave.addActionListener(incluir);

		btnConsultar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				consultaChave();
			}
		});
	}

	private void incluiChave(String chave) {
		// Checks run in order: exactly 44 digits, then the check digit from getDigitoVerificador
		// against the 44th character, then duplicates in the table; the first failure shows a
		// warning and leaves the text in the field.
		if (!chave.matches("\\d{44}")) {
			JOptionPane.showMessageDialog(null, "A chave de acesso deve ter 44 dígitos.", "Inconsistência",
					JOptionPane.WARNING_MESSAGE);
		} else if (!new BussinessController().getDigitoVerificador(chave).equals(chave.substring(43))) {
			JOptionPane.showMessageDialog(null, "Chave de acesso inválida: dígito verificador não confere.",
					"Inconsistência", JOptionPane.WARNING_MESSAGE);
		} else if (BussinessController.verificaChaveDuplicada(table, chave)) {
			JOptionPane.showMessageDialog(null, "Chave de acesso já informada.", "Inconsistência",
					JOptionPane.WARNING_MESSAGE);
		} else {
			modelo.addRow(new Object[] { chave });
			// Selects the new last row so Consultar acts on it right away; the field is then
			// cleared for the next key.
			table.setRowSelectionInterval(modelo.getRowCount() - 1, modelo.getRowCount() - 1);
			tfChave.setText("");
		}
	}

	private void consultaChave() {
		// getSelectedRow returns -1 when nothing is selected, which stops the lookup with a
		// warning.
		int linha = table.getSelectedRow();
		if (linha < 0) {
			JOptionPane.showMessageDialog(null, "Nenhuma chave selecionada", "Inconsistência",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		final String chave = (String) table.getValueAt(linha, 0);
		// The lookup runs on a new thread so the interface does not wait for it; cadastro.isCTe()
		// is read inside that thread.
		new Thread(new Runnable() {
			public void run() {
				new WebDriverNFe(chave);
				WebDriverNFe.consultaNfeWeb(cadastro.isCTe());
			}
		}).start();
	}

}
