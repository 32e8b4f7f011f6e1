/*
 * Stand-in for the cloud service (HTTPS on 127.0.0.1:8080, key from stubs/tls-key.sh) with both protocols the app speaks:
 * RemoteCloudApi's GET /device/register and /device/credential, and CloudRegistrar's POST
 * /device/register and /device/refresh. It keeps a registry of devices, issues each a card number
 * (the pass id) and derives its kmd from the site key in stubs/site.properties.
 */
package stubs;

import app.securestore.HexCodec;
import app.securestore.Sha256;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudServer {
    public static final String NAME = "cloud-stand-in";
    private static final Properties SITE = new Properties();

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextCard = new AtomicInteger(Integer.parseInt(site("firstCardNumber")));
    /** Devices by uid (hex) -> card number. */
    private final Map<String, Integer> cards = new ConcurrentHashMap<>();
    /** CloudRegistrar devices: identity key hash -> uid (hex). */
    private final Map<String, String> byHash = new ConcurrentHashMap<>();
    private final KeyPair keyPair;
    private final byte[] certificate;

    private CloudServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
        certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=" + NAME), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L * 365),
                new X500Name("CN=" + NAME), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/device/register", handle(this::register));
        server.createContext("/device/credential", handle(this::credential));
        server.createContext("/device/refresh", handle(this::refresh));
        server.start();
    }

    /** TLS with the key in the file that the app's JVM trusts (-Djavax.net.ssl.trustStore). */
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static CloudServer start(int port) throws Exception {
        return new CloudServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    static synchronized String site(String key) {
        if (SITE.isEmpty()) {
            try (InputStream in = new FileInputStream(System.getProperty("stubs.site", "stubs/site.properties"))) {
                SITE.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return SITE.getProperty(key);
    }

    /** The kmd the site key gives for a device uid: HMAC-SHA256(site key, uid), first 16 bytes. */
    public static byte[] kmdFor(byte[] uid) {
        return Arrays.copyOf(hmacSha256(HexCodec.hexToBytes(site("siteKey")), uid), 16);
    }

    /** HMAC-SHA256 under the key over the parts, one after the other. */
    static byte[] hmacSha256(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cp of a pass: the card format and card number, "W36-9;20001" in UTF-8. */
    public static byte[] cpFor(String format, int card) {
        return (format + ";" + card).getBytes(StandardCharsets.UTF_8);
    }

    private String newDevice() {
        byte[] uid = new byte[8];
        random.nextBytes(uid);
        String hex = HexCodec.bytesToHex(uid);
        cards.put(hex, nextCard.getAndIncrement());
        return hex;
    }

    private void register(HttpExchange exchange) throws Exception {
        if ("GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, new JSONObject(Map.of("uid", newDevice())));
            return;
        }
        JSONObject body = new JSONObject(read(exchange));
        String hash = body.optString("hash").trim();
        if (hash.isEmpty() || body.optString("pubKey").trim().isEmpty()) {
            reply(exchange, 400, new JSONObject(Map.of("error", "pubKey and hash are required")));
            return;
        }
        byHash.computeIfAbsent(hash, h -> newDevice());
        Map<String, Object> answer = new HashMap<>();
        answer.put("serverPubKey", Base64.getEncoder().encodeToString(certificate));
        answer.put("serverPubKeyHash", Base64.getEncoder().encodeToString(Sha256.sha256(keyPair.getPublic().getEncoded())));
        answer.put("name", NAME);
        reply(exchange, 200, new JSONObject(answer));
    }

    private void credential(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String uid = query.getOrDefault("uid", "").toUpperCase();
        Integer card = cards.get(uid);
        if (card == null) {
            reply(exchange, 404, "unknown uid", "text/plain");
            return;
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("kmd", HexCodec.bytesToHex(kmdFor(HexCodec.hexToBytes(uid))));
        answer.put("cp", HexCodec.bytesToHex(cpFor(query.getOrDefault("format", "W36-9"), card)));
        answer.put("badgeid", String.valueOf(card));
        reply(exchange, 200, new JSONObject(answer));
    }

    private void refresh(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(read(exchange));
        String uid = byHash.get(body.optString("hash").trim());
        if (uid == null || !NAME.equals(body.optString("name"))) {
            reply(exchange, 404, "unknown device", "text/plain");
            return;
        }
        int card = cards.get(uid);
        String kmd = HexCodec.bytesToHex(kmdFor(HexCodec.hexToBytes(uid)));
        JSONObject access = new JSONObject(Map.of("kmd", kmd, "cp", HexCodec.bytesToHex(cpFor("W36-9", card))))
                .put("meta", new JSONArray().put("passid:" + card));
        JSONObject keyset = new JSONObject(Map.of("kmd", kmd, "cp", HexCodec.bytesToHex(cpFor("KEYSET", card))))
                .put("meta", new JSONArray().put("keyset:01"));
        JSONObject answer = new JSONObject().put("deviceId", uid)
                .put("payloads", new JSONObject().put("access", access).put("keyset", keyset));
        reply(exchange, 200, answer);
    }

    private interface Route {
        void serve(HttpExchange exchange) throws Exception;
    }

    private static com.sun.net.httpserver.HttpHandler handle(Route route) {
        return exchange -> {
            try {
                route.serve(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        reply(exchange, status, json.toString(), "application/json");
    }

    /** Errors for an unknown device come as plain text, as a web server's own error pages do. */
    private static void reply(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
