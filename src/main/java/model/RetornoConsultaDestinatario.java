package model;

public class RetornoConsultaDestinatario {

	private String chave;
	private String nome;
	private String CNPJ;
	private String valor;
	private String dataEmissao;
	// 0 pendente, 1 ciência/confirmação, 2 desconhecimento, 3 operação não realizada
	private int situacaoManifesto;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(String cNPJ) {
		CNPJ = cNPJ;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public String getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public int getSituacaoManifesto() {
		return situacaoManifesto;
	}

	public void setSituacaoManifesto(int situacaoManifesto) {
		this.situacaoManifesto = situacaoManifesto;
	}

	// Linha do relatório, no layout do cabeçalho gerado em Principal.geraRelatorio
	@Override
	public String toString() {
		return String.format("\n%-45.45s %-20.20s %-50.50s %-15.15s %-15.15s", chave, CNPJ, nome, valor, dataEmissao);
	}

	// Linha do arquivo de lote lido pelo MTEFAuto.exe -gravarLote (mesmo layout do Consulta.txt)
	public String toStringExport() {
		return chave + ";" + nome + ";" + CNPJ + ";" + valor.replace("R$ ", "") + ";" + dataEmissao + ";"
				+ situacaoManifesto + ";\r\n";
	}

}
