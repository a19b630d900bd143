/*
 * Starts the HTTP API on a loopback port over a chain of three mined blocks and a temporary web
 * folder, then checks it with real HTTP requests. start() builds the chain and the folder before
 * the server starts, each test talks to the server through send(), and stop() closes it after
 * every test so no listener outlives its test. The JSON endpoints are checked for answers drawn
 * from the chain and for their error codes. The static site is checked for serving its index and
 * for refusing any path that leaves its folder.
 */
package com.blockchain.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.blockchain.core.Blockchain;
import com.blockchain.core.ProofOfWork;
import com.blockchain.crypto.Address;
import com.blockchain.json.Json;
import com.blockchain.model.Block;
import com.blockchain.model.ChainParams;
import com.blockchain.model.Transaction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class HttpApiTest {

    private static final String PAGE = "<!DOCTYPE html><title>explorer</title>";

    @TempDir
    Path dir;

    /**
     * One client carries every request in a test; its five-second connect limit, with the
     * per-request timeout in send(), stops a hung server well before the class-wide 30-second
     * limit.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    private Blockchain chain;
    private HttpApi api;

    @BeforeEach
    void start() throws Exception {
        // Blocks are built the way Genesis builds its own, so the test needs no miner.
        var params = ChainParams.forTesting();
        chain = new Blockchain(params);
        String miner = Address.fromSeed("http-api-test");
        // Each pass extends the current tip, one second later than the tip and at the target the
        // chain asks for next, so addBlock accepts it; after three passes the height is 3, which
        // the status check below expects.
        for (int height = 1; height <= 3; height++) {
            var tip = chain.tip();
            var block = Block.create(Block.CURRENT_VERSION, tip.hash(), tip.time() + 1,
                    chain.nextTarget(),
                    List.of(Transaction.coinbase(height, params.subsidy(height), miner)));
            chain.addBlock(ProofOfWork.mine(block).block());
        }
        Path web = Files.createDirectory(dir.resolve("web"));
        Files.writeString(web.resolve("index.html"), PAGE);
        // The file sits beside the web folder, not in it, so the path-escape requests below have a
        // real file to reach.
        Files.writeString(dir.resolve("secret.txt"), "outside the site");
        // Port 0 lets the system pick a free port, and send() builds every URL from localUrl(), so
        // no test hard-codes a port.
        api = new HttpApi(() -> chain, "127.0.0.1", 0, web);
        api.start();
    }

    @AfterEach
    void stop() {
        api.close();
    }

    /**
     * Every method goes out with an empty body, so this one helper sends GET, HEAD and POST alike.
     */
    private HttpResponse<String> send(String method, String path) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(api.localUrl() + path))
                .timeout(Duration.ofSeconds(5))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private Map<String, Object> json(HttpResponse<String> response) {
        return Json.parseObject(response.body());
    }

    @Test
    void apiAnswersFromTheChain() throws Exception {
        var status = send("GET", "/api/status");
        assertEquals(200, status.statusCode());
        assertEquals(3L, ((Map<?, ?>) json(status).get("chain")).get("height"));

        var block = send("GET", "/api/block/1");
        assertEquals(200, block.statusCode());
        assertEquals(chain.blockAt(1).orElseThrow().hash(), json(block).get("hash"));

        var blocks = json(send("GET", "/api/blocks?limit=2"));
        assertEquals(2, ((List<?>) blocks.get("blocks")).size());

        assertEquals(400, send("GET", "/api/address/not-an-address").statusCode());
        // Malformed input answers 400, while a well-formed 64-character id with no match answers
        // 404.
        assertEquals(404, send("GET", "/api/tx/" + "0".repeat(64)).statusCode());

        var post = send("POST", "/api/status");
        // POST to a read-only endpoint is 405, and the Allow header must list exactly the methods
        // the API takes.
        assertEquals(405, post.statusCode());
        assertEquals("GET, HEAD", post.headers().firstValue("Allow").orElse(""));
    }

    @Test
    void siteServesIndexButNothingOutsideItsFolder() throws Exception {
        var page = send("GET", "/");
        assertEquals(200, page.statusCode());
        assertEquals(PAGE, page.body());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));

        // HEAD must give the status a GET would, without sending the page.
        var head = send("HEAD", "/index.html");
        assertEquals(200, head.statusCode());
        assertEquals("", head.body());

        // A literal "..", an encoded one, and an encoded absolute path all name a file outside
        // the root.
        String absolute = dir.resolve("secret.txt").toAbsolutePath().toString().substring(1);
        // The absolute case drops the path's leading separator and puts an encoded slash before
        // it, so the name turns absolute only after decoding; /missing.css adds an ordinary miss.
        // Every miss must answer 404 with a JSON error body, not a page.
        for (String path : List.of("/../secret.txt", "/%2e%2e%2fsecret.txt", "/%2F" + absolute,
                "/missing.css")) {
            var miss = send("GET", path);
            assertEquals(404, miss.statusCode(), path);
            assertTrue(json(miss).containsKey("error"), path);
        }
    }
}
