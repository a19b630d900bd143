/*
 * Serves the explorer's static site from one directory for HttpApi. "/" names index.html; any
 * other path names a file relative to the root. A path that does not end at a regular file inside
 * the root, including one that climbs out with ".." or names an absolute path, is left to the
 * caller by returning false. Found files go out whole with a content type picked from their
 * extension, and HEAD gets the headers alone.
 */
package com.blockchain.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The static file half of the explorer: the page a browser opens, which then
 * reads everything else from {@code /api}.
 *
 * <p>Only regular files under the root are served. Nothing is listed, nothing
 * is written, and a miss is reported to the caller rather than answered here,
 * so every 404 keeps the API's JSON shape.
 */
public final class StaticFiles {

    /** Absolute and normalized, so a resolved path can be compared with it by prefix. */
    private final Path root;

    public StaticFiles(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * Answers {@code path} with the file it names.
     *
     * @param path the decoded request path, starting with "/"
     * @return false, with nothing sent, when the path is not a regular file under the root
     */
    public boolean serve(HttpExchange exchange, String path) throws IOException {
        // One leading slash is dropped so the rest resolves against the root; "//etc/passwd" keeps
        // the second and resolves to an absolute path, which the prefix check below refuses.
        String relative = path.equals("/") ? "index.html"
                : path.startsWith("/") ? path.substring(1) : path;
        Path file;
        try {
            // Normalizing removes "..", so a path that climbs out no longer starts with the root.
            file = root.resolve(relative).normalize();
        } catch (InvalidPathException e) {
            // A decoded NUL or similar names no file at all.
            return false;
        }
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return false;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // A length of -1 tells the server no body follows.
            exchange.sendResponseHeaders(200, -1);
            return true;
        }
        // Read before the headers go out, so a failed read sends no half answer.
        byte[] body = Files.readAllBytes(file);
        // A length of 0 would mean a chunked body of unknown length, so an empty file is sent as
        // no body at all.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return true;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        return switch (extension) {
            case "html" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "ico" -> "image/x-icon";
            default -> "text/plain; charset=utf-8";
        };
    }
}
