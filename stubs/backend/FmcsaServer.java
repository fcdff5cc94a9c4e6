package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the FMCSA ELD submission service (a government SOAP 1.2 server over TLS) that
 * com.valvotec.util.FMCSAWebService posts Submit and Ping to; the app reads its address from the setting
 * "FMCSAServiceUrl". It serves HTTPS on 127.0.0.1 with a self-signed certificate for 127.0.0.1 made by the JDK's
 * keytool at start; {@link #useAsTrustStore()} makes this process trust it. Submissions are kept in memory.
 * Run: java backend.FmcsaServer [port]; it prints its URL and trust store.
 */
public class FmcsaServer {

    private static final String NS = "http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure";
    private static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final File keyStore;
    /** Accepted submissions: {submission id, ELD identifier, registration id, file name, file body, test flag}. */
    public final List<String[]> submissions = new ArrayList<>();

    public FmcsaServer(int port) throws Exception {
        keyStore = File.createTempFile("fmcsa", ".p12");
        keyStore.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "fmcsa",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // Client certificates are only requested, not required, so a request without one
                // is still answered; the FMCSA service requires a client certificate.
                params.setWantClientAuth(true); // the app presents the certificate in assets/mw.bks
            }
        });
        server.createContext("/ELDSubmissionService.svc", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/ELDSubmissionService.svc";
    }

    /** Makes this process's default TLS trust (used by FMCSAWebService) trust this server's certificate. */
    public void useAsTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void handle(HttpExchange ex) throws IOException {
        String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
        String eldId = element(xml, "ELDIdentifier"), regId = element(xml, "ELDRegistrationId");
        int code = 200;
        String body;
        if (!ex.getRequestMethod().equals("POST")) {
            code = 405;
            body = fault("Sender", "Only POST is served");
        } else if (eldId.isEmpty() || regId.isEmpty()) {
            code = 500;
            body = fault("Sender", "ELDIdentifier and ELDRegistrationId are required");
        } else if (action.endsWith("/Ping") && xml.contains(":Ping")) {
            body = "<PingResponse xmlns=\"" + NS + "\"><PingResult><Status>Success</Status></PingResult></PingResponse>";
        } else if (action.endsWith("/Submit") && xml.contains(":Submit")) {
            String file = element(xml, "OutputFileBody"), name = element(xml, "OutputFilename");
            if (file.isEmpty() || name.isEmpty()) {
                code = 500;
                body = fault("Sender", "OutputFileBody and OutputFilename are required");
            } else {
                // Any non-empty file body is accepted with a fresh random id and an empty
                // validation list, whereas the FMCSA service checks the output file and reports
                // what fails in its validation messages.
                String id = UUID.randomUUID().toString();
                synchronized (submissions) {
                    submissions.add(new String[]{id, eldId, regId, name, file, element(xml, "Test")});
                }
                body = "<SubmitResponse xmlns=\"" + NS + "\"><SubmitResult><Status>Accepted</Status><SubmissionId>" + id
                        + "</SubmissionId><ValidationMessages/></SubmitResult></SubmitResponse>";
            }
        } else {
            code = 500;
            body = fault("Sender", "Unknown SOAP action " + action);
        }
        byte[] out = ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String fault(String code, String reason) {
        return "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en\">" + reason
                + "</s:Text></s:Reason></s:Fault>";
    }

    /** Unescaped text of the first element with that local name, "" when absent. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return "";
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws Exception {
        FmcsaServer s = new FmcsaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.getUrl());
        System.out.println("trust store: " + s.keyStore.getPath() + " (PKCS12, password " + PASSWORD + ")");
    }
}
