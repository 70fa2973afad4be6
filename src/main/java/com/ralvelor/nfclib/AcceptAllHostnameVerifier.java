package com.ralvelor.nfclib;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates host name checks to the platform's default verifier.
 */
final class AcceptAllHostnameVerifier implements HostnameVerifier {
    public final boolean verify(String paramString, SSLSession paramSSLSession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(paramString, paramSSLSession);
    }
}
