package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the online licence server that LicenseClient calls (it cannot be had here). It
 * answers both calls on 127.0.0.1 in the shapes LicenseClient parses and always refuses:
 * RequestLicense gets a non-2xx status, VerifyOnlineSerial answers that the serial is not valid.
 * It makes no key and never answers valid.
 */
public final class LicenseServerStub {

    public static final int PORT = 8095;
    private static final String PREFIX = "/api/services/app/OnlineSerialKeies/";

    /** The last call received: its path and query, a space, and its body (for the tests). */
    public static volatile String lastRequest;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, LicenseServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequest = exchange.getRequestURI() + " " + body;
        String call = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "method not allowed");
        } else if (call.equals("VerifyOnlineSerial")) {
            reply(exchange, 200, "{\"result\":{\"isValid\":false},\"success\":true}");
        } else if (call.equals("RequestLicense")) {
            reply(exchange, 403, "licence requests are refused by this stand-in");
        } else {
            reply(exchange, 404, "unknown call " + call);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("licence server stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }
}
