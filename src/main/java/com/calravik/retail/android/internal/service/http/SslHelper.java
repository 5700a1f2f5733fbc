/*
 * Supplies TLS helpers for an HttpsURLConnection: a socket factory from a new TLS context and a
 * hostname verifier. The context is initialized with null key and trust managers, which JSSE
 * treats as the installed defaults, and the verifier hands each check to the connection class's
 * default verifier.
 */
package com.calravik.retail.android.internal.service.http;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class SslHelper {
    private static final TrustManager trustManagers[] = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(final java.security.cert.X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(
                final java.security.cert.X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[] {};
        }
    } };

    /**
     * Builds a new context on each call; a missing TLS provider or an init failure becomes an
     * IllegalStateException carrying the cause.
     */
    public static SSLSocketFactory createSocketFactory() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            return sc.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't instantiate socket factory", e);
        }
    }

    /**
     * Looks up the default verifier at each check, so a later change of the default also changes
     * this verifier's answers.
     */
    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
        }
    };

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
