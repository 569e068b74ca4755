package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Gravatar: GET /avatar/{md5 of the address}[.ext] serves the picture registered for that
 * address, and 404 for any other (the app asks with d=404).
 */
public final class Gravatar {
    static final String HOST = "www.gravatar.com";

    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    /** Registers a PNG picture for an address; Gravatar hashes the trimmed, lower-case address. */
    public void register(String email, byte[] png) {
        pictures.put(md5(email.trim().toLowerCase()), png);
    }

    void handle(Req req) throws IOException {
        byte[] picture = null;
        if (req.method.equals("GET") && req.path.startsWith("/avatar/")) {
            String hash = req.path.substring("/avatar/".length()).replaceFirst("\\.[a-z]+$", "");
            picture = pictures.get(hash.toLowerCase());
        }
        if (picture == null) {
            req.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            req.send(200, "image/png", picture);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
