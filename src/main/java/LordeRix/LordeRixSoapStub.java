/*
 * Sends the CT-e distribution request through the shared NF-e invoke helper, supplying the CT-e
 * namespace and operation name, and wraps the returned retDistDFeInt element as text.
 */
package LordeRix;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeSoapStub;

public class LordeRixSoapStub implements LordeRixSoap {

    /**
     * Also used by the CT-e message class to name the cteDadosMsg wrapper, so the request body and
     * the SOAPAction share one namespace.
     */
    static final java.lang.String NAMESPACE = "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";

    private java.net.URL endereco;
    private org.apache.axis.client.Service service;

    public LordeRixSoapStub(java.net.URL endpointURL, org.apache.axis.client.Service service) {
        this.endereco = endpointURL;
        this.service = service;
    }

    public CteDistDFeInteresseResponseCteDistDFeInteresseResult cteDistDFeInteresse(CteDistDFeInteresseCteDadosMsg parametros) throws java.rmi.RemoteException {
        return new CteDistDFeInteresseResponseCteDistDFeInteresseResult(
                NFeDistribuicaoDFeSoapStub.invoca(service, endereco, NAMESPACE, "cteDistDFeInteresse", parametros.getElemento(), "retDistDFeInt"));
    }
}
