/*
 * JAXB-mapped CT-e request for documents of interest: callers set the environment, author state,
 * CNPJ, the last-NSU block and the versao attribute, then marshal it. The package-level schema
 * setting puts every element in the CT-e namespace.
 */
package esquemaCTe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pedido de distribuição de DF-e de interesse (distDFeInt) do CT-e.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tpAmb", "cUFAutor", "cnpj", "distNSU" })
@XmlRootElement(name = "distDFeInt")
public class DistDFeInt {

	// propOrder writes tpAmb, cUFAutor, CNPJ and distNSU in that order; fields left null are
	// omitted from the output.
	@XmlElement(required = true)
	protected String tpAmb;
	protected String cUFAutor;
	@XmlElement(name = "CNPJ")
	protected String cnpj;
	protected DistNSU distNSU;
	@XmlAttribute(name = "versao", required = true)
	protected String versao;

	public void setTpAmb(String value) {
		this.tpAmb = value;
	}

	public void setCUFAutor(String value) {
		this.cUFAutor = value;
	}

	public void setCNPJ(String value) {
		this.cnpj = value;
	}

	public void setDistNSU(DistNSU value) {
		this.distNSU = value;
	}

	public void setVersao(String value) {
		this.versao = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "ultNSU" })
	public static class DistNSU {

		@XmlElement(required = true)
		protected String ultNSU;

		public void setUltNSU(String value) {
			this.ultNSU = value;
		}
	}

}
