/*
 * Stand-in for the update server that the app asks for new resource bundles, which is not to be
 * had here. JDK only. It answers GET /api/latestVersion from a folder of bundle zips named
 * <configurationId>.zip (the newest id wins) and serves those zips under /bundles/.
 * Start: java -cp target/classes com.ixlazo.server.UpdateServer <folder> <port>
 */
package com.ixlazo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern BUNDLE_NAME = Pattern.compile("(\\d+)\\.zip");

    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/latestVersion", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                latestVersion(exchange);
            }
        });
        server.createContext("/bundles/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/bundles/".length());
                File bundle = new File(UpdateServer.this.folder, name);
                if (BUNDLE_NAME.matcher(name).matches() && bundle.isFile()) {
                    respond(exchange, 200, Files.readAllBytes(bundle.toPath()));
                } else {
                    respond(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void latestVersion(HttpExchange exchange) throws IOException {
        File newest = null;
        int newestId = -1;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = BUNDLE_NAME.matcher(file.getName());
            if (matcher.matches() && Integer.parseInt(matcher.group(1)) > newestId) {
                newestId = Integer.parseInt(matcher.group(1));
                newest = file;
            }
        }
        if (newest == null) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        String density = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("screen_density=")) {
                density = URLDecoder.decode(pair.substring("screen_density=".length()), "UTF-8");
            }
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bundles/" + newest.getName()
                + "?screen_density=" + URLEncoder.encode(density, "UTF-8");
        String modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(newest.lastModified()));
        String json = "{\"configurationId\":" + newestId + ",\"url\":\"" + url + "\",\"hash\":\"" + sha1(newest)
                + "\",\"critical\":false,\"modificationTime\":\"" + modified + "\"}";
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        respond(exchange, 200, json.getBytes("UTF-8"));
    }

    private static String sha1(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server at http://127.0.0.1:" + server.getPort() + "/api, bundles from " + args[0]);
    }
}
