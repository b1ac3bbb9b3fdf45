package app.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the backend and EULA servers (not part of the app). Plain HTTP on 127.0.0.1, port 0
 * (a free one) by default; point the app at it with Prefs "server_url" = url(). Routes:
 * <pre>
 * GET  /eula/version                     {"version": v} as set by setEulaVersion, else 404
 * GET  /eula/.../eula_LANG.txt           the text stored by putEulaText(LANG, text), else 404
 * GET  /operator/login?operator=NAME     issues a shared secret; 302 to http://127.0.0.1/?shared_secret=S&amp;uuid=U
 * POST /operator/token/adopt             {"token","ver"}: an issued secret (good once) gives {"token": a new
 *                                        backend token, "operator"}; no token 400 (error_code "1"), an unknown
 *                                        or used one 403 (error_code "2"), both {"error_code","error_description"}
 * PUT  /vault/TOKEN                      stores the body (the vault blob JSON)
 * GET  /vault/TOKEN                      what was stored, else 404
 * POST /license/validate                 always refuses: 403 {"valid":false}
 * </pre>
 */
public final class StubServer {
    private final HttpServer server;
    private final Map<String, String> eulaTexts = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private volatile String eulaVersion;

    public StubServer() throws IOException {
        this(0);
    }

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base url, e.g. http://127.0.0.1:41234/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setEulaVersion(String version) {
        eulaVersion = version;
    }

    /** The EULA text for a three-letter language code as the app asks for it (eng, deu, zhh ...). */
    public void putEulaText(String language, String text) {
        eulaTexts.put(language, text);
    }

    /** What the operator login does: a new shared secret for the operator, good for one adoption. */
    public String issueSharedSecret(String operator) {
        String secret = UUID.randomUUID().toString();
        secrets.put(secret, operator);
        return secret;
    }

    /** The vault blob last uploaded under the token, or null. */
    public String blob(String token) {
        byte[] data = blobs.get(token);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (method.equals("GET") && path.equals("/eula/version")) {
                if (eulaVersion == null) {
                    send(exchange, 404, "text/plain", "no version");
                } else {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("version", eulaVersion);
                    send(exchange, 200, "application/json", answer.toString());
                }
            } else if (method.equals("GET") && path.startsWith("/eula/") && path.matches(".*/eula_[a-z]+\\.txt")) {
                String language = path.substring(path.lastIndexOf("/eula_") + 6, path.length() - 4);
                String text = eulaTexts.get(language);
                if (text == null) {
                    send(exchange, 404, "text/plain", "no text for " + language);
                } else {
                    send(exchange, 200, "text/plain; charset=utf-8", text);
                }
            } else if (method.equals("GET") && path.equals("/operator/login")) {
                String query = exchange.getRequestURI().getQuery();
                String operator = query != null && query.startsWith("operator=") ? query.substring(9) : "";
                String secret = issueSharedSecret(operator);
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1/?shared_secret=" + secret + "&uuid=" + UUID.randomUUID());
                send(exchange, 302, "text/plain", "");
            } else if (method.equals("POST") && path.equals("/operator/token/adopt")) {
                adopt(exchange, body);
            } else if (path.startsWith("/vault/") && path.length() > 7 && (method.equals("PUT") || method.equals("POST"))) {
                blobs.put(path.substring(7), body);
                send(exchange, 200, "application/json", "{}");
            } else if (path.startsWith("/vault/") && method.equals("GET")) {
                byte[] data = blobs.get(path.substring(7));
                if (data == null) {
                    send(exchange, 404, "text/plain", "no blob");
                } else {
                    send(exchange, 200, "application/json", new String(data, StandardCharsets.UTF_8));
                }
            } else if (method.equals("POST") && path.equals("/license/validate")) {
                send(exchange, 403, "application/json", "{\"valid\":false}");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void adopt(HttpExchange exchange, byte[] body) throws IOException {
        String token = null;
        try {
            JsonObject request = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (request.has("token")) {
                token = request.get("token").getAsString();
            }
        } catch (RuntimeException e) {
            token = null;
        }
        if (token == null || token.isEmpty()) {
            send(exchange, 400, "application/json", error("1", "No token"));
            return;
        }
        String operator = secrets.remove(token);
        if (operator == null) {
            send(exchange, 403, "application/json", error("2", "Unknown or used token"));
            return;
        }
        JsonObject account = new JsonObject();
        account.addProperty("token", UUID.randomUUID().toString());
        account.addProperty("operator", operator);
        send(exchange, 200, "application/json", account.toString());
    }

    private static String error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_description", description);
        return error.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
