/*
 * Signs each infEvento element of an event XML with the first private key found in an A1 keystore.
 * It loads the keystore, parses the XML, builds one shared list of transforms and one KeyInfo,
 * then adds an enveloped signature per infEvento inside that element's parent, and finally writes
 * the whole document back to a string.
 */
package bussiness;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ssl.ConfigurarSSL;

// Assinatura dos eventos da NF-e com o certificado A1 (XMLDSig envelopada)
public class AssinarXMLsCertfificadoA1 {

	public String assinaEnv(String xml, String certificado, String senha) throws Exception {
		KeyStore ks = ConfigurarSSL.carregaCertificado(certificado, senha);
		PrivateKey chavePrivada = null;
		X509Certificate cert = null;
		// Walks aliases in keystore order and keeps only the first key entry; if no alias is a key
		// entry, chavePrivada and cert stay null.
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias)) {
				// The keystore password is also used as the key password.
				chavePrivada = (PrivateKey) ks.getKey(alias, senha.toCharArray());
				cert = (X509Certificate) ks.getCertificate(alias);
				break;
			}
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Parsing throws on any DOCTYPE declaration.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transformacoes = new ArrayList<Transform>();
		// The enveloped transform drops the Signature element from its own digest, then inclusive
		// canonicalization normalizes the referenced element before hashing.
		transformacoes.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transformacoes.add(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));

		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The KeyInfo carries the signer certificate so a verifier can check the signature from
		// the document alone.
		X509Data x509Data = kif.newX509Data(Collections.singletonList(cert));
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509Data));

		NodeList eventos = doc.getElementsByTagNameNS("*", "infEvento");
		for (int i = 0; i < eventos.getLength(); i++) {
			Element infEvento = (Element) eventos.item(i);
			// Declaring Id as an ID attribute lets the reference URI #Id resolve to this element;
			// without it the signer cannot dereference the URI.
			infEvento.setIdAttribute("Id", true);

			// Example: an infEvento with Id "ID42" gets the Reference URI "#ID42", so each
			// signature covers only its own event.
			Reference ref = fac.newReference("#" + infEvento.getAttribute("Id"),
					fac.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));

			// a assinatura fica dentro de "evento", logo após "infEvento"
			XMLSignature assinatura = fac.newXMLSignature(si, keyInfo);
			assinatura.sign(new DOMSignContext(chavePrivada, infEvento.getParentNode()));
		}

		StringWriter sw = new StringWriter();
		// A default Transformer keeps the XML declaration in the output, unlike paraTexto.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

}
