/*
 * Stand-in for the authentication server and its server directory, which can't be had here.
 * A small working replacement, answering from its own state:
 * - the agent: a POST to any path ending in /AgentXML with a SASRequest, Action Provision (issues a
 *   random id to a user whose provision code matches) or SecurityStrings (a fresh batch of 99
 *   random 10-digit strings for the user named by Username or found by Id), over plain HTTP and
 *   over HTTPS with a self-signed certificate made by keytool when it starts;
 * - the directory: GET /ssdserver/getServerDetails?id=N over HTTP, which gives this server's
 *   address for the server id it was given.
 *
 * Run: java stubs/authserver/AuthServerStub.java --user alice=AB12CD34EF
 *        [--policy promptForPinOTCExtraction=ON] [--policy allowToSetPromptForPin=ON]
 *        [--policy allowUserToBrowseStrings=ON] [--server-id 1234567890] [--context /pinsafe]
 *        [--http-port N] [--https-port N]
 * Policies not given are OFF; ports not given are free loopback ports. It prints the ports.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AuthServerStub {
    public static final String HOSTNAME = "localhost";
    private static final int BATCH_SIZE = 99;

    private final Map<String, String> provisionCodes = new HashMap<String, String>();
    private final Map<String, String> ucids = new HashMap<String, String>();
    private final Map<String, String[]> batches = new HashMap<String, String[]>();
    private final Map<String, String> policies = new LinkedHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private String serverId = null;
    private String context = "/pinsafe";
    private int requestCount = 0;
    private HttpServer http;
    private HttpsServer https;

    public static void main(String[] args) throws Exception {
        AuthServerStub stub = start(args);
        System.out.println("agent and directory over HTTP on " + HOSTNAME + " port " + stub.httpPort());
        System.out.println("agent over HTTPS on " + HOSTNAME + " port " + stub.httpsPort() + ", context " + stub.context);
    }

    public static AuthServerStub start(String... args) throws Exception {
        AuthServerStub stub = new AuthServerStub();
        stub.policies.put("promptForPinOTCExtraction", "OFF");
        stub.policies.put("allowToSetPromptForPin", "OFF");
        stub.policies.put("allowUserToBrowseStrings", "OFF");
        int httpPort = 0;
        int httpsPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            if (args[i].equals("--user")) {
                stub.provisionCodes.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            } else if (args[i].equals("--policy")) {
                stub.policies.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            } else if (args[i].equals("--server-id")) {
                stub.serverId = value;
            } else if (args[i].equals("--context")) {
                stub.context = value;
            } else if (args[i].equals("--http-port")) {
                httpPort = Integer.parseInt(value);
            } else if (args[i].equals("--https-port")) {
                httpsPort = Integer.parseInt(value);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        stub.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        stub.http.createContext("/", stub::handle);
        stub.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        stub.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        stub.https.createContext("/", stub::handle);
        stub.http.start();
        stub.https.start();
        return stub;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The strings last issued to a user, or null. */
    public synchronized String[] batchOf(String user) {
        return batches.get(user);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String body;
        if (exchange.getRequestMethod().equals("POST") && path.endsWith("/AgentXML")) {
            body = agent(readAll(exchange.getRequestBody()));
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/ssdserver/getServerDetails")) {
            String id = (query != null && query.startsWith("id=")) ? query.substring(3) : "";
            body = directory(id);
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String agent(String requestXml) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SASResponse><Version>3.1</Version>");
        out.append("<RequestID>").append(++requestCount).append("</RequestID>");
        Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return out.append("<Result>FAIL</Result></SASResponse>").toString();
        }
        String action = textOf(request, "Action");
        String user = textOf(request, "Username");
        if ("Provision".equals(action)) {
            String code = textOf(request, "ProvisionCode");
            if (user != null && code != null && code.equals(provisionCodes.get(user))) {
                String ucid = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
                ucids.put(user, ucid);
                out.append("<Result>PASS</Result><Id>").append(ucid).append("</Id>").append(policiesXml());
            } else {
                out.append("<Result>FAIL</Result>");
            }
        } else if ("SecurityStrings".equals(action)) {
            String id = textOf(request, "Id");
            String owner = null;
            for (Map.Entry<String, String> entry : ucids.entrySet()) {
                if (entry.getValue().equals(id)) owner = entry.getKey();
            }
            if (id == null && provisionCodes.containsKey(user)) owner = user;
            if (owner != null) {
                String[] batch = new String[BATCH_SIZE];
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < BATCH_SIZE; i++) {
                    batch[i] = String.format("%010d", (random.nextLong() & Long.MAX_VALUE) % 10000000000L);
                    joined.append(batch[i]).append(';');
                }
                batches.put(owner, batch);
                out.append("<Result>PASS</Result><SecurityStrings>").append(joined).append("</SecurityStrings>")
                        .append(policiesXml());
            } else {
                out.append("<Result>FAIL</Result>");
            }
        } else {
            out.append("<Result>FAIL</Result>");
        }
        return out.append("</SASResponse>").toString();
    }

    private String directory(String id) {
        if (serverId == null || !serverId.equals(id)) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><serverDetails><responseCode>1</responseCode></serverDetails>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><serverDetails><responseCode>0</responseCode>"
                + "<hostname>" + HOSTNAME + "</hostname><port>" + httpsPort() + "</port>"
                + "<usingSSL>YES</usingSSL><connectionType>" + context + "</connectionType></serverDetails>";
    }

    private String policiesXml() {
        StringBuilder xml = new StringBuilder("<Policies>");
        for (Map.Entry<String, String> policy : policies.entrySet()) {
            xml.append("<Policy id=\"").append(policy.getKey()).append("\">").append(policy.getValue()).append("</Policy>");
        }
        return xml.append("</Policies>").toString();
    }

    private static String textOf(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A TLS context holding a fresh self-signed certificate for HOSTNAME, made with keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("authserverstub");
        Path store = dir.resolve("stub.p12");
        String password = Long.toHexString(new SecureRandom().nextLong());
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + HOSTNAME, "-ext", "SAN=dns:" + HOSTNAME, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = Files.newInputStream(store);
        keyStore.load(in, password.toCharArray());
        in.close();
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
