/*
 * STAND-IN for the SEFAZ web services and portal (this machine can't reach SEFAZ). JDK only.
 * It replaces, on 127.0.0.1 (names mapped by stubs/hosts and by the chromium wrapper):
 *   https :443 /NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx  distribution by NSU (resNFe) and download by key (procNFe)
 *   https :443 /CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx  distribution by NSU (procCTe)
 *   https :443 /RecepcaoEvento/RecepcaoEvento.asmx          recipient's manifestation, signature checked
 *   https :443 /PORTAL/consultaRecaptcha.aspx, http :80 /portal/consultaRecaptcha.aspx  the portal's key field
 * The web services answer only callers that present a client certificate.
 * Documents (procNFe/procCTe XML files) are read anew from DOCUMENTS on each request; NSU = order of file names.
 *
 * usage: java stubs/SefazStandIn.java DOCUMENTS SERVER_KEYSTORE.p12 PASSWORD
 */
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.*;
import javax.xml.crypto.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class SefazStandIn {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe", CTE = "http://www.portalfiscal.inf.br/cte";
    static final String WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/";
    static Path documentos;
    /** key -> event types received with a valid signature */
    static final Map<String, Set<String>> eventos = new HashMap<>();

    public static void main(String[] args) throws Exception {
        documentos = Paths.get(args[0]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        // any client certificate is taken (test A1 certificates are self-made); it is only required
        TrustManager aceitaCliente = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { aceitaCliente }, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters p) {
                SSLParameters sp = ssl.getDefaultSSLParameters();
                sp.setWantClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https.createContext("/NFeDistribuicaoDFe/", ex -> servico(ex, "nfe"));
        https.createContext("/CTeDistribuicaoDFe/", ex -> servico(ex, "cte"));
        https.createContext("/RecepcaoEvento/", ex -> servico(ex, "evento"));
        for (HttpServer s : new HttpServer[] { https, http }) {
            s.createContext("/PORTAL/", SefazStandIn::portal);
            s.createContext("/portal/", SefazStandIn::portal);
            s.createContext("/chave", SefazStandIn::portal);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        log("SEFAZ stand-in on 127.0.0.1:443 (https) and :80 (http), documents in " + documentos.toAbsolutePath());
    }

    static synchronized void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
        System.out.flush();
    }

    static void responde(HttpExchange ex, int status, String tipo, String corpo) throws IOException {
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static void portal(HttpExchange ex) throws IOException {
        // The public portal page also puts a captcha in front of its query; this page has only the
        // key field, and a 44-character entry is sent to /chave just to be logged.
        if (ex.getRequestURI().getPath().equals("/chave")) {
            log("portal: key typed " + ex.getRequestURI().getQuery());
            responde(ex, 200, "text/plain", "");
            return;
        }
        log("portal: " + ex.getRequestURI());
        responde(ex, 200, "text/html", "<html><head><title>Consulta da chave de acesso</title></head><body>"
                + "<h3>Portal da SEFAZ (stand-in)</h3><form>Chave de acesso: "
                + "<input type='text' size='50' maxlength='44' name='ctl00$ContentPlaceHolder1$txtChaveAcessoCompleta'"
                + " oninput=\"if (this.value.length == 44) fetch('/chave?' + this.value)\"></form></body></html>");
    }

    static void servico(HttpExchange ex, String qual) throws IOException {
        try {
            ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            log(qual + ": refused, no client certificate");
            responde(ex, 403, "text/plain", "client certificate required");
            return;
        }
        try {
            Document pedido = parse(ex.getRequestBody().readAllBytes());
            String envelope = pedido.getDocumentElement().getNamespaceURI();
            String corpo;
            if (qual.equals("evento")) {
                corpo = "<nfeRecepcaoEventoResult xmlns='" + WSDL + "RecepcaoEvento'>" + eventos(pedido) + "</nfeRecepcaoEventoResult>";
            } else {
                String op = qual + "DistDFeInteresse", ns = qual.equals("nfe") ? WSDL + "NFeDistribuicaoDFe"
                        : "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";
                corpo = "<" + op + "Response xmlns='" + ns + "'><" + op + "Result>" + distribuicao(pedido, qual)
                        + "</" + op + "Result></" + op + "Response>";
            }
            responde(ex, 200, envelope.contains("soap-envelope") ? "application/soap+xml" : "text/xml",
                    "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='" + envelope + "'><soap:Body>"
                            + corpo + "</soap:Body></soap:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
            responde(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element primeiro(Node n, String nome) {
        NodeList l = n instanceof Document ? ((Document) n).getElementsByTagNameNS("*", nome)
                : ((Element) n).getElementsByTagNameNS("*", nome);
        return (Element) l.item(0);
    }

    /** text of the path of element names below n, "" when absent */
    static String texto(Node n, String... caminho) {
        for (String nome : caminho) {
            n = n == null ? null : primeiro(n, nome);
        }
        return n == null ? "" : n.getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String nsu(long n) {
        return String.format("%015d", n);
    }

    /** the documents of that kind for that CNPJ, by NSU */
    static TreeMap<Long, Document> documentosDe(String cnpj, boolean cte) throws Exception {
        TreeMap<Long, Document> docs = new TreeMap<>();
        List<Path> arquivos = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(documentos, "*.xml")) {
            ds.forEach(arquivos::add);
        }
        Collections.sort(arquivos);
        for (int i = 0; i < arquivos.size(); i++) {
            Document d = parse(Files.readAllBytes(arquivos.get(i)));
            boolean interessado = false;
            if (!cte && d.getDocumentElement().getLocalName().equals("nfeProc")) {
                interessado = texto(d, "dest", "CNPJ").equals(cnpj);
            } else if (cte && d.getDocumentElement().getLocalName().equals("cteProc")) {
                NodeList l = d.getElementsByTagNameNS("*", "CNPJ");
                for (int j = 0; j < l.getLength(); j++) {
                    interessado |= !((Element) l.item(j).getParentNode()).getLocalName().equals("emit")
                            && l.item(j).getTextContent().trim().equals(cnpj);
                }
            }
            if (interessado) {
                docs.put(i + 1L, d);
            }
        }
        return docs;
    }

    static String docZip(long nsu, String schema, String xml) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
            gz.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return "<docZip NSU='" + nsu(nsu) + "' schema='" + schema + "'>" + Base64.getEncoder().encodeToString(b.toByteArray()) + "</docZip>";
    }

    static String serializa(Node d) throws Exception {
        StringWriter sw = new StringWriter();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(sw));
        return sw.toString();
    }

    static String resNFe(Document d) {
        return "<resNFe xmlns='" + NFE + "' versao='1.01'><chNFe>" + texto(d, "infProt", "chNFe") + "</chNFe><CNPJ>"
                + texto(d, "emit", "CNPJ") + "</CNPJ><xNome>" + esc(texto(d, "emit", "xNome")) + "</xNome><IE>"
                + texto(d, "emit", "IE") + "</IE><dhEmi>" + texto(d, "ide", "dhEmi") + "</dhEmi><tpNF>"
                + texto(d, "ide", "tpNF") + "</tpNF><vNF>" + texto(d, "ICMSTot", "vNF") + "</vNF><digVal>"
                + texto(d, "infProt", "digVal") + "</digVal><dhRecbto>" + texto(d, "infProt", "dhRecbto")
                + "</dhRecbto><nProt>" + texto(d, "infProt", "nProt") + "</nProt><cSitNFe>1</cSitNFe></resNFe>";
    }

    static String distribuicao(Document pedido, String qual) throws Exception {
        boolean cte = qual.equals("cte");
        // The real service refuses a query whose CNPJ base differs from the client certificate's;
        // here the CNPJ in the request is taken as given, whatever certificate was presented.
        String cnpj = texto(pedido, "distDFeInt", "CNPJ");
        TreeMap<Long, Document> docs = documentosDe(cnpj, cte);
        String cStat, xMotivo, ultNSU = "", maxNSU = "", lote = "";
        String chave = texto(pedido, "consChNFe", "chNFe");
        if (!chave.isEmpty()) {
            Map.Entry<Long, Document> achado = null;
            for (Map.Entry<Long, Document> e : docs.entrySet()) {
                if (texto(e.getValue(), "infProt", "chNFe").equals(chave)) achado = e;
            }
            Set<String> manifestos;
            synchronized (eventos) {
                manifestos = new HashSet<>(eventos.getOrDefault(chave, Set.of()));
            }
            if (achado == null) {
                cStat = "217"; xMotivo = "Rejeição: NF-e não consta na base de dados da SEFAZ";
            } else if (!manifestos.contains("210200") && !manifestos.contains("210210")) {
                cStat = "633"; xMotivo = "Rejeição: NF-e indisponível para download devido a ausência de Manifestação do Destinatário";
            } else {
                cStat = "138"; xMotivo = "Documento localizado";
                lote = docZip(achado.getKey(), "procNFe_v4.00.xsd", serializa(achado.getValue()));
            }
            log(qual + ": download of " + chave + " by " + cnpj + " -> " + cStat);
        } else {
            long ult = Long.parseLong(texto(pedido, "distNSU", "ultNSU")), ultimo = ult;
            int n = 0;
            for (Map.Entry<Long, Document> e : docs.tailMap(ult, false).entrySet()) {
                if (n++ == 50) break;
                // For NF-e each batch holds only resNFe summaries and never event documents; the
                // real service also distributes the full procNFe after the recipient's
                // manifestation, which here is reachable only by key.
                lote += cte ? docZip(e.getKey(), "procCTe_v3.00.xsd", serializa(e.getValue()))
                        : docZip(e.getKey(), "resNFe_v1.00.xsd", resNFe(e.getValue()));
                ultimo = e.getKey();
            }
            cStat = n == 0 ? "137" : "138";
            xMotivo = n == 0 ? "Nenhum documento localizado" : "Documento(s) localizado(s)";
            ultNSU = "<ultNSU>" + nsu(ultimo) + "</ultNSU>";
            maxNSU = "<maxNSU>" + nsu(docs.isEmpty() ? ultimo : Math.max(ultimo, docs.lastKey())) + "</maxNSU>";
            log(qual + ": distribution for " + cnpj + " after NSU " + ult + " -> " + cStat + ", " + Math.min(n, 50) + " document(s)");
        }
        // tpAmb is always 1 here, whatever environment the request names, while the real service
        // answers for the environment it serves.
        return "<retDistDFeInt xmlns='" + (cte ? CTE : NFE) + "' versao='1.01'><tpAmb>1</tpAmb><verAplic>STANDIN</verAplic><cStat>"
                + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo><dhResp>" + agora() + "</dhResp>" + ultNSU + maxNSU
                + (lote.isEmpty() ? "" : "<loteDistDFeInt>" + lote + "</loteDistDFeInt>") + "</retDistDFeInt>";
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }

    static String eventos(Document pedido) throws Exception {
        StringBuilder ret = new StringBuilder("<retEnvEvento xmlns='" + NFE + "' versao='1.00'><idLote>"
                + texto(pedido, "envEvento", "idLote") + "</idLote><tpAmb>1</tpAmb><verAplic>STANDIN</verAplic>"
                + "<cOrgao>91</cOrgao><cStat>128</cStat><xMotivo>Lote de evento processado</xMotivo>");
        // the envEvento is checked as its own document, as it was signed, apart from the SOAP envelope's namespaces
        Document env = parse(serializa(primeiro(pedido, "envEvento")).getBytes(StandardCharsets.UTF_8));
        NodeList lista = env.getElementsByTagNameNS("*", "evento");
        for (int i = 0; i < lista.getLength(); i++) {
            Element evento = (Element) lista.item(i);
            String chave = texto(evento, "chNFe"), tipo = texto(evento, "tpEvento");
            // Only the signature is checked here; unlike the real service, the key need not exist,
            // the signer's certificate chain and CNPJ are not verified, and repeated or
            // out-of-sequence events are all accepted.
            boolean valida = assinaturaValida(evento);
            if (valida) {
                synchronized (eventos) {
                    eventos.computeIfAbsent(chave, k -> new HashSet<>()).add(tipo);
                }
            }
            log("event " + tipo + " for " + chave + " -> " + (valida ? "135" : "297"));
            ret.append("<retEvento versao='1.00'><infEvento><tpAmb>1</tpAmb><verAplic>STANDIN</verAplic><cOrgao>91</cOrgao><cStat>")
                    .append(valida ? "135</cStat><xMotivo>Evento registrado e vinculado a NF-e"
                            : "297</cStat><xMotivo>Rejeição: Assinatura difere do calculado")
                    .append("</xMotivo><chNFe>").append(chave).append("</chNFe><tpEvento>").append(tipo)
                    .append("</tpEvento><nSeqEvento>").append(texto(evento, "nSeqEvento")).append("</nSeqEvento><dhRegEvento>")
                    .append(agora()).append("</dhRegEvento></infEvento></retEvento>");
        }
        return ret.append("</retEnvEvento>").toString();
    }

    /** the event's enveloped signature covers its infEvento and verifies with the certificate it carries */
    static boolean assinaturaValida(Element evento) {
        try {
            Element inf = primeiro(evento, "infEvento");
            inf.setIdAttribute("Id", true);
            Element sig = (Element) evento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
                    for (Object o : ki.getContent()) {
                        if (o instanceof X509Data) {
                            for (Object x : ((X509Data) o).getContent()) {
                                if (x instanceof X509Certificate) return () -> ((X509Certificate) x).getPublicKey();
                            }
                        }
                    }
                    throw new KeySelectorException("no X509Certificate in KeyInfo");
                }
            }, sig);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // NF-e signs with RSA-SHA1
            XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            Reference ref = (Reference) s.getSignedInfo().getReferences().get(0);
            return ref.getURI().equals("#" + inf.getAttribute("Id")) && s.validate(ctx);
        } catch (Exception e) {
            log("event signature: " + e);
            return false;
        }
    }
}
