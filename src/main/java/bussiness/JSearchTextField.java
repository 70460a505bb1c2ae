package bussiness;

import javax.swing.JTextField;

// Campo de pesquisa por chave
public class JSearchTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public JSearchTextField() {
		setToolTipText("Pesquisar por chave");
	}

}
