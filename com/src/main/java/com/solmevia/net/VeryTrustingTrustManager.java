package com.solmevia.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate, including self signed
 * certificates, for links to remote mail servers when the options accept
 * self signed certificates.
 */
public class VeryTrustingTrustManager implements X509TrustManager {
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
