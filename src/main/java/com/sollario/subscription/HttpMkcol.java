/*
 * HttpClient request type for the WebDAV MKCOL method, which asks the server to create a
 * collection at the given URI. getMethod always reports "MKCOL".
 */
package com.sollario.subscription;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMkcol extends HttpEntityEnclosingRequestBase{
    public static final String METHOD_NAME = "MKCOL";

    public HttpMkcol() {
        super();
    }

    public HttpMkcol(final URI uri) {
        super();
        setURI(uri);
    }

    /**
     * @throws IllegalArgumentException if the uri is invalid.
     */
    public HttpMkcol(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
