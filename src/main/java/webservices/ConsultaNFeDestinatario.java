/*
 * Pages through the NFe or CTe distribution web service, chosen by the registration, starting from
 * the last NSU stored by the DAO. Each accepted compressed document becomes a
 * RetornoConsultaDestinatario that is saved through the DAO and added to a list. getConsulta sets
 * up SSL with the registration's certificate, picks one SOAP stub, and then loops. Each pass
 * builds the request XML, logs it, calls the service, reads maxNSU, cStat and ultNSU from the
 * reply, and unpacks every docZip through GZip. abortar clears a volatile flag that both loops
 * check, so another thread can stop the paging between requests or between documents.
 */
package webservices;

import LordeRix.LordeRixLocator;
import LordeRix.LordeRixSoap;
import LordeRix.CteDistDFeInteresseCteDadosMsg;
import LordeRix.CteDistDFeInteresseResponseCteDistDFeInteresseResult;

import DAO.DAOConsultaNFe;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeLocator;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeSoap;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseNfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseResponseNfeDistDFeInteresseResult;

import bussiness.BussinessController;
import bussiness.RequestUFCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.TransformerException;

import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ssl.ConfigurarSSL;

public class ConsultaNFeDestinatario {
	
	/**
	 * Decimal NSU string. It is loaded from the DAO at the start of getConsulta, then replaced by
	 * each accepted reply's ultNSU, which becomes the start of the next request.
	 */
	private String ultimoNSU = "0";
	private String localKeystore = "";
	private String local = "";
	private ModelCadastro cadastro;
	/**
	 * Volatile so that a call to abortar from another thread is seen by the running loops.
	 */
	private volatile boolean continuaExecutando = true;
	/**
	 * Never cleared, so a second getConsulta on the same instance returns the earlier entries
	 * followed by the new ones.
	 */
	private List<RetornoConsultaDestinatario> listaRetConsultaDest = new ArrayList<RetornoConsultaDestinatario>();
	private String xmlResposta;
	private NFeDistribuicaoDFeSoap stubNFe;
	private LordeRixSoap stubCTe;

	/**
	 * local is the working directory shared by the keystore, the request log, the DAO and GZip's
	 * temporary files, joined with backslash separators.
	 */
	public ConsultaNFeDestinatario(ModelCadastro cadastro, String local) {
		super();
		this.cadastro = cadastro;
		this.local = local;
		this.localKeystore = local + "\\NFeCacerts";
		this.continuaExecutando = true;
	}

	public void abortar(){
		continuaExecutando = false;
	}

