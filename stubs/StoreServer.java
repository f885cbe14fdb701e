/*
 * Stand-in for the store's server, which is not part of this project: the order feed that
 * OrderNotificationService polls (GET /api/notifications/feed?after=N with "Authorization: Notify
 * <session>"), over HTTPS on localhost with stubs/localhost.p12 (password changeit), orders kept in
 * memory. Start it from the project folder: java stubs/StoreServer.java [port]. Lines on standard
 * input: "order ID" adds an order, "done ID" marks it handled, "mode repeat|once SECONDS" sets the
 * alert mode and interval and bumps the revision.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
    public final String session;
    private final HttpsServer server;
    private final List<String> orders = new ArrayList<>(); // order ids; an order's seq is its index + 1
    private final Set<Integer> handled = new HashSet<>();   // seqs of handled orders
    private String mode = "once";
    private int interval = 60, revision = 1;

    public StoreServer(int port, String session) throws Exception {
        this.session = session;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/localhost.p12")) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/notifications/feed", this::feed);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void feed(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int code = 200;
        String query = exchange.getRequestURI().getQuery();
        if (!("Notify " + session).equals(exchange.getRequestHeaders().getFirst("Authorization"))) code = 401;
        else if (!"GET".equals(exchange.getRequestMethod())) code = 405;
        else if (query == null || !query.matches("after=\\d+")) code = 400;
        else body = feed(Long.parseLong(query.substring(6))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    synchronized String feed(long after) {
        int pending = 0, pendingMax = 0;
        StringBuilder events = new StringBuilder();
        for (int seq = 1; seq <= orders.size(); seq++) {
            if (!handled.contains(seq)) { pending++; pendingMax = seq; }
            if (seq > after) {
                if (events.length() > 0) events.append(',');
                events.append("{\"seq\":").append(seq).append(",\"order_id\":").append(quote(orders.get(seq - 1))).append('}');
            }
        }
        return "{\"cursor\":" + orders.size() + ",\"pending\":" + pending + ",\"pending_max\":" + pendingMax
            + ",\"events\":[" + events + "],\"notification\":{\"mode\":" + quote(mode) + ",\"interval\":" + interval
            + ",\"revision\":" + revision + "}}";
    }

    private static String quote(String text) { return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    /** Carries out one line of the commands above and returns what it did. */
    public synchronized String command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("order")) {
            orders.add(words[1]);
            return "order " + words[1] + " is seq " + orders.size();
        }
        if (words.length == 2 && words[0].equals("done") && orders.contains(words[1])) {
            for (int seq = 1; seq <= orders.size(); seq++) if (orders.get(seq - 1).equals(words[1])) handled.add(seq);
            return "order " + words[1] + " handled";
        }
        if (words.length == 3 && words[0].equals("mode") && words[2].matches("\\d{1,6}")) {
            mode = words[1];
            interval = Integer.parseInt(words[2]);
            revision++;
            return "mode " + mode + ", interval " + interval + " s, revision " + revision;
        }
        return "commands: order ID | done ID | mode repeat|once SECONDS";
    }

    public static void main(String[] args) throws Exception {
        StoreServer store = new StoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443, UUID.randomUUID().toString());
        System.out.println("address https://localhost:" + store.port());
        System.out.println("session " + store.session);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) System.out.println(store.command(line));
        store.stop();
    }
}
