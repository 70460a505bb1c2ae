/*
 * Date helpers: the current time in a caller's pattern, and whether a dd/MM/yyyy date falls before
 * local midnight minus a number of days.
 */
package interfaceGrafica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Rotinas {

	public static String getTime(String formato) {
		return new SimpleDateFormat(formato).format(new Date());
	}

	// Verdadeiro quando a data (dd/MM/yyyy) tem mais de "dias" dias
	public static boolean estaForaPrazo(String dataEmissao, int dias) throws ParseException {
		Date emissao = new SimpleDateFormat("dd/MM/yyyy").parse(dataEmissao);
		Calendar limite = Calendar.getInstance();
		limite.set(Calendar.HOUR_OF_DAY, 0);
		limite.set(Calendar.MINUTE, 0);
		limite.set(Calendar.SECOND, 0);
		limite.set(Calendar.MILLISECOND, 0);
		// With dias 90, a date exactly 90 days back equals this cutoff and is not before it; 91
		// days back is.
		limite.add(Calendar.DAY_OF_MONTH, -dias);
		return emissao.before(limite.getTime());
	}

}
