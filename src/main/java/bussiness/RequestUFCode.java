/*
 * Looks up the two-digit code of a Brazilian state abbreviation in a map filled once by a static
 * block.
 */
package bussiness;

import java.util.HashMap;
import java.util.Map;

public class RequestUFCode {

	// Código IBGE de cada unidade federativa
	private static final Map<String, String> CODIGOS = new HashMap<String, String>();

	static {
		String[] ufs = { "RO", "AC", "AM", "RR", "PA", "AP", "TO", "MA", "PI", "CE", "RN", "PB", "PE", "AL", "SE",
				"BA", "MG", "ES", "RJ", "SP", "PR", "SC", "RS", "MS", "MT", "GO", "DF" };
		String[] codigos = { "11", "12", "13", "14", "15", "16", "17", "21", "22", "23", "24", "25", "26", "27", "28",
				"29", "31", "32", "33", "35", "41", "42", "43", "50", "51", "52", "53" };
		// The arrays pair by index, e.g. "SP" at index 19 maps to "35"; unknown or lowercase
		// abbreviations return null.
		for (int i = 0; i < ufs.length; i++) {
			CODIGOS.put(ufs[i], codigos[i]);
		}
	}

	public static String getUFCode(String uf) {
		return CODIGOS.get(uf);
	}

}
