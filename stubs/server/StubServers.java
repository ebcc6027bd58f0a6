/* Stand-in for the product's servers and its mail server, run on this machine (names point here
 * through stubs/server/hosts given as -Djdk.net.hosts.file):
 * - HTTPS on 127.0.0.1:443 for auth.service.example, www.isp.example, vpn-provider.example and
 *   www.vpn-service.example: POST /sekai_cm/auth behind HTTP Digest (MD5, qop=auth) checks the form
 *   fields id/password against stubs/server/accounts; GET of the server list and the .ovpn files from
 *   stubs/server/data (chunked, with no length); GET remote.cgi answers with the caller's address.
 * - SMTP over TLS on 127.0.0.1:587 for smtp.mail-service.example: GreenMail, printing each mail.
 * Usage: StubServers <stubs/server folder> <key store>. Standard input takes "smtp stop" and "smtp start". */
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the HTTPS handlers and the SMTP server side by side, while main reads control lines from
 * standard input. startSmtp, stopSmtp and the mail printer share greenMail and printedMails under
 * the class lock, so the printer never reads a server that is halfway through a stop or start.
 */
public class StubServers {
    static final String API_USER = "API_USERNAME", API_PASSWORD = "API_PASSWORD", REALM = "auth";
    static final String MAIL_USER = "inquiry@mail-service.example", MAIL_PASSWORD = "SMTP_PASSWORD_PLACEHOLDER";
    private static final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private static Path folder;
    private static GreenMail greenMail;
    private static int printedMails = 0;

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args[0]);
        String keyStore = args[1];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/sekai_cm/auth", StubServers::auth);
        https.createContext("/support/vpn/sekaivpn/serverlist.xml", ex -> file(ex, "serverlist.xml"));
        https.createContext("/support/vpn/openvpn/file/", ex -> file(ex, ex.getRequestURI().getPath().substring("/support/vpn/openvpn/file/".length())));
        https.createContext("/support/vpn/cgi-bin/remote.cgi", ex -> send(ex, 200, "REMOTE_ADDR:" + ex.getRemoteAddress().getAddress().getHostAddress()));
        https.start();

        System.setProperty("greenmail.tls.keystore.file", keyStore);
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        startSmtp();
        System.out.println("ready");
        Thread printer = new Thread(StubServers::printMails);
        printer.setDaemon(true);
        printer.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("smtp stop")) stopSmtp();
            if (line.equals("smtp start")) startSmtp();
            System.out.println("done " + line);
        }
        // Without a controlling input (started in the background) the servers run until killed.
        Thread.currentThread().join();
    }

    private static synchronized void startSmtp() {
        greenMail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD);
        greenMail.start();
        // A new GreenMail holds no received mails, so the count of printed mails starts again at
        // zero with it.
        printedMails = 0;
    }

    private static synchronized void stopSmtp() {
        greenMail.stop();
        greenMail = null;
    }

    private static void printMails() {
        while (true) {
            try {
                Thread.sleep(200);
                synchronized (StubServers.class) {
                    if (greenMail == null) continue;
                    MimeMessage[] mails = greenMail.getReceivedMessages();
                    for (; printedMails < mails.length; printedMails++) {
                        MimeMessage m = mails[printedMails];
                        System.out.println("mail from: " + m.getFrom()[0] + "\nmail to: " + m.getAllRecipients()[0]
                                + "\nmail subject: " + m.getSubject() + "\nmail body: " + m.getContent());
                    }
                }
            } catch (Exception e) {
                System.out.println("mail: " + e);
            }
        }
    }

    private static void file(HttpExchange ex, String name) throws IOException {
        Path f = folder.resolve("data").resolve(name).normalize();
        if (!f.startsWith(folder.resolve("data")) || !Files.isRegularFile(f)) {
            send(ex, 404, "not found");
            return;
        }
        // Streamed without a length (chunked), as a server that streams its files answers.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void auth(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // A request that has no Authorization header, has a header other than Digest, or sends a
        // wrong digest gets a fresh nonce and a 401.
        if (header == null || !header.startsWith("Digest ") || !digestMatches(params(header.substring(7)), ex.getRequestMethod())) {
            byte[] n = new byte[16];
            new SecureRandom().nextBytes(n);
            String nonce = hex(n);
            nonces.add(nonce);
            ex.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\"");
            send(ex, 401, "unauthorized");
            return;
        }
        Map<String, String> form = multipart(ex.getRequestHeaders().getFirst("Content-Type"), new String(body, StandardCharsets.UTF_8));
        String expected = accounts().get(form.get("id"));
        boolean ok = expected != null && expected.equals(form.get("password"));
        send(ex, 200, ok ? "{\"code\":0}" : "{\"code\":1}");
    }

    private static boolean digestMatches(Map<String, String> p, String method) {
        // Once a nonce is issued, it stays accepted for the whole run. The nc value is never
        // compared with earlier requests, and the uri field is hashed as sent, without being
        // matched to the request path.
        if (!API_USER.equals(p.get("username")) || !nonces.contains(p.getOrDefault("nonce", ""))) return false;
        String ha1 = md5(API_USER + ":" + REALM + ":" + API_PASSWORD);
        String ha2 = md5(method + ":" + p.get("uri"));
        String response = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return response.equals(p.get("response"));
    }

    private static Map<String, String> params(String s) {
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(s);
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return p;
    }

    private static Map<String, String> multipart(String contentType, String body) {
        Map<String, String> form = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return form;
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4);
            // A value is everything after the blank line up to the next boundary, minus one
            // trailing CRLF; for example "secret\r\n" becomes "secret".
            form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static Map<String, String> accounts() throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (String line : Files.readAllLines(folder.resolve("accounts"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) accounts.put(f[0], f[1]);
        }
        return accounts;
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
