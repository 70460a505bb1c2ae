/*
 * Serializes a DOM result element to an XML string once, at construction; the static paraTexto is
 * shared with the CT-e result class.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class NfeDistDFeInteresseResponseNfeDistDFeInteresseResult {

    private String retorno;

    public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(Element retorno) {
        this.retorno = paraTexto(retorno);
    }

    // XML do retDistDFeInt
    public String getRetorno() {
        return retorno;
    }

    public static String paraTexto(Element elemento) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the text starts at the element's own tag.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(elemento), new StreamResult(sw));
            return sw.toString();
        } catch (javax.xml.transform.TransformerException e) {
            // Transformer failures are rethrown unchecked, so the constructors that call this
            // declare no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
