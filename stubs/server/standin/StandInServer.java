package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in, JDK only, for the two servers that the app talks to, which can't be had here:
 * the hot-update resource server (GET /code_update/NAME serves NAME from a folder that it is
 * given) and the SDK's server (the paths in HttpConstant; answers are JSON with "code", 0 for
 * success, and "message"). The SDK answers come from its own state, computed from each request:
 * the accounts and passwords given at its start, a token per client, the orders it issued.
 * Run alone: java standin.StandInServer PORT FOLDER ACCOUNT:PASSWORD... (it serves until killed).
 */
public class StandInServer {
    private final HttpServer server;
    private final File updateDir;
    private final String notice;
    private final Map<String, String> passwords = new HashMap<>();   // account -> password
    private final Map<String, String> accounts = new HashMap<>();    // user id -> account
    private final Map<String, String> clientTokens = new HashMap<>(); // client id -> token
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, Map<String, String>> roles = new HashMap<>(); // user id -> server id, role name
    private int nextOrder = 1;

    public StandInServer(int port, File updateDir, String notice, String... accountPasswords) throws IOException {
        this.updateDir = updateDir;
        this.notice = notice;
        for (String pair : accountPasswords) {
            String[] parts = pair.split(":", 2);
            passwords.put(parts[0], parts[1]);
            accounts.put(String.valueOf(10001 + accounts.size()), parts[0]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] accountPasswords = new String[args.length - 2];
        System.arraycopy(args, 2, accountPasswords, 0, accountPasswords.length);
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]), "Welcome", accountPasswords);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/code_update/")) {
            File file = new File(updateDir, path.substring("/code_update/".length()));
            boolean found = file.isFile() && file.getParentFile().equals(updateDir);
            System.out.println("[stand-in server] GET " + path + (found ? "" : " -> 404"));
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer = answer(path, params);
        System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + path + " -> " + answer);
        send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String path, Map<String, String> p) {
        if (path.equals("/access_token")) {
            if (empty(p.get("client_id")) || empty(p.get("client_secret"))) {
                return json(1, "unknown client");
            }
            String token = clientTokens.computeIfAbsent(p.get("client_id"), id -> UUID.randomUUID().toString());
            return json(0, "ok", "access_token", token);
        }
        if (path.startsWith("/mobile/game/showGameUrl/")) {
            return json(0, "ok", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/fans/" + path.substring(25));
        }
        if (path.equals("/mobile/game/checkActivityIsOpen")) {
            return json(0, "ok", "notice", notice + " (" + p.get("game_code") + ")");
        }
        if (!clientTokens.containsValue(p.get("access_token"))) {
            return path.startsWith("/o/") ? json(2, "invalid access token") : null;
        }
        if (path.equals("/o/mobile/login/standard")) {
            String password = passwords.get(p.get("account"));
            if (password == null || !password.equals(p.get("password"))) {
                return json(1, "wrong account or password");
            }
            return json(0, "login success", "user_id", userIdOf(p.get("account")));
        }
        String userId = p.get("user_id");
        String account = accounts.get(userId);
        if (account == null) {
            return json(3, "not logged in");
        }
        switch (path) {
            case "/o/user/me":
                Map<String, String> info = new LinkedHashMap<>();
                info.put("user_id", userId);
                info.put("account", account);
                info.putAll(roles.getOrDefault(userId, new HashMap<>()));
                return json(0, "ok", "data", info);
            case "/o/mobile/login/changePwd":
                if (!passwords.get(account).equals(p.get("old_password")) || empty(p.get("new_password"))) {
                    return json(1, "old password is wrong");
                }
                passwords.put(account, p.get("new_password"));
                return json(0, "password changed");
            case "/o/mobile/role/server":
                Map<String, String> role = new LinkedHashMap<>();
                role.put("server_id", p.get("server_id"));
                role.put("role_name", p.get("role_name"));
                roles.put(userId, role);
                return json(0, "ok");
            case "/o/mobile/pay/order":
                if (empty(p.get("amount")) || empty(p.get("sku"))) {
                    return json(1, "amount and sku are required");
                }
                String orderId = "NO" + (100000 + nextOrder++);
                Map<String, String> order = new HashMap<>(p);
                order.put("paid", "false");
                orders.put(orderId, order);
                return json(0, "ok", "order_id", orderId, "amount", p.get("amount"));
            case "/o/mobile/pay/googlePurchase":
                Map<String, String> issued = orders.get(p.get("order_id"));
                if (issued == null || !userId.equals(issued.get("user_id")) || empty(p.get("purchase_token"))) {
                    return json(1, "unknown order");
                }
                if (issued.put("paid", "true").equals("true")) {
                    return json(4, "order already paid");
                }
                return json(0, "pay success", "order_id", p.get("order_id"), "amount", issued.get("amount"));
            default:
                return null;
        }
    }

    private String userIdOf(String account) {
        for (Map.Entry<String, String> entry : accounts.entrySet()) {
            if (entry.getValue().equals(account)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** {"code":code,"message":message, then name/value pairs}; a value is a string or a map of strings. */
    private static String json(int code, String message, Object... pairs) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code).append(",\"message\":").append(quote(message));
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(',').append(quote((String) pairs[i])).append(':');
            if (pairs[i + 1] instanceof Map) {
                StringBuilder obj = new StringBuilder();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) pairs[i + 1]).entrySet()) {
                    obj.append(obj.length() == 0 ? "" : ",").append(quote((String) entry.getKey())).append(':').append(quote((String) entry.getValue()));
                }
                sb.append('{').append(obj).append('}');
            } else {
                sb.append(quote((String) pairs[i + 1]));
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
