/*
 * Stand-in for the update feed at https://updates.example: a loopback HTTP server on the JDK's
 * HttpServer that serves a folder's files (/android/latest.json, /android/Pro-Cut-<version>.apk),
 * and a JVM-wide URL stream handler, installed by the console and the tests through Device.boot,
 * that carries https://updates.example/... to it; every other https URL keeps the JDK's handler.
 * publish() fills the folder as a release would: the archive, and latest.json with its version,
 * version code, file name, size, SHA-256 and the SHA-256 of its signing certificate.
 */
package com.calsaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer {
    private static final String HOST = "updates.example";
    /** JVM-wide, as the handler is: the served folder and the server's port. */
    private static final String FOLDER = "procut.update.folder";
    private static final String PORT = "procut.update.port";

    private UpdateServer() {}

    /** Starts the server and installs the handler, once a JVM. */
    static synchronized void start() throws IOException {
        if (System.getProperty(PORT) != null) return;
        // Made before the factory is set, so it keeps the JDK's https handler for other hosts.
        URL jdk = new URL("https://" + HOST + "/");
        Path folder = Files.createTempDirectory("procut-feed");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android/", exchange -> serve(exchange, folder));
        server.start();
        System.setProperty(FOLDER, folder.toString());
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost()) || url.getPort() != -1) {
                    return new URL(jdk, url.toExternalForm()).openConnection();
                }
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.getInteger(PORT), url.getFile()).openConnection();
            }

            @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                if (!HOST.equals(url.getHost())) return new URL(jdk, url.toExternalForm()).openConnection(proxy);
                return openConnection(url);
            }

            @Override protected int getDefaultPort() {
                return 443;
            }
        } : null);
    }

    /** The served file at this path under /android/. */
    public static Path file(String name) {
        return Paths.get(System.getProperty(FOLDER), "android", name);
    }

    /** Publishes the archive as the latest release of this version, signed by this certificate. */
    public static void publish(File archive, String version, byte[] certificate) throws IOException {
        byte[] bytes = Files.readAllBytes(archive.toPath());
        String name = "Pro-Cut-" + version + ".apk";
        Files.createDirectories(file(name).getParent());
        Files.write(file(name), bytes);
        String[] parts = version.split("\\.");
        try {
            JSONObject latest = new JSONObject()
                    .put("version", version)
                    .put("versionCode", Long.parseLong(parts[0]) * 1000000L
                            + Long.parseLong(parts[1]) * 1000L + Long.parseLong(parts[2]))
                    .put("file", name)
                    .put("size", bytes.length)
                    .put("sha256", sha256(bytes))
                    .put("certSha256", sha256(certificate));
            Files.writeString(file("latest.json"), latest.toString());
        } catch (JSONException failure) {
            throw new IOException(failure);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder)
                || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
                    ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        }
        exchange.close();
    }
}
