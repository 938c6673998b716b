/*
 * Builds a single TLS SSLContext for the server from one JKS keystore. The keystore is fetched
 * from the URL held in the server configuration and supplies both the key managers and the trust
 * managers. init must run first to capture that configuration. The first synchronized call to
 * getSSLContext constructs the instance, which reads the keystore password, loads the keystore,
 * derives both manager sets from it and initialises the context. All state is static, so every
 * later call returns the same context.
 */
package server;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the SSLContext used by the Server's SSL socket factory.
 * The keystore is loaded from a URL and used for both the key managers
 * and the trust managers.
 *
 * This class is a singleton; the context is built on first request.
 */
public class ServerSSLContext {
    private static final Logger log = LoggerFactory.getLogger(ServerSSLContext.class);

    private static ServerSSLContext instance = null;

    private static SSLContext sslc = null;
    private static ServerConfig sc = null;
    private static KeyStore ks = null;
    private static char[] caPassword = null;
    private static KeyManager[] kma = null;
    private static TrustManager[] tma = null;

    /**
     * Must be called before the first getSSLContext, because loadKeyStore reads the keystore URL
     * from the configuration captured here.
     */
    public static void init(Server s) {
        sc = s.getConfig();
    }


    private void loadKeyStore() throws Exception {
        URL urlKeyStore = new URL(sc.getServerSSLKeyStoreURLString());
        log.info("Loading keystore from " + urlKeyStore.toString());
        InputStream isKeyStore = urlKeyStore.openStream();
        ks = KeyStore.getInstance("JKS");
        // The same password opens the keystore here and later unlocks its private keys in
        // loadKeyManagers, so it is read before either step.
        ks.load(isKeyStore, caPassword);
    }

    private void loadKeyManagers() throws Exception {
        KeyManagerFactory f = KeyManagerFactory.getInstance("SunX509");
        f.init(ks, caPassword);
        kma = f.getKeyManagers();
    }

    private void loadTrustManagers() throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance("SunX509");
        f.init(ks);
        tma = f.getTrustManagers();
    }

    protected ServerSSLContext() {
        try {
            caPassword = PKCrypto.getKSPassword().toCharArray();
            // The keystore must be loaded first, because both manager factories are initialised
            // from it.
            loadKeyStore();
            loadKeyManagers();
            loadTrustManagers();
            sslc = SSLContext.getInstance("TLS");
            // A null third argument makes JSSE use its default source of randomness.
            sslc.init(kma, tma, null);
        }
        catch (Exception e) {
            e.printStackTrace();
            Debug.fail();
        }
    }

    public static synchronized SSLContext getSSLContext() {

        // Synchronization ensures only one thread builds the instance, and the returned context
        // lives in a static field filled by the constructor.
        if (instance == null) {
            instance = new ServerSSLContext();
        }
        return sslc;
    }

}
