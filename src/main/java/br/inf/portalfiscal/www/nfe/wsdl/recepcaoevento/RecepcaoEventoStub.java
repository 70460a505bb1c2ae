/*
 * Axis2 client for the NF-e event reception service over SOAP 1.2. The constructor fixes endpoint,
 * SOAP version and action on the ServiceClient; nfeRecepcaoEvento then builds an envelope whose
 * header holds cUF and versaoDados and whose body wraps the caller's event element in nfeDadosMsg,
 * runs one out-in exchange and returns the first child of the reply body's first element. The
 * nested classes only carry the parameters and the result element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

import javax.net.ssl.SSLContext;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.wsdl.WSDLConstants;

/*
 * Cliente do serviço RecepcaoEvento da NF-e (SOAP 1.2)
 */
public class RecepcaoEventoStub extends org.apache.axis2.client.Stub {

	static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/RecepcaoEvento";

	public RecepcaoEventoStub(String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient();
		_serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
		_serviceClient.getOptions().setSoapVersionURI(org.apache.axiom.soap.SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
		// The action is the service namespace plus /nfeRecepcaoEvento.
		_serviceClient.getOptions().setAction(NAMESPACE + "/nfeRecepcaoEvento");
	}

	public NfeRecepcaoEventoResult nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg, NfeCabecMsgE nfeCabecMsg)
			throws java.rmi.RemoteException {
		try {
			// o transporte HTTP apresenta o certificado configurado em ConfigurarSSL
			_serviceClient.getServiceContext().getConfigurationContext().setProperty(SSLContext.class.getName(),
					SSLContext.getDefault());

			SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
			SOAPEnvelope envelope = factory.getDefaultEnvelope();
			// An empty prefix declares the service namespace as default, so header and body
			// elements are written unprefixed.
			OMNamespace ns = factory.createOMNamespace(NAMESPACE, "");

			SOAPHeaderBlock cabecalho = envelope.getHeader().addHeaderBlock("nfeCabecMsg", ns);
			// Reads the header values through two levels, nfeCabecMsg.nfeCabecMsg; if the inner
			// NfeCabecMsg was never set, this throws NullPointerException.
			factory.createOMElement("cUF", ns, cabecalho).setText(nfeCabecMsg.nfeCabecMsg.cUF);
			factory.createOMElement("versaoDados", ns, cabecalho).setText(nfeCabecMsg.nfeCabecMsg.versaoDados);

			OMElement dados = factory.createOMElement("nfeDadosMsg", ns, envelope.getBody());
			dados.addChild(nfeDadosMsg.extraElement);

			OperationClient operacao = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
			MessageContext mensagem = new MessageContext();
			mensagem.setEnvelope(envelope);
			operacao.addMessageContext(mensagem);
			// execute(true) blocks until the reply has arrived.
			operacao.execute(true);

			SOAPEnvelope resposta = operacao.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
			// build() reads the whole reply into memory before cleanupTransport runs, so the
			// element returned below stays readable afterwards.
			resposta.build();
			NfeRecepcaoEventoResult result = new NfeRecepcaoEventoResult();
			// Skips one wrapper level: first the body's first element, then that element's first
			// child.
			result.extraElement = resposta.getBody().getFirstElement().getFirstElement();
			_serviceClient.cleanupTransport();
			return result;
		} catch (java.security.NoSuchAlgorithmException e) {
			// Only SSLContext.getDefault declares NoSuchAlgorithmException here; it is reported as
			// an AxisFault.
			throw AxisFault.makeFault(e);
		}
	}

	public static class NfeDadosMsg {
		private OMElement extraElement;

		public void setExtraElement(OMElement param) {
			this.extraElement = param;
		}
	}

	public static class NfeCabecMsg {
		private String cUF;
		private String versaoDados;

		public void setCUF(String param) {
			this.cUF = param;
		}

		public void setVersaoDados(String param) {
			this.versaoDados = param;
		}
	}

	/**
	 * Extra wrapper level around the header values, matching how nfeRecepcaoEvento reads them.
	 */
	public static class NfeCabecMsgE {
		private NfeCabecMsg nfeCabecMsg;

		public void setNfeCabecMsg(NfeCabecMsg param) {
			this.nfeCabecMsg = param;
		}
	}

	public static class NfeRecepcaoEventoResult {
		private OMElement extraElement;

		// retEnvEvento devolvido pela SEFAZ
		public OMElement getExtraElement() {
			return extraElement;
		}
	}

}
