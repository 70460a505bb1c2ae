/*
 * Modal dialog collecting an A1 certificate path and its password for the given CNPJ. chamaTela
 * blocks until the dialog closes; afterwards callers read getNaoConsultar, which is false only
 * when Confirmar was pressed, then getCertificado and getSenha.
 */
package interfaceGrafica;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

// Pede o certificado A1 e a senha para autenticar na SEFAZ
public class TelaParametrosDownload extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTextField tfCertificado = new JTextField(30);
	private JPasswordField pfSenha = new JPasswordField(30);
	/**
	 * Starts true, so closing the window or pressing Cancelar tells the caller not to query.
	 */
	private boolean naoConsultar = true;

	public TelaParametrosDownload(String cnpj) {
		setTitle("Certificado digital - CNPJ " + cnpj);
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JButton btnProcurar = new JButton("...");
		btnProcurar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser seletor = new JFileChooser();
				// The chooser lists only .pfx and .p12 files.
				seletor.setFileFilter(new FileNameExtensionFilter("Certificado A1 (*.pfx, *.p12)", "pfx", "p12"));
				if (seletor.showOpenDialog(TelaParametrosDownload.this) == JFileChooser.APPROVE_OPTION) {
					// The absolute path goes into the text field, which the user can still edit.
					tfCertificado.setText(seletor.getSelectedFile().getAbsolutePath());
				}
			}
		});

		JButton btnConfirmar = new JButton("Confirmar");
		btnConfirmar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before dispose so the caller blocked in chamaTela sees it as soon as
				// setVisible returns.
				naoConsultar = false;
				dispose();
			}
		});
		JButton btnCancelar = new JButton("Cancelar");
		btnCancelar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel certificado = new JPanel(new BorderLayout(5, 0));
		certificado.add(tfCertificado, BorderLayout.CENTER);
		certificado.add(btnProcurar, BorderLayout.EAST);

		// Four rows holding one component each: label, certificate row, label, password field.
		JPanel campos = new JPanel(new GridLayout(4, 1, 0, 2));
		campos.setBorder(new EmptyBorder(10, 10, 0, 10));
		campos.add(new JLabel("Certificado A1:"));
		campos.add(certificado);
		campos.add(new JLabel("Senha:"));
		campos.add(pfSenha);

		JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		botoes.add(btnConfirmar);
		botoes.add(btnCancelar);

		getContentPane().add(campos, BorderLayout.CENTER);
		getContentPane().add(botoes, BorderLayout.SOUTH);
		// Pressing Enter anywhere in the dialog triggers Confirmar.
		getRootPane().setDefaultButton(btnConfirmar);
		pack();
		setLocationRelativeTo(null);
	}

	// Mostra a tela e espera a resposta
	public void chamaTela() {
		// Because the dialog is modal, setVisible(true) returns only after the dialog is disposed.
		setVisible(true);
	}

	public boolean getNaoConsultar() {
		return naoConsultar;
	}

	public String getCertificado() {
		return tfCertificado.getText().trim();
	}

	public String getSenha() {
		// Builds a new String from the field's char array on each call.
		return new String(pfSenha.getPassword());
	}

}
