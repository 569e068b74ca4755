/*
 * Stand-in for the outside servers the app talks to: the email relay, Gravatar, the blog/website
 * platform API, Dropbox API v2, Google Drive v2, Evernote and HockeyApp's crash upload. One small
 * server on 127.0.0.1:443 (HTTPS) and :80 (HTTP) that keeps what it receives in memory and
 * answers from it. Requests are sent to the stand-in by Host header; the run points the real host
 * names at 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate made by
 * stubs/make-certs.sh.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Standin {
    /** Folder with server.p12 (made by stubs/make-certs.sh); -Dstandin.certs overrides it. */
    static final String CERTS = System.getProperty("standin.certs", "target/certs");
    /** The loopback address the names in the run's hosts file point at. */
    static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    static final char[] PASSWORD = "changeit".toCharArray();

    private static final EmailRelay RELAY = new EmailRelay();
    private static final Gravatar GRAVATAR = new Gravatar();
    private static final Platform PLATFORM = new Platform();
    private static final Dropbox DROPBOX = new Dropbox();
    private static final Drive DRIVE = new Drive();
    private static final Evernote EVERNOTE = new Evernote();
    private static final Hockey HOCKEY = new Hockey();
    /** Tokens a test declared expired, or that a service revoked: every service refuses them. */
    private static final Set<String> EXPIRED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static boolean started;

    private Standin() {
    }

    /** Starts both listeners once; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", Standin::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "standin");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server could not start: it needs root for ports 80/443 and "
                    + CERTS + "/server.p12 from stubs/make-certs.sh", e);
        }
    }

    public static EmailRelay relay() {
        return RELAY;
    }

    public static Gravatar gravatar() {
        return GRAVATAR;
    }

    public static Platform platform() {
        return PLATFORM;
    }

    public static Dropbox dropbox() {
        return DROPBOX;
    }

    public static Drive drive() {
        return DRIVE;
    }

    public static Evernote evernote() {
        return EVERNOTE;
    }

    public static Hockey hockey() {
        return HOCKEY;
    }

    /** Makes every service refuse this token from now on, as when a sign-in has expired. */
    public static void expire(String token) {
        EXPIRED.add(token);
    }

    static boolean isExpired(String token) {
        return EXPIRED.contains(token);
    }

    /**
     * The server's TLS runs on Conscrypt when it is there (Robolectric installs it first): a JDK
     * TLS server in a JVM whose first provider is Conscrypt fails its first handshake.
     */
    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTS + "/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, PASSWORD);
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) {
            try {
                conscrypt = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError absent) {
                conscrypt = null;
            }
        }
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) {
        try {
            Req req = new Req(exchange);
            String host = req.host;
            if (host.equals(EmailRelay.HOST)) {
                RELAY.handle(req);
            } else if (host.equals(Gravatar.HOST)) {
                GRAVATAR.handle(req);
            } else if (host.endsWith(".dropboxapi.com")) {
                DROPBOX.handle(req);
            } else if (host.equals(Drive.HOST)) {
                DRIVE.handle(req);
            } else if (host.endsWith("evernote.com")) {
                EVERNOTE.handle(req);
            } else if (host.equals(Hockey.HOST)) {
                HOCKEY.handle(req);
            } else {
                PLATFORM.handle(req);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Req.send(exchange, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
            } catch (Exception ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }
}
