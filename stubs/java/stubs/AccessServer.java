/*
 * Stand-in for the access server (TCP 127.0.0.1:9500, "access-server.example"). It reads the frame
 * CredentialClient writes (01 02, length low and high byte, then AES-256-CBC under the client's key
 * and IV), checks DeviceNo / UserNo / UserKey against stubs/enrolment.txt and that PassID is set,
 * and answers framed and encrypted the same way: a "Desc=<why>" line, then "Result=0"
 * (registered) or "Result=1" (refused).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccessServer {
    /** The client's shared key and IV (all zero bytes). */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    private final ServerSocket socket;
    /** Pass ids registered so far, as "DeviceNo/UserNo/PassID/Format". */
    public final List<String> registered = new CopyOnWriteArrayList<>();

    private AccessServer(int port) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "access-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static AccessServer start(int port) throws IOException {
        return new AccessServer(port);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] header = new byte[4];
        in.readFully(header);
        if (header[0] != 1 || header[1] != 2) {
            return;
        }
        byte[] body = new byte[(header[2] & 0xFF) + (header[3] & 0xFF) * 256];
        in.readFully(body);
        String request = new String(crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", body), StandardCharsets.UTF_8).trim();
        String reply = verdict(request);
        byte[] plain = reply.getBytes(StandardCharsets.UTF_8);
        // zero-padded to whole blocks: the client decrypts without padding and cuts at the first 0
        byte[] padded = new byte[(plain.length / 16 + 1) * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", padded);
        byte[] frame = new byte[encrypted.length + 4];
        frame[0] = 1;
        frame[1] = 2;
        frame[2] = (byte) (encrypted.length % 256);
        frame[3] = (byte) (encrypted.length / 256);
        System.arraycopy(encrypted, 0, frame, 4, encrypted.length);
        OutputStream out = client.getOutputStream();
        out.write(frame);
        out.flush();
    }

    private String verdict(String request) throws IOException {
        if (!request.startsWith("Credential?")) {
            return "Desc=Unknown request\nResult=1\n";
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.substring("Credential?".length()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String device = fields.getOrDefault("DeviceNo", "");
        String user = fields.getOrDefault("UserNo", "");
        String key = fields.getOrDefault("UserKey", "");
        String knownKey = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.enrolment", "stubs/enrolment.txt")))) {
            String[] cols = line.trim().split("\\s+");
            if (!line.startsWith("#") && cols.length == 3 && cols[0].equals(device) && cols[1].equals(user)) {
                knownKey = cols[2];
            }
        }
        if (knownKey == null) {
            return "Desc=Unknown device or user\nResult=1\n";
        }
        if (!knownKey.equals(key)) {
            return "Desc=Wrong user key\nResult=1\n";
        }
        String passId = fields.getOrDefault("PassID", "");
        if (passId.isEmpty()) {
            return "Desc=No pass ID\nResult=1\n";
        }
        registered.add(device + "/" + user + "/" + passId + "/" + fields.getOrDefault("Format", ""));
        return "Desc=Registered\nResult=0\n";
    }

    private static byte[] crypt(int mode, String transformation, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }
}
