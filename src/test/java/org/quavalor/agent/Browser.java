/*
 * Starts one loopback HTTP server when the class is first used, and it answers every request path
 * with a fixed page whose script returns COVERAGE. The start methods then open headless chromium
 * sessions through ChromeDriver, each on its own profile folder. A session opens on that served
 * page unless a different start page is passed in. Tests compare the report files written when a
 * session quits against COVERAGE.
 */
package org.quavalor.agent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Serves a page that defines {@code jscoverage_serializeCoverageToJSON()}, as JSCover-instrumented
 * pages do, on loopback and starts ChromeDriver sessions on Debian's chromium.
 */
class Browser {

    /**
     * The page script wraps this JSON in single quotes, so it must not contain a single quote or a
     * backslash.
     */
    static final String COVERAGE = "{\"/app.js\":{\"lineData\":[null,1]}}";
    private static final byte[] PAGE = ("<html><script>function jscoverage_serializeCoverageToJSON() { return '"
            + COVERAGE + "'; }</script></html>").getBytes(StandardCharsets.UTF_8);
    /**
     * This is set during class initialisation, so the server starts before any session does.
     */
    static final String URL = serve();

    private static String serve() {
        try {
            // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // Sending PAGE.length as the content length gives a fixed-length body, and close
                // then ends the exchange.
                exchange.sendResponseHeaders(200, PAGE.length);
                exchange.getResponseBody().write(PAGE);
                exchange.close();
            });
            server.start();
            // The bound address carries the port the system actually chose.
            return "http://localhost:" + server.getAddress().getPort() + "/page.html";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts on the page, since the clean-up script needs a page where localStorage works. */
    static ChromeDriver start(File userDataDir) {
        return start(userDataDir, URL);
    }

    static ChromeDriver start(File userDataDir, String startPage) {
        Map<String, Object> options = new HashMap<>();
        options.put("binary", "/usr/bin/chromium");
        options.put("args", Arrays.asList("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + userDataDir, "--app=" + startPage));
        DesiredCapabilities capabilities = DesiredCapabilities.chrome();
        capabilities.setCapability("goog:chromeOptions", options);
        return new ChromeDriver(capabilities);
    }
}
