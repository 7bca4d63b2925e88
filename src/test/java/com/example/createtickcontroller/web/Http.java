/*
 * Gives tests the dashboard on a free loopback port, plus a small HTTP client for it. start writes
 * the port and bind address into the static config and send reads that port back, so start must
 * run before send.
 */
package com.example.createtickcontroller.web;

import com.example.createtickcontroller.config.TickControllerConfig;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import net.minecraft.server.MinecraftServer;

/** Test helper: starts the real dashboard on a free loopback port and sends requests to it. */
public final class Http {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static void start(MinecraftServer server) throws Exception {
        // Binding port 0 lets the OS choose a free port, and the socket is closed again before
        // AdminWebServer binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            TickControllerConfig.webPort = s.getLocalPort();
        }
        TickControllerConfig.webBindAddress = "127.0.0.1";
        if (!AdminWebServer.start(server)) throw new IllegalStateException("dashboard did not start");
    }

    /** GET (body null) or POST; headers as name/value pairs. */
    public static HttpResponse<String> send(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TickControllerConfig.webPort + path));
        // Headers are read as name and value pairs starting at index 0.
        for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        if (body != null) b.POST(HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
