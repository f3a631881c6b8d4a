/*
 * Builds TLS contexts that each trust only one CA certificate bundled in the app assets, one
 * context per numbered provider. Each context is cached after its first successful load.
 * getContext maps 1 and 2 to their certificate files and any other value to null.
 * WebSocketConnection asks for provider 2.
 */
package net.melroro.ssl;

import android.util.Log;

import com.quanenor.tma.application.App;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslContextFactory
{
    static private SSLContext sectigoContext, nazwaContext;

    /**
     * Loads on first use. A failed load leaves the field null, so the next call tries to load
     * again.
     */
    private static SSLContext getSectigoContext()
    {
        if (sectigoContext == null)
        {
            sectigoContext = loadContext("cert/ca-sectigo-tiskelcloud.crt");
        }
        return sectigoContext;
    }

    private static SSLContext getNazwaContext()
    {
        if (nazwaContext == null)
        {
            nazwaContext = loadContext("cert/ca-nazwapl-quanenor.crt");
        }
        return nazwaContext;
    }

    /**
     * Uses trust managers of the platform's default algorithm, initialised from the given
     * keystore, so only chains that end at that keystore's certificates pass.
     */
    private static TrustManager[] createTrustManagers(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManager[] trustManagers = null;

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keystore);
        trustManagers = tmf.getTrustManagers();

        return trustManagers;
    }

    /**
     * Reads one X.509 certificate from the named asset and stores it as the only entry, "ca", in
     * an empty keystore. It then starts a TLS context with those trust managers and no key
     * managers. Any exception is logged and null is returned.
     */
    private static SSLContext loadContext(String filename)
    {
        SSLContext tmWebSocketContext = null;

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caIn = App.getInstance().getAssets().open(filename);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caIn);
                Log.i("SSLContextFactory", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caIn.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            tmWebSocketContext = SSLContext.getInstance("TLS");
            tmWebSocketContext.init(null, createTrustManagers(keyStore), null);
        }
        catch (Exception e)
        {
            Log.d("SSLContextFactory", e.toString());
        }

        return tmWebSocketContext;
    }

    /**
     * Returns null for any provider other than 1 or 2, and callers must handle that.
     */
    public static SSLContext getContext(int provider)
    {
        if (provider == 1)
        {
            return getNazwaContext();
        }
        else if (provider == 2)
        {
            return getSectigoContext();
        }
        else
            return null;
    }
}
