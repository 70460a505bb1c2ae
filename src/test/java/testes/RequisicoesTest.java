/*
 * Checks the request XML built for SEFAZ, the access-key check digit, the state codes, the 90-day
 * limit, failures with no SEFAZ reachable and gzip decoding, with no window and no server running.
 */
package testes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import bussiness.BussinessController;
import bussiness.RequestUFCode;
import interfaceGrafica.ArquivosBaixados;
import interfaceGrafica.Rotinas;
import model.ModelCadastro;
import model.ParametrosDownload;
import webservices.GZip;
import webservices.ManifestoDownloadNFe;

class RequisicoesTest {

	/**
	 * JUnit creates a new instance for each test method by default, so each test gets a new
	 * controller.
	 */
	BussinessController bussiness = new BussinessController();

	@Test
	void pedidoDeDistribuicaoPorNSU() throws Exception {
		// The last NSU "123" is zero-padded to 15 digits inside distNSU, in the NF-e namespace.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><distDFeInt versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
				+ "<tpAmb>1</tpAmb><cUFAutor>35</cUFAutor><CNPJ>11222333000181</CNPJ><distNSU><ultNSU>000000000000123</ultNSU></distNSU></distDFeInt>",
				bussiness.getXmlEnvioConsultaDestFactory("1", "11222333000181", "123", "35", false));
		// The CT-e flag switches the namespace to cte, and "0" becomes 15 zeros.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><distDFeInt versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">"
				+ "<tpAmb>1</tpAmb><cUFAutor>35</cUFAutor><CNPJ>11222333000181</CNPJ><distNSU><ultNSU>000000000000000</ultNSU></distNSU></distDFeInt>",
				bussiness.getXmlEnvioConsultaDestFactory("1", "11222333000181", "0", "35", true));
	}

	@Test
	void pedidoDeDownloadPorChave() throws Exception {
		String chave = "35261212345678000195550010000012341102030401";
		// The download by key uses version 1.01 with consChNFe.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><distDFeInt versao=\"1.01\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
				+ "<tpAmb>1</tpAmb><cUFAutor>35</cUFAutor><CNPJ>11222333000181</CNPJ><consChNFe><chNFe>" + chave + "</chNFe></consChNFe></distDFeInt>",
				bussiness.getXmlEnvioDownloadPorChave("1", "11222333000181", chave, "35", false));
		// For CT-e no download-by-key request is built: the result is an empty string.
		assertEquals("", bussiness.getXmlEnvioDownloadPorChave("1", "11222333000181", chave, "35", true));
	}

	@Test
	void semSefazOuComRespostaTruncadaAFalhaChegaAoChamador() throws Exception {
		// nesta classe nada atende nos endereços da SEFAZ (stubs/hosts)
		Path pasta = Apoio.prepara(false);
		ModelCadastro cadastro = Apoio.cadastro(pasta, false);

		// The download reports failure through its return value instead of throwing.
		assertFalse(new ManifestoDownloadNFe(cadastro, Apoio.local(pasta)).fireDownloadNFe(Arrays.asList(
				new ParametrosDownload(SefazTest.nota(SefazTest.ALFA), "Ciência da Operação")),
				new ArquivosBaixados(cadastro.getDownload())));
		// Sending a manifestation with no server gives null.
		assertNull(bussiness.buildManifestacaoNFe("<envEvento/>", "35"));
		// A reply cut off before its closing tag must raise the parser error to the caller.
		assertThrows(SAXException.class, () -> bussiness.getXmlReturnToDoc("<retDistDFeInt><cStat>138</cStat>"));
	}

	@Test
	void digitoVerificadorDaChave() {
		assertEquals("1", bussiness.getDigitoVerificador("35261212345678000195550010000012341102030401"));
		assertEquals("3", bussiness.getDigitoVerificador("35261298765432000198550020000056781506070803"));
		// resto 1: 11 - 1 = 10 vira 0
		assertEquals("0", bussiness.getDigitoVerificador("35261212345678000195550010000012341100000050"));
	}

	@Test
	void codigoIBGEDaUF() {
		assertEquals("35", RequestUFCode.getUFCode("SP"));
		assertEquals("11", RequestUFCode.getUFCode("RO"));
		// Each state abbreviation maps to its two-digit code.
		assertEquals("43", RequestUFCode.getUFCode("RS"));
		assertEquals("53", RequestUFCode.getUFCode("DF"));
		// An unknown abbreviation gives null.
		assertNull(RequestUFCode.getUFCode("XX"));
	}

	@Test
	void prazoDe90DiasParaDownload() throws Exception {
		// Today and exactly 90 days back are inside the limit; only 91 days back is out.
		assertFalse(Rotinas.estaForaPrazo(diasAtras(0), 90));
		assertFalse(Rotinas.estaForaPrazo(diasAtras(90), 90));
		assertTrue(Rotinas.estaForaPrazo(diasAtras(91), 90));
	}

	/**
	 * Counts back from the current moment but formats only the date, matching the dd/MM/yyyy text
	 * the program parses.
	 */
	static String diasAtras(int dias) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -dias);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	@Test
	void gzipBase64ViraDocumento(@TempDir Path pasta) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
			gz.write("<resNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><chNFe>3526</chNFe><xNome>AÇO</xNome></resNFe>"
					.getBytes(StandardCharsets.UTF_8));
		}
		// base64 em linhas, como no docZip
		String docZip = Base64.getMimeEncoder().encodeToString(b.toByteArray());
		String local = pasta + "/ERP\\Dados";

		// The flag passed as true decodes into a Document; the non-ASCII name checks that the
		// bytes are read as UTF-8.
		Document doc = new GZip(local).getConteudoDescompactado(docZip, true);

		assertEquals("AÇO", doc.getElementsByTagName("xNome").item(0).getTextContent());
		// Any temp.xml written in the data folder while decoding must be gone afterwards.
		assertFalse(Files.exists(pasta.resolve("ERP\\Dados\\temp.xml")));
	}

}
