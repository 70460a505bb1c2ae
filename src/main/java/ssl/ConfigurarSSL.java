/*
 * Installs a process-wide TLS setup that presents a PKCS12 client certificate and trusts only the
 * certificates in a given JKS file. carregaCertificado opens the PKCS12 file, and configurarSSL
 * builds key managers from it and trust managers from the JKS file, then sets both the
 * javax.net.ssl system properties and SSLContext.setDefault. Any failure is printed, shown in an
 * error dialog and reported as false rather than thrown.
 */
package ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

public class ConfigurarSSL {

	/**
	 * Apresenta o certificado A1 (PKCS12) em toda conexão HTTPS e confia na
	 * cadeia da SEFAZ guardada em localKeystore (NFeCacerts)
	 */
	public boolean configurarSSL(String certificado, String localKeystore, String senha) {
		try {
			// Loading first means a wrong password or unreadable file fails before any system
			// property is changed.
			KeyStore ks = carregaCertificado(certificado, senha);

			System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.keyStore", certificado);
			System.setProperty("javax.net.ssl.keyStorePassword", senha);
			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
			System.setProperty("javax.net.ssl.trustStore", localKeystore);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same senha opens the store and its private key, so a certificate whose key has a
			// different password fails here.
			kmf.init(ks, senha.toCharArray());

			KeyStore cacerts = KeyStore.getInstance("JKS");
			InputStream trustStore = new FileInputStream(localKeystore);
			try {
				// A null password loads the JKS without checking its integrity, so the trust store
				// needs no password of its own.
				cacerts.load(trustStore, null);
			} finally {
				trustStore.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(cacerts);

			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Replaces the default for the whole JVM, so every later connection that uses the
			// default context presents this certificate; a second call switches to the new one.
			SSLContext.setDefault(contexto);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Falha ao carregar o certificado digital: " + e.getMessage(),
					"Certificado", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Carrega o certificado A1 (PKCS12) com a sua senha */
	public static KeyStore carregaCertificado(String certificado, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream arquivo = new FileInputStream(certificado);
		try {
			ks.load(arquivo, senha.toCharArray());
		} finally {
			arquivo.close();
		}
		return ks;
	}

}
