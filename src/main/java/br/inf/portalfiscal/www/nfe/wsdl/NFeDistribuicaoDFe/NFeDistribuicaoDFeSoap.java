/*
 * Remote contract for the NF-e distribution call: wrapped request in, serialized result out.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

public interface NFeDistribuicaoDFeSoap extends java.rmi.Remote {
    public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult nfeDistDFeInteresse(NfeDistDFeInteresseNfeDadosMsg nfeDadosMsg) throws java.rmi.RemoteException;
}
