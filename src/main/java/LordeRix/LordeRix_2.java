/*
 * JAX-RPC service that supplies the endpoint address and LordeRixSoap port stubs.
 */
package LordeRix;

public interface LordeRix_2 extends javax.xml.rpc.Service {

    public java.lang.String getLordeRixSoapAddress();

    public LordeRixSoap getLordeRixSoap() throws javax.xml.rpc.ServiceException;

    /**
     * Binds the returned port to a URL chosen by the caller.
     */
    public LordeRixSoap getLordeRixSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