	public List<RetornoConsultaDestinatario> getConsulta() {
		
		// When SSL setup reports failure, no request is sent and the list is returned as it
		// stands.
		if(!new ConfigurarSSL().configurarSSL(cadastro.getCertificado(), localKeystore, cadastro.getSenha())) {
			return listaRetConsultaDest;
		}
		final GZip zip = new GZip(local);
		final BussinessController bussiness = new BussinessController();
		final DAOConsultaNFe bancoDados = new DAOConsultaNFe(local, cadastro);
		List<String> chavesManifestada = new ArrayList<String>();
		
		Document doc = null;
		String xmlEnvio = "";
		int qtdNotas = 0;
		String maxNSU = "0";
		
		try {
			if(cadastro.isCTe()) {
				
				LordeRixLocator locator = new LordeRixLocator();
				stubCTe = locator.getLordeRixSoap();
				
			} else {
				
				NFeDistribuicaoDFeLocator locator = new NFeDistribuicaoDFeLocator();
				stubNFe = locator.getNFeDistribuicaoDFeSoap();
				
			}
			
			// Opened in append mode, so each run adds one line per request in the form
			// date;1;CNPJ;NSU;UF; to the same file.
			BufferedWriter arqLog = new BufferedWriter(new FileWriter(local + "\\logNFeDistribuicaoDFe.txt", true));
			qtdNotas = 50;
			maxNSU = "0";
			
			ultimoNSU = bancoDados.getUltimoNSU();

			// The first pass always runs because maxNSU still holds the literal assigned above.
			// Later passes continue while the NSU reached is numerically below maxNSU. Example:
			// stored NSU 120 and a reply with ultNSU 170 and maxNSU 300 give a next request from
			// 170, and paging stops once ultNSU reaches 300.
			while(continuaExecutando && (Integer.parseInt(ultimoNSU) < Integer.parseInt(maxNSU) || maxNSU == "0")) {
				qtdNotas = 0;
				
				xmlEnvio = bussiness.getXmlEnvioConsultaDestFactory("1", cadastro.getCnpjSemMascara(), ultimoNSU, RequestUFCode.getUFCode(cadastro.getUF()), cadastro.isCTe());
				
				arqLog.write(bussiness.getDateTemporalType() + ";1;" + cadastro.getCnpjSemMascara() + ";" + ultimoNSU + ";" + cadastro.getUF() + ";");
				arqLog.newLine();
				arqLog.flush();
				
				if(cadastro.isCTe()) {
					CteDistDFeInteresseCteDadosMsg msgEnvio = new CteDistDFeInteresseCteDadosMsg(xmlEnvio);
					CteDistDFeInteresseResponseCteDistDFeInteresseResult result = stubCTe.cteDistDFeInteresse(msgEnvio);
					xmlResposta = result.getRetorno();
				} else {
					NfeDistDFeInteresseNfeDadosMsg msgEnvio = new NfeDistDFeInteresseNfeDadosMsg(xmlEnvio);
					NfeDistDFeInteresseResponseNfeDistDFeInteresseResult result = stubNFe.nfeDistDFeInteresse(msgEnvio);
					xmlResposta = result.getRetorno();
				}
				
				// Reply fields are taken by splitting the raw text on tag names, which yields the
				// text between the first opening tag and its closing tag.
				maxNSU = xmlResposta.split("<maxNSU>")[1].split("</maxNSU>")[0];
				String sStat = xmlResposta.split("<cStat>")[1].split("</cStat>")[0];
				
				// Any status other than 138 shows xMotivo in a dialog and ends the paging, keeping
				// the entries already gathered.
				if(!sStat.equals("138")) {
					String sMsg = xmlResposta.split("<xMotivo>")[1].split("</xMotivo>")[0];
					JOptionPane.showMessageDialog(null, sMsg, "Inconsistência", JOptionPane.ERROR_MESSAGE);
					break;
				}
				
				// Read only after the status check, so a rejected reply never moves the starting
				// NSU.
				ultimoNSU = xmlResposta.split("<ultNSU>")[1].split("</ultNSU>")[0];
				
				doc = bussiness.getXmlReturnToDoc(xmlResposta);
				
				// Each docZip element carries one Base64 gzip document, with schema and NSU
				// attributes.
				NodeList loteNfe = XPathAPI.selectNodeList(doc, "//docZip");
				qtdNotas = loteNfe.getLength();
				
				for (int indice = 0; indice < qtdNotas; indice++) {
					
					// Checked for every document, so an abort can leave a batch partly recorded;
					// the outer loop then stops as well.
					if(!continuaExecutando){
						break;
					}
					
					Node xmlCompactado = loteNfe.item(indice);
					NamedNodeMap atributos = xmlCompactado.getAttributes();
					
					String schema = atributos.getNamedItem("schema").getNodeValue();
					
					// Documents with any other schema are skipped without being saved, though
					// ultimoNSU has already moved past them.
					if(schema.equals("resNFe_v1.00.xsd") || 
						schema.equals("procCTe_v3.00.xsd")||
						schema.equals("procEventoCTe_v3.00.xsd") || 
						schema.equals("procNFe_v4.00.xsd")){
						
						Document docResumoNFe = null;
						
						// For procCTe, GZip is told to keep temp.xml so that it can be renamed
						// into the download folder as CFe followed by the key.
						if(schema.equals("procCTe_v3.00.xsd")) {
							//gravar o xml no disco
							docResumoNFe = zip.getConteudoDescompactado(xmlCompactado.getFirstChild().getNodeValue(), false);
							Node nodeChave = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, cadastro.isCTe()?"//chCTe":"//chNFe")).item(0);
							File base = new File(local + "\\temp.xml");
							if(base.exists()){
								if(base.renameTo(new File(cadastro.getDownload() + "\\CFe" + nodeChave.getNodeValue() +".xml"))){
									base.delete();
								}
							}
						}else{
							docResumoNFe = zip.getConteudoDescompactado(xmlCompactado.getFirstChild().getNodeValue(), true);
						}
						
						
						RetornoConsultaDestinatario retConsultaDest = new RetornoConsultaDestinatario();
						
						// The key is the text node under chCTe for CTe or chNFe for NFe. A
						// document without that element raises NullPointerException, which the
						// catch below turns into an error dialog ending the whole query.
						Node nodeChave = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, cadastro.isCTe()?"//chCTe":"//chNFe")).item(0);
						retConsultaDest.setChave(nodeChave.getNodeValue());
						
						Node nodeCNPJ = null;
						// Optional fields are looked up first, and any that are absent stay unset
						// on the entry.
						if(((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//dhEmi"))!=null){
							Node nodedtEmi = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//dhEmi")).item(0);
							retConsultaDest.setDataEmissao(BussinessController.getDateType("yyyy-MM-dd", "dd/MM/yyyy", nodedtEmi.getNodeValue()));
						}
						
						// The first CNPJ in document order wins, and CPF is used only when no CNPJ
						// exists. Each is formatted with its own helper.
						if(((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CNPJ"))!=null){
							nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CNPJ")).item(0);
							retConsultaDest.setCNPJ(BussinessController.getCNPJFormated(nodeCNPJ.getNodeValue()));
						}else if(((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CPF"))!=null){
							nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CPF")).item(0);
							retConsultaDest.setCNPJ(BussinessController.getCPFFormatado(nodeCNPJ.getNodeValue()));
						}
						
						if(((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//xNome"))!=null){
							Node nodeNome = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//xNome")).item(0);
							retConsultaDest.setNome(nodeNome.getNodeValue());
						}
						
						// Value comes from vTPrest for CTe or vNF for NFe and is stored with an
						// "R$ " prefix.
						if(((NodeList) XPathAPI.selectSingleNode(docResumoNFe, cadastro.isCTe()?"//vTPrest":"//vNF"))!=null){
							Node nodeValorNFe = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, cadastro.isCTe()?"//vTPrest":"//vNF")).item(0);
							retConsultaDest.setValor("R$ "+nodeValorNFe.getNodeValue());
						}
						
						
						// New entries start at 0, and atualizaStatus sets 1 for keys found in the
						// given list.
						retConsultaDest.setSituacaoManifesto(0);
						
						// Saved together with the NSU attribute of its docZip element.
						bancoDados.gravaResumoXML(retConsultaDest, atributos.getNamedItem("NSU").getNodeValue());
						
						listaRetConsultaDest.add(retConsultaDest);

					}
				}
			}
			
			atualizaStatus(chavesManifestada);
			
			arqLog.close();
			
		} catch (TransformerException | NullPointerException | SAXException | IOException | ParserConfigurationException | InterruptedException | ServiceException | DOMException | ParseException | JAXBException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
		}
		
		return listaRetConsultaDest;
	}

	/**
	 * Marks entries whose key appears in chavesManifestada. Each matched key is removed so it
	 * marks only one entry. Breaking right after the removal stops iteration over the modified
	 * list before the iterator can fail.
	 */
	private void atualizaStatus(List<String> chavesManifestada) {
		for (RetornoConsultaDestinatario nfe : listaRetConsultaDest) {
			for (String chave : chavesManifestada) {
				if(nfe.getChave().equals(chave)){
					nfe.setSituacaoManifesto(1);
					chavesManifestada.remove(chave);
					break;
				}
			}
		}
		
	}
	
}
