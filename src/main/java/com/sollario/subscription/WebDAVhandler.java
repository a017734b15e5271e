package com.sollario.subscription;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Creates WebDAV collections on the report server with MKCOL, sent through Apache HttpClient.
 */
public class WebDAVhandler {
    private static final String TAG = WebDAVhandler.class.getSimpleName();
    private static final int HTTP_TIMEOUT = 60 * 1000;

    private final String mBaseUrl;
    private final String mUser;
    private final String mPassword;
    private boolean mTrustAllSSLCerts = false;

    /**
     * @param baseUrl URL that relative collection URLs are resolved against; empty for absolute URLs
     * @param user user name, or null for no credentials
     * @param password password, or null for no credentials
     */
    public WebDAVhandler(String baseUrl, String user, String password) {
        mBaseUrl = baseUrl;
        mUser = user;
        mPassword = password;
    }

    public void setTrustAllSSLCerts(boolean trustAll) {
        mTrustAllSSLCerts = trustAll;
    }

    /**
     * Creates the collection at the URL. A collection that exists already (405) is no error; any
     * other status than 201 throws.
     */
    public void mkCol(String url) throws IOException, GeneralSecurityException {
        URI uri = TextUtils.isEmpty(mBaseUrl) ? URI.create(url) : URI.create(mBaseUrl).resolve(url);
        HttpMkcol mkcol = new HttpMkcol(uri);
        String ua = SubscriptionService.getUserAgent();
        if (!TextUtils.isEmpty(ua)) {
            mkcol.setHeader("User-Agent", ua);
        }
        try (CloseableHttpClient client = createClient();
                CloseableHttpResponse response = client.execute(mkcol)) {
            int status = response.getStatusLine().getStatusCode();
            Log.d(TAG, "MKCOL " + uri + ": " + status);
            if (status != HttpStatus.SC_CREATED && status != HttpStatus.SC_METHOD_NOT_ALLOWED) {
                throw new IOException("MKCOL " + uri + " failed, status: " + status);
            }
        }
    }

    private CloseableHttpClient createClient() throws GeneralSecurityException {
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(HTTP_TIMEOUT).setSocketTimeout(HTTP_TIMEOUT).build());
        if (mUser != null && mPassword != null) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(mUser, mPassword));
            builder.setDefaultCredentialsProvider(credentials);
        }
        if (mTrustAllSSLCerts) {
            SSLContext ssl = SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(ssl, NoopHostnameVerifier.INSTANCE));
        }
        return builder.build();
    }
}
