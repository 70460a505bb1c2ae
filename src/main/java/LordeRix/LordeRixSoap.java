/*
 * Remote RMI port with one operation that takes a CTe query message and returns its result.
 */
package LordeRix;

public interface LordeRixSoap extends java.rmi.Remote {
    public CteDistDFeInteresseResponseCteDistDFeInteresseResult cteDistDFeInteresse(CteDistDFeInteresseCteDadosMsg parametros) throws java.rmi.RemoteException;
}
