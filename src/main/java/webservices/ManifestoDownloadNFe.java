/*
 * For each selected key, sends the chosen manifestation event signed with the registration's
 * certificate, then requests the document by key and writes the payload into the download folder
 * through GZip. Both kinds of request are appended to separate log files in the working directory.
 * Rejections and parse errors gather in an in-memory report that is written to logRejeicao.txt and
 * opened if any occurred. abortar clears a volatile flag that is checked before each key.
 */
package webservices;

import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import bussiness.RequestUFCode;

import interfaceGrafica.ArquivosBaixados;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import model.ModelCadastro;
import model.ParametrosDownload;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ssl.ConfigurarSSL;

public class ManifestoDownloadNFe {

	private String localKeystore;
	private String local; //origem dos arquivos de log e keystore
	/**
	 * Fixed values placed into every request built below. tpAmb also appears in each download log
	 * line.
	 */
	private static final String tpAmb = "1";
	private static final String idLote = "1";
	private static final String orgao = "91";
	private ModelCadastro cadastro;
	private volatile boolean continuaExecutando = true;
	/**
	 * Report header. Entries are appended per instance and never reset, so a second call on the
	 * same instance also repeats the earlier entries.
	 */
	private String logRejeicao = "------------Relatório de críticas - download de xml------------\r\n\r\n";
	
	/**
	 * Construtor para download NFe
	 * @param cadastro
	 * @param local -> local dos arquivos de log e keystore
	 */
	public ManifestoDownloadNFe(ModelCadastro cadastro, String local) {
		super();
		this.continuaExecutando = true;
		this.cadastro = cadastro;
		this.local = local;
		this.localKeystore = local + "\\NFeCacerts";
		new ConfigurarSSL().configurarSSL(this.cadastro.getCertificado(), this.localKeystore, this.cadastro.getSenha());
	}

	public void abortar(){
		continuaExecutando = false;
	}
		 
