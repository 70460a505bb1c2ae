/*
 * Holds the registration data of one company. The constructor fixes every field except certificado
 * and senha, which stay null until setCertificado and setSenha are called. Only the CNPJ is
 * transformed on the way out; every other getter returns its field as stored.
 */
package model;

public class ModelCadastro {

	private String empresa;
	private String cnpj;
	private String filial;
	private String uf;
	private boolean cte;
	private String download;
	private int usuario;
	private int secao;
	private String diretorioRadar;
	private String certificado;
	private String senha;

	public ModelCadastro(String empresa, String cnpj, String filial, String uf, boolean cte, String download,
			int usuario, int secao, String diretorioRadar) {
		this.empresa = empresa;
		this.cnpj = cnpj;
		this.filial = filial;
		this.uf = uf;
		this.cte = cte;
		this.download = download;
		this.usuario = usuario;
		this.secao = secao;
		this.diretorioRadar = diretorioRadar;
	}

	public String getEmpresa() {
		return empresa;
	}

	public String getCnpj() {
		return cnpj;
	}

	// CNPJ sem pontos, barra e traço
	public String getCnpjSemMascara() {
		// Removes every non-digit, so "01.234/5-6" gives "0123456"; a null cnpj makes this throw
		// NullPointerException.
		return cnpj.replaceAll("\\D", "");
	}

	public String getFilial() {
		return filial;
	}

	public String getUF() {
		return uf;
	}

	public boolean isCTe() {
		return cte;
	}

	public String getDownload() {
		return download;
	}

	public int getUsuario() {
		return usuario;
	}

	public int getSecao() {
		return secao;
	}

	public String getDiretorioRadar() {
		return diretorioRadar;
	}

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

}
