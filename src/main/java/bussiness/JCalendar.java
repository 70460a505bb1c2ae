/*
 * Wraps a text field holding a date typed as dd/MM/yyyy. Each read parses the trimmed text
 * strictly and treats unparsable text as no date; setValue writes a Date back in the same format,
 * or empties the field for null.
 */
package bussiness;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;

// Campo de data no formato dd/MM/yyyy
public class JCalendar extends JPanel {

	private static final long serialVersionUID = 1L;

	private JTextField campo = new JTextField();

	public JCalendar() {
		super(new BorderLayout());
		campo.setToolTipText("dd/mm/aaaa");
		add(campo, BorderLayout.CENTER);
	}

	public JTextField getInstancia() {
		return campo;
	}

	public String getText() {
		return campo.getText().trim();
	}

	// Mantém a data digitada quando válida, senão limpa o campo
	public void setValue() {
		setValue(getData());
	}

	public void setValue(Date data) {
		campo.setText(data == null ? "" : formato().format(data));
	}

	public Date getUltimoDiaMes() {
		Date data = getData();
		if (data == null) {
			return null;
		}
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(data);
		// Moves the day to the month's actual last day, so February gets 28 or 29 by year; the
		// time stays midnight as parsed.
		calendario.set(Calendar.DAY_OF_MONTH, calendario.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendario.getTime();
	}

	public void LimpaCampo() {
		campo.setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Keeps the inner text field's enabled state in step with the panel.
		super.setEnabled(enabled);
		campo.setEnabled(enabled);
	}

	private Date getData() {
		try {
			return formato().parse(getText());
		} catch (ParseException e) {
			// Unparsable text, including an empty field, yields null, which setValue() turns into
			// an empty field.
			return null;
		}
	}

	private SimpleDateFormat formato() {
		// Non-lenient parsing rejects values such as day 32 or month 13 instead of rolling them
		// into the next month or year.
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		formato.setLenient(false);
		return formato;
	}

}
