/*
 * Implements X509TrustManager by looking up the platform's default trust manager on every call and
 * forwarding each check to it. The lookup initialises the default TrustManagerFactory with a null
 * KeyStore and uses the first X509TrustManager it returns.
 */
package com.ralvelor.nfclib;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates certificate checks to the platform's default trust manager.
 */
final class PlatformTrustManager implements X509TrustManager {

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when the factory offers no X509 manager; lookup failures from the factory are
        // wrapped just above instead.
        throw new CertificateException("No default X509TrustManager available");
    }

    public final X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // A failed lookup yields an empty issuer list instead of an exception.
            return new X509Certificate[0];
        }
    }

    public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Lookup failures surface here as CertificateException, the same type a rejected chain
        // throws.
        platformTrustManager().checkServerTrusted(certs, authType);
    }

    public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(certs, authType);
    }
}
