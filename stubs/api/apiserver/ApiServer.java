package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stand-in for the app's REST API server, which can't be had here: login, punchin and pinpunchin
 * on the JDK's HTTP server, over the users of stubs/api/users.csv. Tokens and punches are kept in
 * memory; a call with a token it did not give is answered 401. It prints a line for each call it
 * takes.
 */
public class ApiServer {

    private static class User {
        String email, password, domainCode, userId, pin, name;
        boolean admin;
        Long punchedInAt;
    }

    private static ApiServer running;

    private final List<User> users = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    /** The form of the last call taken. */
    public volatile Map<String, String> lastForm;

    /**
     * Starts one server on a loopback port for this JVM, and points the app's setting api.url at
     * it; later calls return the same server.
     */
    public static synchronized ApiServer startOnce() throws IOException {
        if (running == null) {
            running = new ApiServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", running::handle);
            server.start();
            System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        }
        return running;
    }

    private ApiServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/api/users.csv"))) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split(",");
            User user = new User();
            user.email = f[0];
            user.password = f[1];
            user.admin = Boolean.parseBoolean(f[2]);
            user.domainCode = f[3];
            user.userId = f[4];
            user.pin = f[5];
            user.name = f[6];
            users.add(user);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastForm = form;
        System.out.println("api stand-in: " + call + " " + form.toString().replaceAll("password=[^,}]*", "password=*"));
        Map<String, Object> answer;
        int code = 200;
        if (call.equals("login")) {
            answer = login(form.get("username"), form.get("password"));
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            answer = failure("Not authorised");
            code = 401;
        } else if (call.equals("punchin")) {
            answer = punch(find(user -> user.userId, form.get("user_id")));
        } else if (call.equals("pinpunchin")) {
            answer = punch(find(user -> user.pin, form.get("pin")));
        } else {
            answer = failure("Unknown call " + call);
        }
        byte[] body = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> login(String email, String password) {
        User user = find(each -> each.email, email);
        if (user == null || !user.password.equals(password)) {
            return failure("Wrong e-mail or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.add("Bearer " + token);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", true);
        answer.put("token", token);
        answer.put("isAdmin", user.admin);
        if (user.admin) {
            answer.put("domainCode", user.domainCode);
        } else {
            answer.put("user_id", user.userId);
            answer.put("punchin", user.punchedInAt != null);
            if (user.punchedInAt != null) {
                answer.put("punchin_time", user.punchedInAt);
            }
        }
        return answer;
    }

    /** Punches the user in, or out when punched in. */
    private Map<String, Object> punch(User user) {
        if (user == null) {
            return failure("Unknown user");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", true);
        answer.put("username", user.name);
        if (user.punchedInAt == null) {
            user.punchedInAt = now;
            answer.put("message", "Punched in");
            answer.put("punchin", true);
            data.put("punchin_date", now);
        } else {
            long minutes = (now - user.punchedInAt) / 60000;
            answer.put("message", "Punched out");
            answer.put("punchin", false);
            data.put("punchin_date", user.punchedInAt);
            data.put("punchout_date", now);
            data.put("wrk_time", String.format("%d hrs %02d mins", minutes / 60, minutes % 60));
            user.punchedInAt = null;
        }
        answer.put("data", data);
        return answer;
    }

    private User find(Function<User, String> field, String value) {
        for (User user : users) {
            if (field.apply(user).equals(value)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", false);
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':')
                        .append(toJson(entry.getValue()));
            }
            return json.append('}').toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
