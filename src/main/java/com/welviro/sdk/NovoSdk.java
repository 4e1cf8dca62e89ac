/*
 * Holds process-wide SDK state in static fields and can extend TLS trust with certificates from a
 * bundled keystore. init must run first: it creates the Handler and the SessionStore and stores
 * the RestConfiguration. It then builds an SSLContext whose trust manager consults the keystore
 * before the system store, and hands that context's socket factory to the configuration. The
 * getters simply return what init stored.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Handler;

import com.welviro.sdk.rest.RestConfiguration;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * NovoSDK Initializer
 */
public class NovoSdk {

    /**
     * Null until init runs, like the other two static fields.
     */
    private static SessionStore sessionManager;
    private static RestConfiguration configuration;
    private static Handler handler;

    public static void init(Context context, RestConfiguration config) {

        // new Handler() binds to the Looper of the calling thread, so init must be called on a
        // thread that has one.
        handler = new Handler();
        sessionManager = SessionStore.forContext(context);
        // configuration must be assigned before installKeystoreTrust runs, since that method reads
        // it.
        configuration = config;

        // install additional trusted certificates from keystore
        installKeystoreTrust(context);
    }

    public static ObjectMapper getObjectMapper() {
        // Unlike the other getters, which return null before init, this one fails fast with
        // IllegalStateException.
        if (configuration == null) {
            throw new IllegalStateException("NovoSDK has not been initialized!");
        }
        return configuration.getObjectMapper();
    }

    public static RestConfiguration getConfiguration() {
        return configuration;
    }

    public static SessionStore getSessionManager() {
        return sessionManager;
    }

    public static Handler getHandler() {
        return handler;
    }

    private static void installKeystoreTrust(Context context) {

        // get the keystore data from the resource
        int keystoreResourceId = configuration.getKeystoreResourceId();
        // A resource id of zero means no keystore, and this method then sets neither the socket
        // factory nor the host name verifier.
        if (keystoreResourceId != 0) {
            InputStream stream = null;
            try {

                // read keystore stream
                stream = context.getResources().openRawResource(keystoreResourceId);
                // The raw resource must hold a keystore in BKS format for load to succeed.
                KeyStore keystore = KeyStore.getInstance("BKS");
                keystore.load(stream, "KEYSTORE_PASSWORD".toCharArray());

                // create trust manager that uses both system and keystore trust
                TrustManager trustManagers[] = {new CombinedTrustManager(keystore)};

                // create an ssl context with the combined trust manager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make the context use the provider
                // defaults for both.
                sslContext.init(null, trustManagers, null);

                // set the new ssl socket factory for all requests
                configuration.setNovoSocketFactory(sslContext.getSocketFactory());

                // set the host name verifier
                configuration.setNovoHostNameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            } catch (Exception e) {
            } finally {
                // The stream is closed on every path, including after a failed load.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Trust manager that accepts certificates trusted by either the keystore or the system.
     */
    private static class CombinedTrustManager implements X509TrustManager {

        /**
         * createTrustManager(null) yields a manager over the platform's default trusted
         * certificates, because a null KeyStore makes TrustManagerFactory fall back to them.
         */
        private final X509TrustManager systemTrustManager = createTrustManager(null);
        private final X509TrustManager keystoreTrustManager;
        private final X509Certificate[] acceptedIssuers;

        public CombinedTrustManager(KeyStore keystore) throws GeneralSecurityException {
            keystoreTrustManager = createTrustManager(keystore);

            X509Certificate[] installedTrustedIssuers = systemTrustManager.getAcceptedIssuers();
            X509Certificate[] keystoreTrustedIssuers = keystoreTrustManager.getAcceptedIssuers();
            acceptedIssuers = Arrays.copyOf(installedTrustedIssuers, installedTrustedIssuers.length + keystoreTrustedIssuers.length);
            System.arraycopy(keystoreTrustedIssuers, 0, acceptedIssuers, installedTrustedIssuers.length, keystoreTrustedIssuers.length);
        }

        private X509TrustManager createTrustManager(KeyStore keystore) throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keystore);
            // Takes only the first manager the factory returns and casts it to X509TrustManager,
            // so any other type throws ClassCastException.
            return (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A chain accepted by the keystore manager passes at once; otherwise the system
            // manager decides, and its CertificateException is what the caller sees if both
            // reject.
            try {
                keystoreTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                systemTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // Same order as for client chains: keystore first, then the system store, whose
                // exception propagates if it also rejects.
                keystoreTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                systemTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
