/*
 * X509TrustManager whose client and server checks accept every chain without looking at it, and
 * which lists no accepted issuers.
 */
package net.melroro.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager
{
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] {};
    }
}
