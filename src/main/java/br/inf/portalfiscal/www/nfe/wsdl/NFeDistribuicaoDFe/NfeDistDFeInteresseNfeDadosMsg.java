/*
 * Turns a request XML string into a DOM element wrapped in a namespaced container ready for the
 * SOAP body. The NF-e constructor uses the name nfeDadosMsg, and the CT-e message class calls
 * criaMensagem with its own namespace and name.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NfeDistDFeInteresseNfeDadosMsg {

    private Element elemento;

    public NfeDistDFeInteresseNfeDadosMsg(String xml) throws SAXException, IOException, ParserConfigurationException {
        this.elemento = criaMensagem(NFeDistribuicaoDFeSoapStub.NAMESPACE, "nfeDadosMsg", xml);
    }

    Element getElemento() {
        return elemento;
    }

    // Elemento "nome" do namespace do serviço contendo o XML informado
    public static Element criaMensagem(String namespace, String nome, String xml)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // With DOCTYPE declarations disallowed, parse throws SAXException for any input containing
        // one, so no entity declarations are processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element mensagem = doc.createElementNS(namespace, nome);
        // Moves the parsed root under the container; the container itself stays unattached to the
        // document.
        mensagem.appendChild(doc.getDocumentElement());
        return mensagem;
    }
}
