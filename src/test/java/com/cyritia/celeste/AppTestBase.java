/*
 * Before each test it starts a loopback HTTP server and a fresh Host. After each test it destroys
 * services and the activity and resets the static state of the service and engine. Tests drive the
 * app through call, wait with await and read Dart-bound calls with toDart. ranges records every
 * request for checks on range requests.
 */
package com.cyritia.celeste;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.DartReply;
import io.flutter.plugin.common.MethodCall;

import android.app.Service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import examples.Host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * The app started as the host starts it, and a local HTTP server: /file serves BODY with Range
 * support, /slow streams it slowly, /redirect leads to /file, /whole ignores Range, /html and /json
 * answer pages, /broken fails; anything else is 404. Each request's Range header is kept.
 */
public abstract class AppTestBase {

    protected static final byte[] BODY = new byte[300_000];

    static {
        // A fixed seed fills the 300 000-byte body the same way in every run, so downloaded files
        // can be compared byte for byte with BODY.
        new Random(7).nextBytes(BODY);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HttpServer server;
    protected String base;
    protected final List<String> ranges = new CopyOnWriteArrayList<>();
    protected Host host;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
    }

    @After
    public void stopAll() {
        // Services are destroyed first, then the activity through pause, stop and destroy, unless
        // it is already destroyed.
        for (var controller : host.services.values()) {
            controller.destroy();
        }
        if (host.activity != null && !host.activity.get().isDestroyed()) {
            host.activity.pause().stop().destroy();
        }
        // These are static, so clearing them keeps one test's tasks, sink and engines from
        // reaching the next.
        CelesteDownloadForegroundService.tasks.clear();
        CelesteDownloadForegroundService.eventSink = null;
        FlutterEngine.live.clear();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Kept as path and header, with "null" when no Range was sent, e.g. "/file bytes=1000-".
        ranges.add(path + " " + range);
        int status = 200;
        byte[] body = BODY;
        String type = "application/octet-stream";
        switch (path) {
            case "/redirect":
                exchange.getResponseHeaders().add("Location", "/file");
                // Length -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            case "/html":
                type = "text/html";
                body = "<html></html>".getBytes();
                break;
            case "/json":
                type = "application/json";
                body = "{}".getBytes();
                break;
            case "/broken":
                status = 500;
                break;
            case "/file":
            case "/slow":
                // Only a single bytes=start-end range, end optional, is honoured; any other Range
                // header gets the full body with 200.
                Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
                if (m != null && m.matches()) {
                    int start = Integer.parseInt(m.group(1));
                    if (start >= BODY.length) {
                        exchange.getResponseHeaders().add("Content-Range", "bytes */" + BODY.length);
                        exchange.sendResponseHeaders(416, -1);
                        exchange.close();
                        return;
                    }
                    // An open end means the last byte, and the end is inclusive, hence end + 1
                    // below. For example, bytes=100000- gives 206, Content-Range bytes
                    // 100000-299999/300000 and 200 000 bytes.
                    int end = m.group(2).isEmpty() ? BODY.length - 1 : Integer.parseInt(m.group(2));
                    status = 206;
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + BODY.length);
                    body = java.util.Arrays.copyOfRange(BODY, start, end + 1);
                }
                break;
            case "/whole":
                break;
            default:
                status = 404;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        // Status and length go out before the body; /broken still sends BODY, with status 500.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The body is written in 16 384-byte chunks with a flush after each. /slow sleeps 40
            // ms per chunk, so the 19 chunks of the full body take about 760 ms.
            for (int i = 0; i < body.length; i += 16384) {
                out.write(body, i, Math.min(16384, body.length - i));
                out.flush();
                if (path.equals("/slow")) {
                    Thread.sleep(40);
                }
            }
        } catch (InterruptedException | IOException ignored) {
        }
        // Also reached when the client went away mid-body, since write errors and interrupts are
        // swallowed above.
        exchange.close();
    }

    /** Pumps the host until the condition holds, failing after ten seconds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each pump, so one that already holds returns without
        // running the host.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    /** A call from the Dart side on a channel of the app, answered at once. */
    protected Object call(String channel, String method, Map<String, ?> arguments) {
        DartReply reply = FlutterEngine.channel("com.cyritia.celeste/" + channel).send(method, arguments);
        // Pumping lets the handler answer on the main looper before the reply is checked; a
        // notImplemented reply becomes the string "not implemented".
        host.pump();
        assertTrue(reply.answered);
        return reply.notImplemented ? "not implemented" : reply.value;
    }

    /** The calls the app made into Dart on the main engine, by method name. */
    protected List<Map<String, Object>> toDart(String method) {
        List<Map<String, Object>> calls = new ArrayList<>();
        // Only the activity's engine is read, in call order, and each matching call's arguments
        // are cast to a map.
        for (MethodCall call : host.activity.get().flutterEngine.toDart) {
            if (call.method.equals(method)) {
                calls.add((Map<String, Object>) call.arguments);
            }
        }
        return calls;
    }

    protected Service downloadService() {
        return host.service(CelesteDownloadForegroundService.class);
    }

    protected File target(String name) {
        return new File(folder.getRoot(), name);
    }

    protected byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
