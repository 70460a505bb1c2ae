/*
 * Builds the SOAP stub for the CT-e distribution endpoint. The no-argument getter turns the fixed
 * address field into a URL and delegates to the URL overload, which passes this Service so the
 * stub can create its Axis calls from it; a malformed address surfaces as a ServiceException.
 */
package LordeRix;

public class LordeRixLocator extends org.apache.axis.client.Service implements LordeRix_2 {

    private static final long serialVersionUID = 1L;

    private java.lang.String LordeRixSoap_address = "https://www1.cte.fazenda.gov.br/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx";

    public java.lang.String getLordeRixSoapAddress() {
        return LordeRixSoap_address;
    }

    public LordeRixSoap getLordeRixSoap() throws javax.xml.rpc.ServiceException {
        try {
            return getLordeRixSoap(new java.net.URL(LordeRixSoap_address));
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public LordeRixSoap getLordeRixSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new LordeRixSoapStub(portAddress, this);
    }
}
