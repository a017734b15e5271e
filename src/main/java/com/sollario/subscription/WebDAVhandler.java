package com.sollario.subscription;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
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
        try (CloseableHttpClient client = createClient(uri);
                CloseableHttpResponse response = client.execute(mkcol)) {
            int status = response.getStatusLine().getStatusCode();
            Log.d(TAG, "MKCOL " + uri + ": " + status);
            if (status != HttpStatus.SC_CREATED && status != HttpStatus.SC_METHOD_NOT_ALLOWED) {
                throw new IOException("MKCOL " + uri + " failed, status: " + status);
            }
        }
    }

    private CloseableHttpClient createClient(URI uri) throws GeneralSecurityException {
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(HTTP_TIMEOUT).setSocketTimeout(HTTP_TIMEOUT).build());
        if (mUser != null && mPassword != null) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            // only for the collection's own server (host, and port where the URL names one)
            credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
                    new UsernamePasswordCredentials(mUser, mPassword));
            builder.setDefaultCredentialsProvider(credentials);
        }
        SSLContext ssl = mTrustAllSSLCerts
                ? SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build()
                : SSLContexts.createDefault();
        builder.setSSLSocketFactory(new TlsSocketFactory(ssl, !mTrustAllSSLCerts));
        return builder.build();
    }

    /**
     * TLS sockets for https. HttpClient's own SSLConnectionSocketFactory can't be loaded beside the
     * platform's older org.apache.http.conn.ssl classes, so this one layers the JDK's TLS socket
     * and has it check the host name unless all certificates are trusted.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLContext mSsl;
        private final boolean mVerifyHost;

        TlsSocketFactory(SSLContext ssl, boolean verifyHost) {
            mSsl = ssl;
            mVerifyHost = verifyHost;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            Socket socket = sock != null ? sock : createSocket(context);
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) mSsl.getSocketFactory().createSocket(socket, target, port, true);
            if (mVerifyHost) {
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            ssl.startHandshake();
            return ssl;
        }
    }
}
