/*
 * Runs a localhost HTTP server over one folder: a one-segment path returns that name plus .json, a
 * deeper path returns the file named by its last segment with a hex SHA-512 header, and missing
 * files get 404.
 */
package com.garrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the vendor's release service, serving a folder:
 * GET /&lt;project&gt; returns &lt;folder&gt;/&lt;project&gt;.json, and GET /&lt;project&gt;/&lt;name&gt; returns
 * &lt;folder&gt;/&lt;name&gt; as an attachment with its SHA-512 in x-garrafen-file-sha512.
 * Usage: ReleaseService PORT FOLDER
 */
public class ReleaseService {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Release service on http://localhost:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        File file = parts.length == 1 ? new File(folder, parts[0] + ".json") : new File(folder, new File(parts[parts.length - 1]).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (parts.length == 1) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        } else {
            exchange.getResponseHeaders().add("Content-disposition", "attachment; filename=" + file.getName());
            exchange.getResponseHeaders().add("x-garrafen-file-sha512", sha512(body));
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha512(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
