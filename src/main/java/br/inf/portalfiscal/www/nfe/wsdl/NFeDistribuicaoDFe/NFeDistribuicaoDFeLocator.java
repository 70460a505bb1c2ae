/*
 * Creates the NF-e distribution stub for the fixed endpoint address, passing this Service so the
 * stub creates its Axis calls from it; a malformed address becomes a ServiceException.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

public class NFeDistribuicaoDFeLocator extends org.apache.axis.client.Service {

    private static final long serialVersionUID = 1L;

    private java.lang.String NFeDistribuicaoDFeSoap_address = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";

    public NFeDistribuicaoDFeSoap getNFeDistribuicaoDFeSoap() throws javax.xml.rpc.ServiceException {
        try {
            return new NFeDistribuicaoDFeSoapStub(new java.net.URL(NFeDistribuicaoDFeSoap_address), this);
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }
}
