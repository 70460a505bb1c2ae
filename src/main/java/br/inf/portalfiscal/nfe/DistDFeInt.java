/*
 * JAXB-mapped NF-e request for documents of interest: callers fill the environment, author state,
 * CNPJ, either a last-NSU block or a key-query block, and the versao attribute, then marshal it to
 * XML.
 */
package br.inf.portalfiscal.nfe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pedido de distribuição de DF-e de interesse (distDFeInt) da NF-e.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tpAmb", "cUFAutor", "cnpj", "distNSU", "consChNFe" })
@XmlRootElement(name = "distDFeInt")
public class DistDFeInt {

	// propOrder fixes the output order to tpAmb, cUFAutor, CNPJ, distNSU, consChNFe, whatever the
	// field order.
	@XmlElement(required = true)
	protected String tpAmb;
	protected String cUFAutor;
	// Maps the Java field cnpj to the uppercase CNPJ element name.
	@XmlElement(name = "CNPJ")
	protected String cnpj;
	// Null nested fields are left out of the marshalled XML, so setting only distNSU or only
	// consChNFe yields a request with just that block.
	protected DistNSU distNSU;
	protected ConsChNFe consChNFe;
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

	public void setConsChNFe(ConsChNFe value) {
		this.consChNFe = value;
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

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "chNFe" })
	public static class ConsChNFe {

		@XmlElement(required = true)
		protected String chNFe;

		public void setChNFe(String value) {
			this.chNFe = value;
		}
	}

}
