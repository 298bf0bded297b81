// Stand-in for the game's backend server, not the real one: a small HTTPS/1.1 server on a free
// loopback port with a self-signed certificate for localhost, made at start. It answers from
// routes (this area's in CoreRoutes; other areas add their own *Routes.java files, each with a
// static install(GameServer), found at start), else with an echo of the request. It keeps every
// request it received for the tests. The JDK's HttpsServer rewrites header names
// ("X-Sakasho-Reqid" leaves it as "X-sakasho-reqid") and the client matches them
// case-sensitively, so the HTTP/1.1 framing is done here over a plain TLS server socket.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class GameServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Recorded request) throws Exception;
    }

    /** A request as it arrived. Header names keep their case; header() looks up any case. */
    public static final class Recorded {
        public final String method;
        public final String path;
        /** Raw query string without '?', "" when none. */
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Recorded(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** Decoded query parameters (the last value of a repeated name). */
        public Map<String, String> params() {
            Map<String, String> out = new LinkedHashMap<>();
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return out;
        }

        public String param(String name) {
            return params().get(name);
        }

        public String cookie(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (!e.getKey().equalsIgnoreCase("Cookie")) {
                    continue;
                }
                for (String line : e.getValue()) {
                    for (String c : line.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name)) {
                            return kv[1];
                        }
                    }
                }
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body parsed as JSON (JSONObject or JSONArray), or null when it is not JSON. */
        public Object json() {
            String t = text().trim();
            if (!t.startsWith("{") && !t.startsWith("[")) {
                return null;
            }
            try {
                JSONTokener tokener = new JSONTokener(t);
                Object value = tokener.nextValue();
                return tokener.more() ? null : value;
            } catch (JSONException e) {
                return null;
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, headers as spelled, body. */
    public static final class Reply {
        public final int status;
        public final List<String[]> headers = new ArrayList<>();
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /** A JSON answer; json is a JSONObject, a JSONArray or JSON text. */
        public static Reply json(int status, Object json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8))
                    .header("Content-Type", "application/json; charset=utf-8");
        }

        public static Reply error(int status, String errorCode, String message) {
            try {
                return json(status, new JSONObject().put("error_code", errorCode)
                        .put("error_detail", new JSONObject().put("message", message)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    private static final Pattern TOKEN_PATHS = Pattern.compile("/v\\d+/token(/.*)?");
    private static GameServer shared;

    private final SecureRandom random = new SecureRandom();
    private final List<Object[]> routes = new ArrayList<>(); // {method, Pattern, Handler}, newest first
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final Map<String, ArrayDeque<Reply>> failures = new HashMap<>();
    private final Map<String, Integer> cacheAges = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>(); // player_session_id -> player id
    private final Map<String, Integer> players = new HashMap<>(); // player token -> player id
    private final AtomicInteger nextPlayerId = new AtomicInteger(1001);
    private JSONObject setting = new JSONObject();
    private List<String> ngWords = new ArrayList<>(List.of("ngword"));
    private boolean requireSession;
    private boolean breakReqid;

    private X509Certificate certificate;
    private ServerSocket serverSocket;
    private ExecutorService workers;

    public GameServer() {
        installRoutes();
    }

    /** One started server for the whole JVM (it is never stopped). */
    public static synchronized GameServer shared() {
        if (shared == null) {
            shared = new GameServer();
            shared.start();
        }
        return shared;
    }

    public synchronized void start() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            gen.initialize(2048);
            KeyPair keys = gen.generateKeyPair();
            certificate = selfSigned(keys);
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            store.load(null, null);
            char[] pass = "stand-in".toCharArray();
            store.setKeyEntry("server", keys.getPrivate(), pass, new X509Certificate[] {certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            // The first provider's TLS: under Robolectric that is Conscrypt (the JDK's own TLS
            // cannot start once Conscrypt answers for EC parameters).
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            serverSocket = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in game server");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    workers.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        workers.shutdownNow();
    }

    public String baseUrl() {
        return "https://localhost:" + serverSocket.getLocalPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** A BKS key store holding just the server certificate as a trusted entry. */
    public byte[] certificateBks(String password) {
        try {
            KeyStore bks;
            try {
                bks = KeyStore.getInstance("BKS"); // registered under Robolectric
            } catch (KeyStoreException e) {
                bks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            }
            bks.load(null, null);
            bks.setCertificateEntry("server", certificate);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bks.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a route; method null or "*" takes any method, pattern is a regular expression over the
     * whole path. The newest route for a path wins; one with the same method and pattern is replaced.
     */
    public synchronized void route(String method, String pattern, Handler handler) {
        String m = method == null ? "*" : method;
        routes.removeIf(r -> r[0].equals(m) && ((Pattern) r[1]).pattern().equals(pattern));
        routes.add(0, new Object[] {m, Pattern.compile(pattern), handler});
    }

    // ---- what the tests read

    public List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    public Recorded last() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public Recorded last(String pathPrefix) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.startsWith(pathPrefix)) {
                return requests.get(i);
            }
        }
        return null;
    }

    public void clear() {
        requests.clear();
    }

    // ---- what the tests script

    /** The next request to path (queued, one per call) answers status with the error JSON. */
    public synchronized void failNext(String path, int status, String errorCode, String message) {
        failures.computeIfAbsent(path, p -> new ArrayDeque<>()).add(Reply.error(status, errorCode, message));
    }

    /** When on, requests without a session cookie this server issued (token paths aside) answer 401. */
    public synchronized void requireSession(boolean on) {
        requireSession = on;
    }

    /** Replies on paths starting with pathPrefix carry Cache-Control: max-age=seconds. */
    public synchronized void cacheMaxAge(String pathPrefix, int seconds) {
        cacheAges.put(pathPrefix, seconds);
    }

    /** When on, X-Sakasho-Reqid names another request id than the one received (a replay). */
    public synchronized void breakReqid(boolean on) {
        breakReqid = on;
    }

    /** Sets a member of the session answer's "setting" object. */
    public synchronized void setting(String key, Object value) {
        try {
            setting.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void ngWords(String... words) {
        ngWords = new ArrayList<>(List.of(words));
    }

    /** Forgets requests and every scripted answer; sessions and players stay. */
    public synchronized void reset() {
        clear();
        failures.clear();
        cacheAges.clear();
        setting = new JSONObject();
        ngWords = new ArrayList<>(List.of("ngword"));
        requireSession = false;
        breakReqid = false;
    }

    // ---- state the routes share

    /** The player id of a player token, given out on first sight. */
    public synchronized int playerIdFor(String playerToken) {
        return players.computeIfAbsent(playerToken, t -> nextPlayerId.getAndIncrement());
    }

    /** A new session for playerId; answers its player_session_id. */
    public synchronized String newSession(int playerId) {
        String id = randomToken();
        sessions.put(id, playerId);
        return id;
    }

    /** The player of the request's session cookie, or -1 when it has none this server issued. */
    public synchronized int sessionPlayer(Recorded request) {
        Integer id = sessions.get(request.cookie("player_session_id"));
        return id == null ? -1 : id;
    }

    public synchronized JSONObject setting() {
        try {
            return new JSONObject(setting.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<String> ngWords() {
        return new ArrayList<>(ngWords);
    }

    public String randomToken() {
        return new BigInteger(128, random).toString(16);
    }

    /** The default answer: what was received, as JSON. */
    public static Reply echo(Recorded request) throws JSONException {
        JSONObject out = new JSONObject().put("method", request.method).put("path", request.path)
                .put("query", new JSONObject(request.params()));
        if (request.body.length > 0) {
            Object json = request.json();
            out.put("body", json != null ? json : request.text());
        }
        return Reply.json(200, out);
    }

    // ---- HTTP

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] start = readLine(in).split(" ");
            if (start.length < 2) {
                return;
            }
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                            .add(line.substring(colon + 1).trim());
                }
            }
            String target = start[1];
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            String path;
            try {
                path = new URI(rawPath).getPath();
            } catch (Exception e) {
                path = rawPath;
            }
            String query = q < 0 ? "" : target.substring(q + 1);
            Recorded head = new Recorded(start[0], path, query, headers, new byte[0]);
            Recorded request = new Recorded(start[0], path, query, headers, readBody(in, head));
            requests.add(request);
            write(s.getOutputStream(), answer(request));
        } catch (IOException e) {
            // the client went away
        }
    }

    private Reply answer(Recorded request) {
        Reply reply;
        String reqid = request.param("_reqid");
        try {
            reply = scripted(request);
            if (reply == null) {
                reply = handlerFor(request).handle(request);
            }
        } catch (Exception e) {
            reply = Reply.error(500, "UNEXPECTED_ERROR", "stand-in server: " + e);
        }
        synchronized (this) {
            for (Map.Entry<String, Integer> age : cacheAges.entrySet()) {
                if (request.path.startsWith(age.getKey())) {
                    reply.header("Cache-Control", "max-age=" + age.getValue());
                    break;
                }
            }
            if (reqid != null) {
                String sent = breakReqid ? reqid + "0" : reqid;
                reply.header("X-Sakasho-Reqid",
                        Base64.getEncoder().encodeToString(sent.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return reply;
    }

    private synchronized Reply scripted(Recorded request) {
        ArrayDeque<Reply> queued = failures.get(request.path);
        if (queued != null && !queued.isEmpty()) {
            return queued.poll();
        }
        if (requireSession && !TOKEN_PATHS.matcher(request.path).matches() && sessionPlayer(request) < 0) {
            return Reply.error(401, "UNAUTHORIZED", "no valid player_session_id");
        }
        return null;
    }

    private synchronized Handler handlerFor(Recorded request) {
        for (Object[] r : routes) {
            if ((r[0].equals("*") || r[0].equals(request.method)) && ((Pattern) r[1]).matcher(request.path).matches()) {
                return (Handler) r[2];
            }
        }
        return GameServer::echo;
    }

    private static byte[] readBody(InputStream in, Recorded request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.header("Transfer-Encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
        } else if (request.header("Content-Length") != null) {
            body.write(in.readNBytes(Integer.parseInt(request.header("Content-Length").trim())));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        // Every status below 400, 302 included, gets the reason phrase OK and every other status
        // gets Error, not the standard phrases such as Found or Unauthorized; in HTTP/1.1 the
        // status code, not the phrase, carries the meaning.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                .append(reply.status < 400 ? " OK" : " Error").append("\r\n");
        for (String[] h : reply.headers) {
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        // Each connection carries one request and is closed after its reply, announced by
        // Connection: close, whereas HTTP/1.1 connections stay open by default; no Date header is
        // sent, which an HTTP/1.1 origin server with a clock includes.
        head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    // ---- setup

    private static X509Certificate selfSigned(KeyPair keys) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=localhost");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(now));
        tbsGen.setIssuer(name);
        tbsGen.setSubject(name);
        tbsGen.setStartDate(new Time(new Date(now - 86_400_000L)));
        tbsGen.setEndDate(new Time(new Date(now + 3650L * 86_400_000L)));
        tbsGen.setSignature(algorithm);
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        GeneralNames san = new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
        tbsGen.setExtensions(new Extensions(Extension.create(Extension.subjectAlternativeName, false, san)));
        TBSCertificate tbs = tbsGen.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(keys.getPrivate());
        signer.update(tbs.getEncoded(ASN1Encoding.DER));
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, algorithm, new DERBitString(signer.sign())})
                .getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** Calls install(GameServer) of every *Routes class beside this one. */
    private void installRoutes() {
        File dir;
        try {
            dir = new File(GameServer.class.getResource("GameServer.class").toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in routes are looked up in a class folder", e);
        }
        String[] names = dir.list((d, n) -> n.endsWith("Routes.class") && !n.contains("$"));
        Arrays.sort(names);
        for (String n : names) {
            try {
                Class.forName(GameServer.class.getPackageName() + "." + n.substring(0, n.length() - 6))
                        .getMethod("install", GameServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("routes " + n, e);
            }
        }
    }
}
