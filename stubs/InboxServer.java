/*
 * Stand-in for the Wsender server, which can't be had here: only the calls that the app and a
 * person need of it, with its state held in memory. Run with `java stubs/InboxServer.java PORT`;
 * the tests and the start run it in-process.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;

public class InboxServer {

    private final HttpServer http;
    /** Cookie "session" -> usuario. */
    private final Map<String, String> sessions = new HashMap<>();
    /** El número de cada mensaje es su posición + 1. */
    private final List<Map<String, String>> messages = new ArrayList<>();

    /** One request at a time, on the server's thread: no locks. */
    public InboxServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::route);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("InboxServer en " + new InboxServer(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> in = form(exchange.getRequestURI().getRawQuery());
        in.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String user = cookie == null ? null
            : sessions.get(cookie.replaceAll("(^|.*;) *session=([^;]*).*", "$2"));
        if (post && path.equals("/login") && !in.getOrDefault("user", "").isEmpty()) {
            String token = UUID.randomUUID().toString();
            user = in.get("user");
            sessions.put(token, user);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
            path = "/";
        }
        StringBuilder out = new StringBuilder();
        String scope = in.get("scope");
        if (post && path.equals("/messages") && !in.getOrDefault("chatId", "").isEmpty()) {
            in.putIfAbsent("chat", in.get("chatId"));
            messages.add(in);
            send(exchange, 200, String.valueOf(messages.size()));
        } else if (path.equals("/notifications/poll") && user == null) {
            send(exchange, 401, "Sin sesión");
        } else if (path.equals("/notifications/poll") && !"all".equals(scope)
                && !"mine".equals(scope)) {
            send(exchange, 400, "Alcance no válido");
        } else if (path.equals("/notifications/poll")) {
            for (int i = Math.max(0, Integer.parseInt(in.getOrDefault("since", "0")));
                    i < messages.size(); i++) {
                Map<String, String> m = messages.get(i);
                if (scope.equals("mine") && !user.equals(m.get("assignee"))) continue;
                StringJoiner fields = new StringJoiner(",", out.length() == 0 ? "{" : ",{", "}");
                for (String key : List.of("chatId", "chat", "author", "body")) {
                    fields.add(quote(key) + ":" + quote(m.get(key)));
                }
                out.append(fields);
            }
            send(exchange, 200, "{\"cursor\":" + messages.size() + ",\"messages\":[" + out + "]}");
        } else if (path.equals("/") && user == null) {
            send(exchange, 200, "<form method=\"post\" action=\"/login\"><input name=\"user\">"
                + "<button>Entrar</button></form>");
        } else if (path.equals("/")) {
            // The chats, or the messages of the one asked for.
            for (Map<String, String> m : messages) {
                String link = "<p><a href=\"/?chat=" + URLEncoder.encode(m.get("chatId"), UTF_8)
                    + "\">";
                if (!in.containsKey("chat") && out.indexOf(link) < 0) {
                    out.append(link).append(escape(m.get("chat"))).append("</a>");
                } else if (m.get("chatId").equals(in.get("chat"))) {
                    out.append("<p><b>").append(escape(m.get("author"))).append("</b> ")
                        .append(escape(m.get("body")));
                }
            }
            send(exchange, 200, out.toString());
        } else {
            send(exchange, post ? 400 : 404, "No válido");
        }
    }

    /** "a=1&b=2". */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8),
                kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return values;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            out.append(c < 0x20 || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : c);
        }
        return out.append('"').toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{")
            ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
