/*
 * Reports whether a key was already downloaded, either through the in-memory set filled by
 * addChave or by an NFe- or CFe-prefixed XML file in the directory.
 */
package interfaceGrafica;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

// Chaves cujo XML já está na pasta de download
public class ArquivosBaixados {

	private String diretorio;
	private Set<String> chaves = new HashSet<String>();

	public ArquivosBaixados(String diretorio) {
		this.diretorio = diretorio;
	}

	public void addChave(String chave) {
		chaves.add(chave);
	}

	public boolean verificaChave(String chave) {
		return chaves.contains(chave) || new File(diretorio + "\\NFe" + chave + ".xml").exists()
				|| new File(diretorio + "\\CFe" + chave + ".xml").exists();
	}

}
