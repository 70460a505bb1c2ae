/*
 * Helpers for downloading NFe/CTe documents and sending manifestation events. It builds
 * distribution-query XML, delegating CTe to BussinessCTe, and builds the four manifestation event
 * documents. It calls the distribution and event-reception SOAP services, parses and queries XML
 * replies, and also reads and writes files and formats dates, CNPJ and CPF. The steps chain
 * together: a request string from a builder goes to getDownloadNfe or buildManifestacaoNFe, and a
 * reply can be parsed by getXmlReturnToDoc and queried with getNodeValueFromDocument. Service and
 * I/O failures are mostly printed and turned into null or empty results rather than thrown.
 */
package bussiness;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeLocator;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeSoap;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseNfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseResponseNfeDistDFeInteresseResult;
import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JTable;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import util.XmlUtil;

public class BussinessController {
	/**
	 * Fifteen zeros used to left-pad NSU values to a fixed width of 15 digits.
	 */
	final String ZEROS = "000000000000000";

	/**
	 * Parses an XML string into a DOM Document with DOCTYPE declarations refused. Parser creation
	 * and parse errors are printed and rethrown. If setting the DOCTYPE feature fails, the error
	 * is only printed and parsing goes on without it.
	 */
	public Document getXmlReturnToDoc(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw e;
		}
		Document doc = null;
		try {
			doc = builder.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			throw e;
		}
		return doc;
	}

	/**
	 * For CTe this delegates to BussinessCTe. Otherwise it fills the NFe DistDFeInt with version
	 * 1.00 and the padded last NSU, then marshals it through XmlUtil.
	 */
	public String getXmlEnvioConsultaDestFactory(String tpAmbiente, String CNPJ, String ultNSU, String ufAutor, boolean isCTe)
			throws JAXBException {
		String xml = "";
		if (isCTe) {
			xml = BussinessCTe.getXmlEnvioConsultaDestFactory(tpAmbiente, CNPJ, ultNSU, ufAutor);
		} else {
			br.inf.portalfiscal.nfe.DistDFeInt distDFeInt = new br.inf.portalfiscal.nfe.DistDFeInt();

			distDFeInt.setVersao("1.00");
			distDFeInt.setCNPJ(CNPJ);
			distDFeInt.setCUFAutor(ufAutor);
			distDFeInt.setTpAmb(tpAmbiente);

			br.inf.portalfiscal.nfe.DistDFeInt.DistNSU nsu = new br.inf.portalfiscal.nfe.DistDFeInt.DistNSU();

			// Same padding as the CTe path: "45" becomes "000000000000045". An NSU longer than 15
			// characters makes substring throw StringIndexOutOfBoundsException.
			nsu.setUltNSU(ZEROS.substring(ultNSU.length()) + ultNSU);

			distDFeInt.setDistNSU(nsu);

			xml = XmlUtil.objectToXml(distDFeInt);
		}

		return xml;

	}

	/**
	 * Builds a query for one document by its access key, using version 1.01. Only NFe is handled:
	 * with isCTe true nothing is built and the empty string is returned, so callers must check for
	 * it.
	 */
	public String getXmlEnvioDownloadPorChave(String tpAmbiente, String CNPJ, String chaveNFe, String ufAutor, boolean isCTe)
			throws JAXBException {
		String xml = "";
		if (!isCTe) {// Não é pesquisado como CTe
			br.inf.portalfiscal.nfe.DistDFeInt distDFeInt = new br.inf.portalfiscal.nfe.DistDFeInt();

			distDFeInt.setVersao("1.01");
			distDFeInt.setTpAmb(tpAmbiente);
			distDFeInt.setCUFAutor(ufAutor);
			distDFeInt.setCNPJ(CNPJ);

			br.inf.portalfiscal.nfe.DistDFeInt.ConsChNFe chNFe = new br.inf.portalfiscal.nfe.DistDFeInt.ConsChNFe();

			chNFe.setChNFe(chaveNFe);

			distDFeInt.setConsChNFe(chNFe);

			xml = XmlUtil.objectToXml(distDFeInt);
		}
		return xml;

	}

	/**
	 * Runs an XPath over the document and returns the value of item 0 of the selected node, cast
	 * to a NodeList. Only TransformerException is caught, and then the empty string is returned.
	 * An XPath with no match yields null, and the item call on it throws NullPointerException.
	 */
	public String getNodeValueFromDocument(Document doc, String node) {
		String value = "";
		try {
			Node tagValue = ((NodeList) XPathAPI.selectSingleNode(doc, node)).item(0);
			value = tagValue.getNodeValue();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Sends the prepared distribution request through the locator's SOAP port and returns the
	 * service's retorno text. Any caught failure leaves result null, so null is returned.
	 */
	public String getDownloadNfe(String xmlEnvioDownload, String uf) {
		NFeDistribuicaoDFeSoap stub = null;
		NfeDistDFeInteresseResponseNfeDistDFeInteresseResult result = null;
		NFeDistribuicaoDFeLocator locator = new NFeDistribuicaoDFeLocator();
		try {
			stub = locator.getNFeDistribuicaoDFeSoap();
			NfeDistDFeInteresseNfeDadosMsg msgEnvio = new NfeDistDFeInteresseNfeDadosMsg(xmlEnvioDownload);
			result = stub.nfeDistDFeInteresse(msgEnvio);
		} catch (SAXException | IOException | ParserConfigurationException | ServiceException e) {
			e.printStackTrace();
		}
		return result == null ? null : result.getRetorno();
	}

	/**
	 * Returns the current local time with seconds and zone offset; the XXX pattern renders the
	 * offset as, for example, -03:00, or Z for UTC.
	 */
	public String getDateTemporalType() {
		SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		GregorianCalendar calendar = new GregorianCalendar();

		Date data = calendar.getTime();

		String formata = formatador.format(data);
		return formata;
	}

	/**
	 * Parses dataTexto with oldFormat and writes it with newFormat, for example from "dd/MM/yyyy"
	 * to "yyyy-MM-dd". Text that oldFormat cannot parse throws ParseException.
	 */
	public static String getDateType(String oldFormat, String newFormat, String dataTexto) throws ParseException {
		DateFormat formatador = new SimpleDateFormat(oldFormat);

		Date formatoData = formatador.parse(dataTexto);

		DateFormat formatador1 = new SimpleDateFormat(newFormat);

		String novoFormato = formatador1.format(formatoData);

		return novoFormato;
	}

	/**
	 * Works like getDateType, then appends "T" and the given time text unchanged, so the time part
	 * is not validated.
	 */
	public String getDateTemporalType(String oldFormat, String newFormat, String dataTexto, String hora)
			throws ParseException {
		DateFormat formatador = new SimpleDateFormat(oldFormat);

		Date formatoData = formatador.parse(dataTexto);

		DateFormat formatador1 = new SimpleDateFormat(newFormat);

		String novoFormato = formatador1.format(formatoData);
		novoFormato += "T" + hora;
		return novoFormato;
	}

	/**
	 * Builds the unsigned envEvento for event 210200 by string concatenation. Only the
	 * justification in the 210240 builder is escaped, so every other argument must already be
	 * XML-safe.
	 */
	public String getXmlManifestacaoConfirmacaoDaOperacao(String idLote, String chave, String cOrgao, String tpAmbiente,
			String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		// The Id is "ID", the event type, the access key and "01", the last part matching the
		// nSeqEvento of 1 written below. For a 44-digit key this gives 2 + 6 + 44 + 2 = 54
		// characters.
		xml.append("<infEvento Id=\"ID210200").append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>210200</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Confirmacao da Operacao</descEvento>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	/**
	 * Same layout as the confirmation builder, with event type 210210 in both the Id and tpEvento
	 * and its own description.
	 */
	public String getXmlManifestacaoCienciaDaOperacao(String idLote, String chave, String cOrgao, String tpAmbiente,
			String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		xml.append("<infEvento Id=\"ID210210").append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>210210</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Ciencia da Operacao</descEvento>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	/**
	 * Same layout, with event type 210220 in both the Id and tpEvento.
	 */
	public String getXmlManifestacaoDesconhecimentoDaOperacao(String idLote, String chave, String cOrgao,
			String tpAmbiente, String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		xml.append("<infEvento Id=\"ID210220").append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>210220</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Desconhecimento da Operacao</descEvento>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	/**
	 * Same layout with event type 210240, plus the justification text in xJust.
	 */
	public String getXmlManifestacaoOperacaoNaoRealizada(String idLote, String chave, String cOrgao, String tpAmbiente,
			String cnpj, String dhEvento, String justificativa) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		xml.append("<infEvento Id=\"ID210240").append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>210240</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Operacao nao Realizada</descEvento>");
		// The ampersand is escaped first; if it were escaped later, the &lt; and &gt; just added
		// would become &amp;lt; and &amp;gt;.
		xml.append("<xJust>").append(justificativa.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</xJust>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	/**
	 * Writes the text to the path in the platform default charset, replacing any existing file.
	 * Errors are printed, not thrown.
	 */
	public void CreateNFeXmlArchive(String archiveContent, String archiveCreateLocale) { // Create New Archive
		try {
			FileOutputStream file = new FileOutputStream(new File(archiveCreateLocale));
			file.write(archiveContent.getBytes());
			file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in the platform default charset. readLine drops line terminators, so
	 * the lines are joined with nothing between them.
	 */
	public static String readArchive(String fileXML) throws IOException { // Read Archive
		String linha = "";
		StringBuilder xml = new StringBuilder();

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML)));
		while ((linha = in.readLine()) != null) {
			xml.append(linha);
		}
		in.close();
		return xml.toString();
	}

	/**
	 * Sends an already signed envEvento to the national event-reception endpoint, with a header
	 * carrying cUF and data version 1.00. The string is parsed into an Axiom element and placed in
	 * the message body. On a parse or remote failure the empty result created at the start is
	 * kept, so the method returns null when there is no response element.
	 */
	public String buildManifestacaoNFe(String xmlManifestoAssinado, String uf) {
		String http = "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";

		RecepcaoEventoStub.NfeRecepcaoEventoResult resultManifesto = new RecepcaoEventoStub.NfeRecepcaoEventoResult();
		RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();

		RecepcaoEventoStub.NfeCabecMsg nfeCabecalho = new RecepcaoEventoStub.NfeCabecMsg();
		nfeCabecalho.setCUF(uf);
		nfeCabecalho.setVersaoDados("1.00");

		RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
		nfeCabecMsgE.setNfeCabecMsg(nfeCabecalho);

		try {
			OMElement omeManifestacao;

			omeManifestacao = AXIOMUtil.stringToOM(xmlManifestoAssinado);

			dadosMsg.setExtraElement(omeManifestacao);

			RecepcaoEventoStub stub = new RecepcaoEventoStub(http);
			resultManifesto = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);

		} catch (XMLStreamException | RemoteException e) {
			e.printStackTrace();
		}

		return resultManifesto.getExtraElement() == null ? null : resultManifesto.getExtraElement().toString();
	}

	/**
	 * Computes the modulo 11 check digit of an access key whose last character is a placeholder
	 * and is dropped. Each remaining digit is multiplied by the weight at its position, cycling
	 * 4,3,2,9…2. The sum's remainder r gives 11 − r, and results 10 or 11 become "0": r = 5 gives
	 * "6", r = 0 gives "0". The weight table has 43 entries, so the key may be at most 44
	 * characters.
	 */
	public String getDigitoVerificador(String chave) {
		int tamanho = chave.length();
		chave = chave.substring(0, chave.length() - 1);
		tamanho--;
		int[] pesoModular = new int[] { 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2,
				9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int valorUnico = 0;
		int restoDivisao = 0;
		int digito = 0;
		String cDV = "";

		for (int i = tamanho - 1; i >= 0; i--) {
			valorUnico += Character.getNumericValue(chave.charAt(i)) * pesoModular[i];
		}

		restoDivisao = valorUnico % 11;

		digito = 11 - restoDivisao;

		cDV = String.valueOf(digito);

		if (cDV.equals("10") || cDV.equals("11")) {
			cDV = "0";
		}

		return cDV;

	}

	/**
	 * Masks a 14-digit CNPJ as NN.NNN.NNN/NNNN-NN, so "12345678000199" becomes
	 * "12.345.678/0001-99". Input shorter than 12 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getCNPJFormated(String cnpj) {
		String cnpjMask = cnpj.substring(0, 2).concat(".");
		cnpjMask = cnpjMask.concat(cnpj.substring(2, 5).concat(".")).concat(cnpj.substring(5, 8).concat("/"))
				.concat(cnpj.substring(8, 12).concat("-")).concat(cnpj.substring(12));

		return cnpjMask;
	}

	/**
	 * Masks an 11-digit CPF, so "12345678901" becomes "123.456.789-01". Input shorter than 9
	 * characters makes substring throw.
	 */
	public static String getCPFFormatado(String cpf) {
		String cpfFormatado = cpf;
		String mascaraCpf = cpfFormatado.substring(0, 3).concat(".");
		cpfFormatado = mascaraCpf.concat(cpfFormatado.substring(3, 6).concat(".")
				.concat(cpfFormatado.substring(6, 9).concat("-")).concat(cpfFormatado.substring(9)));

		return cpfFormatado;
	}

	/**
	 * Scans the table's first column in order, comparing each cell with equals, and returns true
	 * at the first match.
	 */
	public static boolean verificaChaveDuplicada(JTable table, String chave) {
		for (int i = 0; i < table.getRowCount(); i++) {
			if (table.getValueAt(i, 0).equals(chave)) {
				return true;
			}
		}
		return false;
	}

}
