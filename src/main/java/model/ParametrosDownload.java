/*
 * Pairs one RetornoConsultaDestinatario with an opcaoManifestacao string, both fixed at
 * construction and only read afterwards.
 */
package model;

public class ParametrosDownload {

	private RetornoConsultaDestinatario nota;
	private String opcaoManifestacao;

	public ParametrosDownload(RetornoConsultaDestinatario nota, String opcaoManifestacao) {
		this.nota = nota;
		this.opcaoManifestacao = opcaoManifestacao;
	}

	public RetornoConsultaDestinatario getNota() {
		return nota;
	}

	public String getOpcaoManifestacao() {
		return opcaoManifestacao;
	}

}
