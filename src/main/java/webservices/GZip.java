/*
 * Turns a Base64 gzip payload into a parsed DOM Document by way of files in one working directory.
 * salvarArquivo decodes the text into XML_Recuparado.gz, extracts that into the requested path and
 * deletes the .gz. getConteudoDescompactado uses that with the fixed name temp.xml, parses the
 * result and deletes temp.xml only when asked.
 */
package webservices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GZip {

	private String diretorio = "";

	public GZip(String diretorio) {
		this.diretorio = diretorio;
	}

	/**
	 * Passing false leaves temp.xml on disk for the caller to move. A failed delete is only
	 * printed and the parsed document is still returned.
	 */
	public Document getConteudoDescompactado(String gZipBase64, boolean exluirArquivo)
			throws IOException, ParserConfigurationException, SAXException {

		salvarArquivo(this.diretorio + "\\temp.xml", gZipBase64);
		Document xmlDescompactado = lerArquivo(this.diretorio + "\\temp.xml");
		
		if(exluirArquivo) {
			if(!new File(this.diretorio + "\\temp.xml").delete())
				System.out.println("Não Apagou arquivo temp de xml!");
		}
		
		return xmlDescompactado;

	}

	private Document lerArquivo(String nomeArquivo)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// documentos recebidos de fora: sem DOCTYPE nem entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		return docBuilder.parse(new File(nomeArquivo));
	}

	public void salvarArquivo(String nomeArquivo, String gZipBase64) throws IOException {
		// The MIME decoder accepts Base64 text split across lines, as it ignores line separators.
		byte[] decodeBuffer = Base64.getMimeDecoder().decode(gZipBase64);

		FileOutputStream fs = new FileOutputStream(this.diretorio + "\\XML_Recuparado.gz");
		fs.write(decodeBuffer);
		fs.flush();
		fs.close();

		File salvarArquivoEscolhido = new File(nomeArquivo);

		System.out.println(salvarArquivoEscolhido.getAbsolutePath());
		// The extracted bytes are written to nomeArquivo, replacing any existing file of that
		// name.
		extrairGzip(this.diretorio + "\\XML_Recuparado.gz", salvarArquivoEscolhido.getAbsolutePath());

		File deletarGzip = new File(this.diretorio + "\\XML_Recuparado.gz");
		deletarGzip.delete();
	}

	/**
	 * Copies one byte at a time through buffered streams until read returns -1. Try-with-resources
	 * closes both streams even when the gzip data is corrupt.
	 */
	private void extrairGzip(String entrada, String saida) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(entrada)));
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saida))) {
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
		}
	}
	
}
