package com.sollario.device;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's local REST service (QbicSmilUtils.STR_LOCAL_HOST, 127.0.0.1:8080),
 * which is part of the device and not rebuilt. It keeps the last JSON body POSTed or PUT to
 * each path, answers a GET of that path with it, forgets it on DELETE and answers 404 for a
 * path it holds nothing for. Every request is logged (method, path, body).
 */
public class DeviceRestService {
    private static final String TAG = "DeviceRestService";
    /** The listening server, kept where a copy of this class from another class loader finds it. */
    private static final String PROP_SERVER = DeviceRestService.class.getName() + ".server";

    private static DeviceRestService sInstance = null;

    private final HttpServer mServer;
    private final Map<String, String> mBodies = new ConcurrentHashMap<String, String>();

    private DeviceRestService(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts the service once per process; later calls return the running one.
     */
    public static synchronized DeviceRestService start(int port) throws IOException {
        if (sInstance == null) {
            // a sandbox with its own copy of this class may hold the port: take it over
            Object other = System.getProperties().get(PROP_SERVER);
            if (other instanceof HttpServer) {
                ((HttpServer) other).stop(0);
            }
            sInstance = new DeviceRestService(port);
            System.getProperties().put(PROP_SERVER, sInstance.mServer);
            Log.d(TAG, "listening on 127.0.0.1:" + port);
        }
        return sInstance;
    }

    public void stop() {
        synchronized (DeviceRestService.class) {
            mServer.stop(0);
            System.getProperties().remove(PROP_SERVER, mServer);
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Log.i(TAG, method + " " + path + " " + body);

        int code = 200;
        String answer;
        if ("POST".equals(method) || "PUT".equals(method)) {
            mBodies.put(path, body);
            answer = body;
        } else if ("GET".equals(method)) {
            answer = mBodies.get(path);
        } else if ("DELETE".equals(method)) {
            answer = mBodies.remove(path);
        } else {
            code = 405;
            answer = "";
        }
        if (answer == null) {
            code = 404;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
