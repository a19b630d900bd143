/*
 * Serves the explorer over HTTP. One context on "/" takes every request, rejects anything but GET
 * and HEAD, hands /api paths to ChainView projections and other paths to the optional static file
 * server. Every answer goes out as JSON with no-store caching. Requests run on four daemon
 * threads, and each exchange is closed once its handler returns. Lookups that find nothing become
 * 404s, malformed addresses 400s, and any RuntimeException from a projection a 500 that still
 * carries a JSON error body. Call start after construction; close stops the server and its
 * threads.
 */
package com.blockchain.api;

import com.blockchain.core.Blockchain;
import com.blockchain.crypto.Address;
import com.blockchain.json.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * A small HTTP server exposing the chain to a browser, built on the JDK's own
 * embedded {@code com.sun.net.httpserver}.
 *
 * <h2>What this server will not do</h2>
 * It holds no keys and signs nothing. Only GET and HEAD are accepted and there
 * is no route that mutates the chain or the mempool, so a request can read
 * state and that is all it can do.
 *
 * <h2>Binding</h2>
 * Defaults to {@code 127.0.0.1}: the explorer is for the machine it runs on.
 */
public final class HttpApi implements AutoCloseable {

    /** Default interface. The explorer is a local tool, so it is not published by default. */
    public static final String DEFAULT_HOST = "127.0.0.1";

    /**
     * Used when no port is given.
     */
    public static final int DEFAULT_PORT = 8080;

    /**
     * Read only for the height reported beside the /blocks list.
     */
    private final Supplier<Blockchain> chain;
    private final ChainView view;
    private final HttpServer server;
    private final ExecutorService executor;
    /** Null when no UI root was given: the API answers, the root page does not exist. */
    private final StaticFiles files;

    public HttpApi(Supplier<Blockchain> chain, String host, int port, Path uiRoot)
            throws IOException {
        this.chain = chain;
        this.view = new ChainView(chain);
        this.files = uiRoot == null ? null : new StaticFiles(uiRoot);
        // A backlog of 0 leaves the pending-connection queue length to the system default.
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // Requests are served on a small pool of daemon threads.
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            var thread = new Thread(runnable, "explorer-api");
            // Daemon threads do not keep the JVM alive after the other threads end.
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single context on "/" receives every path, so all dispatching happens in handle.
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    /** The port actually bound — differs from the requested one when it was 0. */
    public int port() {
        // With port 0 the system picks a free port, and this reads the one it chose.
        return server.getAddress().getPort();
    }

    /** Base URL using the host the socket bound to. */
    public String baseUrl() {
        // getHostString gives the bound address without a reverse lookup; a wildcard bind yields a
        // host a browser may not open, which is what localUrl covers.
        return "http://" + server.getAddress().getHostString() + ":" + port();
    }

    /** A URL a browser can always use, whatever wildcard address was bound. */
    public String localUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        // Stops accepting with no grace delay, then interrupts workers still running.
        server.stop(0);
        executor.shutdownNow();
    }

    // ======================================================================
    // Dispatch
    // ======================================================================

    private void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange on every path, including early returns and the
        // 500 branch.
        try (exchange) {
            // Overflow from exact arithmetic in the projections is an ArithmeticException, so it
            // also ends in the 500 answer below.
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();

                // HEAD passes here and is answered by json() with headers only.
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                    json(exchange, 405, Map.of("error", "method " + method + " is not allowed"));
                    return;
                }

