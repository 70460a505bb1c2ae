/*
 * Service-level tests of the SEFAZ jobs, with no main window: signed manifestation events,
 * distribution queries for NF-e and CT-e, aborting a query, downloads with manifestation, and a
 * wrong certificate password. All methods share one prepared folder, its local database and the
 * local SEFAZ server, so what one query stores, such as the last NSU, is seen by the next; results
 * are read from return values, written files, the server log and the collected dialog texts.
 */
package testes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testes.Apoio.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import DAO.DAOConsultaNFe;
import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import interfaceGrafica.ArquivosBaixados;
import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;
import webservices.ConsultaNFeDestinatario;
import webservices.ManifestoDownloadNFe;

/** The SEFAZ jobs, through the classes the window hands them to, against the SEFAZ and MTEFAuto.exe stand-ins. */
class SefazTest {

	/**
	 * BETA's check digit is 3, as RequisicoesTest checks.
	 */
	static final String ALFA = "35261212345678000195550010000012341102030401";
	static final String BETA = "35261298765432000198550020000056781506070803";
	static Path pasta;

	/**
	 * Dialogs are still answered, because these classes report errors and results through message
	 * dialogs.
	 */
	@BeforeAll
	static void inicia() throws Exception {
		pasta = prepara(false);
		iniciaSefaz(pasta, STUBS.resolve("documentos"));
		atendeDialogos();
	}

