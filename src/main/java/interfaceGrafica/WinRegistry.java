package interfaceGrafica;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

// Leitura do registro do Windows pelo comando "reg query"
public class WinRegistry {

	/**
	 * Valor REG_SZ do registro, ou null quando a chave ou o valor não existem
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// 0x80000001 = HKEY_CURRENT_USER, 0x80000002 = HKEY_LOCAL_MACHINE
		String raiz = (hkey == 0x80000001) ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE";

		try {
			Process reg = Runtime.getRuntime().exec(new String[] { "reg", "query", raiz + "\\" + key, "/v", valueName });
			BufferedReader saida = new BufferedReader(new InputStreamReader(reg.getInputStream()));
			String valor = null;
			String linha;
			while ((linha = saida.readLine()) != null) {
				String[] campos = linha.trim().split("\\s{2,}|\\t", 3);
				if (campos.length == 3 && campos[0].equalsIgnoreCase(valueName) && campos[1].equals("REG_SZ")) {
					valor = campos[2];
				}
			}
			saida.close();
			reg.waitFor();
			return valor;
		} catch (IOException | InterruptedException e) {
			throw new InvocationTargetException(e, e.getMessage());
		}
	}

}
