/*
 * Wraps a CT-e request XML string as a DOM element named cteDadosMsg in the CT-e distribution
 * namespace, reusing the NF-e message builder; the stub reads it back through the package-private
 * getter.
 */
package LordeRix;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseNfeDadosMsg;

public class CteDistDFeInteresseCteDadosMsg {

    private Element elemento;

    public CteDistDFeInteresseCteDadosMsg(String xml) throws SAXException, IOException, ParserConfigurationException {
        this.elemento = NfeDistDFeInteresseNfeDadosMsg.criaMensagem(LordeRixSoapStub.NAMESPACE, "cteDadosMsg", xml);
    }

    Element getElemento() {
        return elemento;
    }
}