	@Test
	void eventoAssinadoValidaComSeuCertificado() throws Exception {
		String evento = new BussinessController().getXmlManifestacaoCienciaDaOperacao("1", ALFA, "91", "1",
				"11222333000181", "2026-12-10T10:00:00-03:00");

		// Signs the event with the folder's A1 certificate and its password.
		String assinado = new AssinarXMLsCertfificadoA1().assinaEnv(evento, certificado, senha);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed to find the Signature element by its namespace.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(assinado.getBytes(StandardCharsets.UTF_8)));
		Element inf = (Element) doc.getElementsByTagNameNS("*", "infEvento").item(0);
		// DOM parsing does not mark Id as an ID attribute by itself; without this the reference to
		// "#ID…" could not be resolved during validation.
		inf.setIdAttribute("Id", true);
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// The signature must directly follow infEvento, inside the evento element.
		assertEquals(inf, sig.getPreviousSibling());
		assertEquals("evento", sig.getParentNode().getLocalName());
		XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(sig));
		// Reads the certificate from the first entry of the first KeyInfo item, the one the
		// signature carries.
		X509Certificate cert = (X509Certificate) ((X509Data) assinatura.getKeyInfo().getContent().get(0)).getContent().get(0);
		// The subject must hold the company CNPJ, so the signing certificate belongs to the
		// company in the parameter file.
		assertTrue(cert.getSubjectX500Principal().getName().contains("11222333000181"));
		DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(), sig);
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // RSA-SHA1
		assertTrue(assinatura.validate(contexto));
		// The signed reference points at infEvento's Id, which contains the access key.
		assertEquals("#ID210210" + ALFA + "01", assinatura.getSignedInfo().getReferences().get(0).getURI());

		String naoRealizada = new BussinessController().getXmlManifestacaoOperacaoNaoRealizada("1", ALFA, "91", "1",
				"11222333000181", "2026-12-10T10:00:00-03:00", "Produto avariado & devolvido");
		// The justification's "&" must come out escaped in the signed XML.
		assertTrue(new AssinarXMLsCertfificadoA1().assinaEnv(naoRealizada, certificado, senha)
				.contains("<xJust>Produto avariado &amp; devolvido</xJust>"));
	}


	@Test
	void consultaNFeListaEGravaOsResumosAteOMaxNSU() throws Exception {
		ModelCadastro cadastro = cadastro(pasta, false);
		DAOConsultaNFe bancoDados = new DAOConsultaNFe(local(pasta), cadastro);

		// The server answers with two summaries, after which the query stops at the highest NSU it
		// was given.
		List<RetornoConsultaDestinatario> notas = new ConsultaNFeDestinatario(cadastro, local(pasta)).getConsulta();

		assertEquals(2, notas.size());
		RetornoConsultaDestinatario alfa = notas.get(0);
		assertEquals(Arrays.asList(ALFA, "FORNECEDOR ALFA LTDA", "12.345.678/0001-95", "R$ 1500.00", "01/12/2026", 0),
				Arrays.asList(alfa.getChave(), alfa.getNome(), alfa.getCNPJ(), alfa.getValor(), alfa.getDataEmissao(),
						alfa.getSituacaoManifesto()));
		// The last NSU is stored zero-padded to 15 digits.
		assertEquals("000000000000002", bancoDados.getUltimoNSU());
		// An empty key and null dates list every stored summary.
		assertEquals(2, bancoDados.getListaNFe(cadastro, "", null, null).size());

		// A second query starting from the stored NSU finds nothing and says so in a dialog.
		assertTrue(new ConsultaNFeDestinatario(cadastro, local(pasta)).getConsulta().isEmpty());
		esperaMensagem("Nenhum documento localizado");
	}

	@Test
	void consultaCanceladaNaoPedeOutroLote() throws Exception {
		ConsultaNFeDestinatario consulta = new ConsultaNFeDestinatario(cadastro(pasta, false), local(pasta));
		// Counts the pieces of the log split on "distribution", so any new request would raise the
		// count.
		int pedidos = texto(pasta.resolve("sefaz.log")).split("distribution").length;

		// Aborting before getConsulta must stop the query before its first request.
		consulta.abortar();

		assertTrue(consulta.getConsulta().isEmpty());
		assertEquals(pedidos, texto(pasta.resolve("sefaz.log")).split("distribution").length);
	}

	@Test
	void consultaCTeGuardaOXmlDeCadaCTe() throws Exception {
		// The CT-e flag switches the query to transport documents.
		ModelCadastro cadastro = cadastro(pasta, true);

		List<RetornoConsultaDestinatario> ctes = new ConsultaNFeDestinatario(cadastro, local(pasta)).getConsulta();

		String chave = "35261245678901000175570010000003211112233445";
		assertEquals(1, ctes.size());
		assertEquals(Arrays.asList(chave, "TRANSPORTADORA GAMA LTDA", "R$ 350.00"),
				Arrays.asList(ctes.get(0).getChave(), ctes.get(0).getNome(), ctes.get(0).getValor()));
		// The CT-e XML is saved under XML with the prefix CFe and the key.
		assertTrue(texto(pasta.resolve("XML\\CFe" + chave + ".xml")).contains("<vTPrest>350.00</vTPrest>"));
		// The CT-e NSU shows 3.
		assertEquals("000000000000003", new DAOConsultaNFe(local(pasta), cadastro).getUltimoNSU());
	}

	@Test
	void downloadManifestaEBaixaOXmlOuRegistraARejeicao() throws Exception {
		ModelCadastro cadastro = cadastro(pasta, false);
		ArquivosBaixados baixados = new ArquivosBaixados(cadastro.getDownload());

		// ALFA is manifested with Ciência da Operação, BETA with Desconhecimento de Operação.
		boolean semCriticas = new ManifestoDownloadNFe(cadastro, local(pasta)).fireDownloadNFe(Arrays.asList(
				new ParametrosDownload(nota(ALFA), "Ciência da Operação"),
				new ParametrosDownload(nota(BETA), "Desconhecimento de Operação")), baixados);

		// The return is false because one note failed, even though the other was downloaded.
		assertFalse(semCriticas);
		assertTrue(texto(pasta.resolve("XML\\NFe" + ALFA + ".xml")).contains("<vNF>1500.00</vNF>"));
		// Only keys whose XML was written count as downloaded.
		assertTrue(baixados.verificaChave(ALFA));
		assertFalse(baixados.verificaChave(BETA));
		String rejeicao = texto(pasta.resolve("XML\\logRejeicao.txt"));
		assertTrue(rejeicao.contains(BETA + ": NF-e indisponível para download devido a ausência de Manifestação do Destinatário"));
		// The rejection log is opened with MTEditor.exe, whose command line is checked in the
		// STUBS_LOG file.
		espera(() -> texto(Path.of(System.getenv("STUBS_LOG"))).contains("MTEditor.exe -f \"" + pasta + "/XML\\logRejeicao.txt\""));
	}

	@Test
	void xmlQueNaoPodeSerGravadoNaoContaComoBaixado() throws Exception {
		ModelCadastro c = cadastro(pasta, false);
		// The same company with a download folder that does not exist, so the XML cannot be
		// written.
		ModelCadastro semPasta = new ModelCadastro(c.getEmpresa(), c.getCnpj(), c.getFilial(), c.getUF(), false,
				pasta + "/naoexiste/XML", c.getUsuario(), c.getSecao(), c.getDiretorioRadar());
		semPasta.setCertificado(certificado);
		semPasta.setSenha(senha);
		ArquivosBaixados baixados = new ArquivosBaixados(semPasta.getDownload());

		assertFalse(new ManifestoDownloadNFe(semPasta, local(pasta)).fireDownloadNFe(
				Arrays.asList(new ParametrosDownload(nota(ALFA), "Ciência da Operação")), baixados));
		// A download that could not be written must not be recorded as done.
		assertFalse(baixados.verificaChave(ALFA));
	}

	/**
	 * A note with only its key, which is all the download and manifestation need.
	 */
	static RetornoConsultaDestinatario nota(String chave) {
		RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
		nota.setChave(chave);
		return nota;
	}

	@Test
	void senhaErradaDoCertificadoEhRecusada() throws Exception {
		ModelCadastro cadastro = cadastro(pasta, false);
		// A wrong password must make the certificate load fail.
		cadastro.setSenha("errada");

		// The query returns no notes instead of throwing, and the reason is shown in a dialog.
		assertTrue(new ConsultaNFeDestinatario(cadastro, local(pasta)).getConsulta().isEmpty());
		esperaMensagem("Falha ao carregar o certificado digital");
	}

}