                if (path.equals("/api") || path.equals("/api/")) {
                    json(exchange, 200, view.indexDocument());
                } else if (path.startsWith("/api/")) {
                    // Strips "/api" but keeps the slash, so "/api/status" routes as "/status".
                    route(exchange, path.substring("/api".length()));
                } else if (files == null || !files.serve(exchange, path)) {
                    json(exchange, 404, Map.of("error", "not found: " + path));
                }
            } catch (RuntimeException e) {
                // A bug in a projection must not take the connection down;
                // answer with the failure and keep serving.
                json(exchange, 500, Map.of("error",
                        e.getClass().getSimpleName() + ": " + e.getMessage()));
            }
        }
    }

    /** Everything under {@code /api}. */
    private void route(HttpExchange exchange, String route) throws IOException {
        // The raw query is split before decoding, so an encoded & or = inside a value does not
        // split pairs.
        var query = query(exchange.getRequestURI().getRawQuery());
        switch (route) {
            case "/status" -> json(exchange, 200, view.status());
            case "/blocks" -> {
                int limit = intParam(query, "limit", 20);
                // A present but unparsable from falls back to 0 and lists from genesis; an absent
                // from lists from the tip.
                Integer from = query.containsKey("from")
                        ? intParam(query, "from", 0) : null;
                var body = new LinkedHashMap<String, Object>();
                body.put("height", chain.get().height());
                body.put("blocks", view.blocks(limit, from));
                json(exchange, 200, body);
            }
            case "/mempool" -> json(exchange, 200, view.mempool());
            default -> {
                // Splits once: "/block/12" gives ["block", "12"], "/tx/ab/cd" gives ["tx",
                // "ab/cd"], and "/status/x" reaches the inner default as a 404.
                var parts = route.substring(1).split("/", 2);
                // "/block" yields one part and "/block/" an empty second part; both are refused
                // here.
                if (parts.length != 2 || parts[1].isBlank()) {
                    json(exchange, 404, Map.of("error", "no route for /api" + route));
                    return;
                }
                // Decoded only after splitting, so a %2F in the subject stays part of the subject.
                String subject = decode(parts[1]);
                switch (parts[0]) {
                    case "block" -> optional(exchange, view.block(subject), "block " + subject);
                    // Lowercased because transaction() matches ids exactly, so any case of an id
                    // reaches the lookup in one form.
                    case "tx" -> optional(exchange,
                            view.transaction(subject.toLowerCase(Locale.ROOT)),
                            "transaction " + subject);
                    case "address" -> {
                        // Checked here so a malformed address gets a 400 rather than an empty
                        // history.
                        if (!Address.isValid(subject)) {
                            json(exchange, 400, Map.of("error", "not a valid address: " + subject));
                            return;
                        }
                        json(exchange, 200, view.address(subject));
                    }
                    default -> json(exchange, 404, Map.of("error", "no route for /api" + route));
                }
            }
        }
    }

    private void optional(HttpExchange exchange, Optional<Map<String, Object>> result, String what)
            throws IOException {
        if (result.isPresent()) {
            json(exchange, 200, result.get());
        } else {
            json(exchange, 404, Map.of("error", "unknown " + what));
        }
    }

    // ======================================================================
    // Responses
    // ======================================================================

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        // Serialized before the HEAD check, so HEAD runs the same projection and encoding as GET.
        byte[] payload = Json.writeBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Computed from the live tip; a cached answer is a stale answer.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        // Allow any origin: the surface is read-only.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // A length of -1 tells the server no body follows.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // The exact byte length lets the server send a fixed Content-Length.
        exchange.sendResponseHeaders(status, payload.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(payload);
        }
    }

    // ======================================================================
    // Query parsing
    // ======================================================================

    /** Parses {@code a=1&b=two}. Values are URL-decoded; bare keys map to "". */
    private static Map<String, String> query(String raw) {
        var out = new LinkedHashMap<String, String>();
        // No query or a blank one gives an empty map, so every parameter takes its default.
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (var pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                // A repeated key keeps its last value, since each put replaces the earlier one.
                out.put(decode(pair), "");
            } else {
                out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return out;
    }

    /** An optional integer parameter; missing or unparsable values fall back to the default. */
    private static int intParam(Map<String, String> query, String name, int fallback) {
        String raw = query.get(name);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Trimmed first, so " 5 " gives 5, while "5x" gives the fallback.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String decode(String value) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape, which handle answers as a 500.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    // ======================================================================
    // Routes
    // ======================================================================

    /** The route paths this API serves. */
    public static List<String> routes() {
        // Same paths as ChainView.indexDocument, held as a separate list.
        return List.of(
                "/api/status",
                "/api/blocks?limit=20&from=<height>",
                "/api/block/<height|hash>",
                "/api/tx/<txid>",
                "/api/address/<address>",
                "/api/mempool");
    }
}
