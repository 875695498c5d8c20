// STAND-IN: the maker's update server, which can't be had. A local HTTP server (the JDK's own) that
// answers UpgradeTest with the update description it reads from a file at each request.
package com.welrerio.homeani.upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Serves the newest version of one package at {@code /upgrade}. The description file is a
 * properties file: {@code package}, {@code version_code}, {@code size} (bytes), {@code url} and
 * {@code release_note}. A request for another package (query {@code package}) gets 404, an
 * unreadable file 500; otherwise the answer is the description in the same format.
 * Run alone: {@code java ... com.welrerio.homeani.upgrade.UpdateServer PORT FILE}.
 */
public class UpdateServer {
    private final HttpServer mServer;
    private final File mDescription;

    private UpdateServer(File description, int port) throws Exception {
        mDescription = description;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/upgrade", this::answer);
        mServer.start();
    }

    /** Starts a server on this machine; port 0 takes a free one. */
    public static UpdateServer start(File description, int port) throws Exception {
        return new UpdateServer(description, port);
    }

    /** The address UpgradeTest is to ask. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/upgrade";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        byte[] body = new byte[0];
        try {
            Properties description = new Properties();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(mDescription), "UTF-8")) {
                description.load(in);
            }
            String asked = queryParameter(exchange.getRequestURI().getRawQuery(), "package");
            if (asked != null && !asked.equals(description.getProperty("package"))) {
                status = 404;
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                description.store(writer, null);
                writer.flush();
                body = out.toByteArray();
            }
        } catch (Exception e) {
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) throws Exception {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = start(new File(args[1]), Integer.parseInt(args[0]));
        System.out.println("update server at " + server.getUrl());
    }
}
