/*
 * A stand-in for the outside bookmark service (the "URL shortener" that the wallet's bookmark
 * retrieve URL names), which cannot be had. JDK only; run it with
 *
 *     java stubs/bookmark/BookmarkService.java [port]        (default port 60007)
 *
 * and give the wallet the same port with -Dtakamaka.bookmark.port=PORT when it is not 60007.
 * It listens on 127.0.0.1 under /retrive/ and keeps what it stores in memory only:
 *
 * - create: POST /retrive/ with the body transaction=HEX, where HEX is the hex of the JSON
 *   {"transactionJson":"...","apiUrl":"..."} that the wallet also sends to the node's /bookmark.
 *   It stores the signer's address (the publicKey of the signed transaction) under its hash, the
 *   lower-case hex SHA3-384 of the address text, and answers {"valid":true,"hash384":"HASH"}.
 *   Unlike the node it does not check the signature.
 * - retrieve: POST (or GET) /retrive/HASH answers the address text, or 404 when it is unknown.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarkService {

    private static final String PATH = "/retrive/";
    private static final Map<String, String> ADDRESSES = new ConcurrentHashMap<>();
    // the publicKey field of the transaction JSON, which sits escaped once inside the request JSON
    private static final Pattern PUBLIC_KEY = Pattern.compile(Pattern.quote("\\\"publicKey\\\":\\\"") + "([A-Za-z0-9_.=-]+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 60007;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, BookmarkService::handle);
        server.start();
        System.out.println("Bookmark service at http://127.0.0.1:" + port + PATH);
    }

    private static void handle(HttpExchange he) throws IOException {
        String body = new String(he.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String hash = he.getRequestURI().getPath().substring(PATH.length());
        String request = parameter(body, "transaction");
        int status = 200;
        String answer;
        if (request != null) {
            String address = null;
            try {
                Matcher m = PUBLIC_KEY.matcher(new String(HexFormat.of().parseHex(request), StandardCharsets.UTF_8));
                address = m.find() ? m.group(1) : null;
            } catch (IllegalArgumentException ex) {
                // not hex: refused below
            }
            if (address == null) {
                status = 400;
                answer = "{\"valid\":false}";
            } else {
                String addressHash = sha3384(address);
                ADDRESSES.put(addressHash, address);
                answer = "{\"valid\":true,\"hash384\":\"" + addressHash + "\"}";
            }
        } else {
            answer = ADDRESSES.get(hash);
            if (answer == null) {
                status = 404;
                answer = "";
            }
        }
        System.out.println(he.getRequestMethod() + " " + he.getRequestURI() + " -> " + status);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        he.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = he.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The value of key in a k=v&k2=v2 body; null when it is not there.
     */
    private static String parameter(String body, String key) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String sha3384(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-384").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