	public boolean fireDownloadNFe(List<ParametrosDownload> listaChave, ArquivosBaixados arquivosBaixados) throws IOException, JAXBException {
		new ConfigurarSSL().configurarSSL(cadastro.getCertificado(), this.localKeystore, cadastro.getSenha());
		AssinarXMLsCertfificadoA1 assinar = new AssinarXMLsCertfificadoA1();
		BussinessController bussiness = new BussinessController();
		// Taken once, so every event sent in one call carries the same timestamp.
		String dhEvento = bussiness.getDateTemporalType();
		boolean teveRejeicao = false;
		GZip zip = new GZip(this.local);
		
		BufferedWriter arqLog = new BufferedWriter(new FileWriter(this.local + "\\logManifesto.txt", true));
		BufferedWriter arqLogDownload = new BufferedWriter(new FileWriter(this.local + "\\logDownload.txt", true));
		
		for(int i=0; i < listaChave.size(); i++){
			if(!continuaExecutando){
				break;
			}
			try{
				String xmlManifesto = null;
				// Options are matched by exact label. An unmatched label leaves xmlManifesto null,
				// which means no event is sent but the download is still attempted.
				if(listaChave.get(i).getOpcaoManifestacao().equals("Ciência da Operação")){
					xmlManifesto = bussiness.getXmlManifestacaoCienciaDaOperacao(idLote, listaChave.get(i).getNota().getChave(), orgao, tpAmb, cadastro.getCnpjSemMascara(), dhEvento);
				}else if(listaChave.get(i).getOpcaoManifestacao().equals("Confirmação de Operação")){
					xmlManifesto = bussiness.getXmlManifestacaoConfirmacaoDaOperacao(idLote, listaChave.get(i).getNota().getChave(), orgao, tpAmb, cadastro.getCnpjSemMascara(), dhEvento);
				}else if(listaChave.get(i).getOpcaoManifestacao().equals("Desconhecimento de Operação")){
					xmlManifesto = bussiness.getXmlManifestacaoDesconhecimentoDaOperacao(idLote, listaChave.get(i).getNota().getChave(), orgao, tpAmb, cadastro.getCnpjSemMascara(), dhEvento);
				}else if(listaChave.get(i).getOpcaoManifestacao().equals("Operação não Realizada")){
					xmlManifesto = bussiness.getXmlManifestacaoOperacaoNaoRealizada(idLote, listaChave.get(i).getNota().getChave(), orgao, tpAmb, cadastro.getCnpjSemMascara(), dhEvento,"");
				}

				if(xmlManifesto!= null){
					arqLog.write(bussiness.getDateTemporalType() + ";"+ xmlManifesto);
					arqLog.newLine();
					arqLog.flush();
					
					String xmlManifestoAssinado = assinar.assinaEnv(xmlManifesto, cadastro.getCertificado(), cadastro.getSenha());
					bussiness.buildManifestacaoNFe(xmlManifestoAssinado, RequestUFCode.getUFCode(cadastro.getUF()));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			String downloadNFe = bussiness.getXmlEnvioDownloadPorChave(tpAmb, cadastro.getCnpjSemMascara(), listaChave.get(i).getNota().getChave(), RequestUFCode.getUFCode(cadastro.getUF()), cadastro.isCTe());
			
			arqLogDownload.write(bussiness.getDateTemporalType() + ";" + tpAmb + ";" + cadastro.getCnpjSemMascara() + ";" + listaChave.get(i).getNota().getChave() + ";" + cadastro.getUF() + ";");
			arqLogDownload.newLine();
			arqLogDownload.flush();
			
			String retornoDownloadNFe = bussiness.getDownloadNfe(downloadNFe, cadastro.getUF());
// A null reply closes both logs and returns false at once, skipping the remaining keys and the
// rejection report.
if(retornoDownloadNFe == null){
	arqLog.close();
	arqLogDownload.close();
	return false;
}else{
			if(teveRejeicao(retornoDownloadNFe)){
				teveRejeicao = true;
				gravaLogErro(listaChave.get(i).getNota().getChave(), getMsgRejeicaoNFE(retornoDownloadNFe));
			}else{
				try {
					Document doc = bussiness.getXmlReturnToDoc(retornoDownloadNFe);
					NodeList loteNfe = XPathAPI.selectNodeList(doc, "//docZip");
					String xml = "";
					// When no docZip comes back, the empty string decodes to zero bytes and gzip
					// extraction throws an IOException. The catch below records this as an error
					// for that key.
					if(loteNfe.getLength()>0){
						xml = loteNfe.item(0).getFirstChild().getNodeValue();
					}
					// The key is reported to arquivosBaixados only after the file NFe<key>.xml has
					// been written.
					zip.salvarArquivo(cadastro.getDownload()+"\\NFe"+listaChave.get(i).getNota().getChave()+".xml", xml);
					arquivosBaixados.addChave(listaChave.get(i).getNota().getChave());
				} catch (IOException | TransformerException | SAXException | ParserConfigurationException e) {
					e.printStackTrace();
					teveRejeicao = true;
					gravaLogErro(listaChave.get(i).getNota().getChave(), e.getMessage());
				}
			}
}
                }
		arqLog.close();
		arqLogDownload.close();
		
		if(teveRejeicao){
			bussiness.CreateNFeXmlArchive(logRejeicao, cadastro.getDownload()+"\\logRejeicao.txt");
			abrirArquivo(cadastro.getDownload()+"\\logRejeicao.txt");
		}
		
		// True only when no key was rejected and no key hit a parse or save error.
		return teveRejeicao ? false : true;
	}

	/**
	 * Tries the external editor with the registration's company, user and section. If launching it
	 * throws, the desktop default application opens the file, and a dialog appears only when both
	 * fail.
	 */
	private void abrirArquivo(String nomeArquivo) {
		try {  		   
		 Runtime.getRuntime().exec("MTEditor.exe -f \"" + nomeArquivo + "\" -emp \"" + cadastro.getEmpresa()+"\" -usu " + cadastro.getUsuario() + " -nse " + cadastro.getSecao());
		} catch (IOException e) {
			try {
				Desktop.getDesktop().open(new File(nomeArquivo));
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(null, "Erro ao abrir arquivo de log", "Erro", JOptionPane.ERROR_MESSAGE);    
				e.printStackTrace();
				e1.printStackTrace();
			}
		}  

	
	}

	/**
	 * Adds one line in the form key: message. to the report.
	 */
	private void gravaLogErro(String chave, String msgRejeicao) {
		logRejeicao += chave;
		logRejeicao += ": ";
		logRejeicao += msgRejeicao;
		logRejeicao += "." +"\n";
	}

	/**
	 * Status 632 and 633 get fixed texts, and any other status uses the reply's xMotivo.
	 */
	private String getMsgRejeicaoNFE(String retornoDownloadNFe) {
		
		String msgRejeicao = "";
		
		switch (Integer.parseInt(retornoDownloadNFe.split("<cStat>")[1].split("</cStat>")[0])) {
			case 632:
				msgRejeicao = "Solicitação fora de prazo, a NF-e não está mais disponível para download";
				break;
			case 633:
				msgRejeicao = "NF-e indisponível para download devido a ausência de Manifestação do Destinatário";
				break;
			default:
				msgRejeicao = retornoDownloadNFe.split("<xMotivo>")[1].split("</xMotivo>")[0];
				break;
		}
		
		return msgRejeicao;
		
	}

	/**
	 * Any cStat other than 138 counts as a rejection.
	 */
	private boolean teveRejeicao(String retornoDownloadNFe) {
		String sStat = retornoDownloadNFe.split("<cStat>")[1].split("</cStat>")[0];
		return !sStat.equals("138") ? true : false;
	}
	
}
