/*
 * Holds the service's result element, turned into an XML string once at construction by the NF-e
 * result class's serializer, so callers read plain text through getRetorno.
 */
package LordeRix;

import org.w3c.dom.Element;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseResponseNfeDistDFeInteresseResult;

public class CteDistDFeInteresseResponseCteDistDFeInteresseResult {

    private String retorno;

    public CteDistDFeInteresseResponseCteDistDFeInteresseResult(Element retorno) {
        this.retorno = NfeDistDFeInteresseResponseNfeDistDFeInteresseResult.paraTexto(retorno);
    }

    // XML do retDistDFeInt
    public String getRetorno() {
        return retorno;
    }
}
