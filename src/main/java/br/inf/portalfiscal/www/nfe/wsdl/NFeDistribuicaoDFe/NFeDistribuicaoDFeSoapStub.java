/*
 * Performs document/literal SOAP calls through Apache Axis. Both the NF-e operation here and the
 * CT-e stub go through the static invoca, which wraps a prepared message element in an operation
 * element, sends it, and pulls a named result element out of the first body element of the reply.
 * An instance keeps only the endpoint URL and the Service that creates calls.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import org.w3c.dom.Element;

public class NFeDistribuicaoDFeSoapStub implements NFeDistribuicaoDFeSoap {

    static final java.lang.String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";

    private java.net.URL endereco;
    private org.apache.axis.client.Service service;

    public NFeDistribuicaoDFeSoapStub(java.net.URL endpointURL, org.apache.axis.client.Service service) {
        this.endereco = endpointURL;
        this.service = service;
    }

    public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult nfeDistDFeInteresse(NfeDistDFeInteresseNfeDadosMsg nfeDadosMsg) throws java.rmi.RemoteException {
        Element retorno = invoca(service, endereco, NAMESPACE, "nfeDistDFeInteresse", nfeDadosMsg.getElemento(), "retDistDFeInt");
        return new NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(retorno);
    }

    /**
     * Envia a mensagem (document/literal) dentro do elemento da operação e devolve
     * o elemento "resultado" da resposta
     */
    public static Element invoca(org.apache.axis.client.Service service, java.net.URL endereco, String namespace,
            String operacao, Element mensagem, String resultado) throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
            call.setTargetEndpointAddress(endereco);
            call.setUseSOAPAction(true);
            // The SOAPAction is the namespace, a slash and the operation, e.g. the NF-e namespace
            // followed by /nfeDistDFeInteresse.
            call.setSOAPActionURI(namespace + "/" + operacao);

            // Creating the wrapper in the message's own document lets appendChild move the message
            // under it without importing the node.
            Element corpo = mensagem.getOwnerDocument().createElementNS(namespace, operacao);
            corpo.appendChild(mensagem);

            java.util.Vector<?> resposta = (java.util.Vector<?>) call.invoke(new Object[] { new org.apache.axis.message.SOAPBodyElement(corpo) });
            Element elemento = ((org.apache.axis.message.SOAPBodyElement) resposta.get(0)).getAsDOM();
            // Matches the result name in any namespace and takes the first hit; with no match,
            // item(0) returns null.
            return (Element) elemento.getElementsByTagNameNS("*", resultado).item(0);
        } catch (javax.xml.rpc.ServiceException e) {
            // A ServiceException from createCall becomes a RemoteException; every other failure is
            // turned into an AxisFault.
            throw new java.rmi.RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            throw org.apache.axis.AxisFault.makeFault(e);
        }
    }
}
