// Stand-in for the UniteBan web service, which cannot be reached from here: a small HTTP server on this machine
// that answers the plug-in's four requests and prints one line per request. Usage: UniteBanService <port> [token...]
// (the tokens that have upload permission).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UniteBanService {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Set<String> permitted;
    private final PrintStream out;
    private final HttpServer http;
    private final List<JsonObject> bans = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> servers = new ConcurrentHashMap<>();

    public UniteBanService(int port, Collection<String> permitted, PrintStream out) throws IOException {
        this.permitted = Set.copyOf(permitted);
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        UniteBanService service = new UniteBanService(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length), out);
        out.println("UniteBan service stand-in at http://127.0.0.1:" + service.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        JsonObject answer = new JsonObject();
        int status;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            switch (exchange.getRequestURI().getPath()) {
                case "/innerapi.php": // a ban upload when it has a reason, else a server registration
                    status = permitted.contains(text(request, "token")) ? 200 : 403;
                    if (status == 200 && request.has("reason")) {
                        bans.add(request);
                    }
                    answer.addProperty("success", status == 200);
                    break;
                case "/api.php":
                    answer.addProperty("exists", false);
                    for (JsonObject ban : bans) {
                        if (text(ban, "name").equalsIgnoreCase(text(request, "name")) || text(ban, "ip").equals(text(request, "ip"))) {
                            answer.addProperty("exists", true);
                            answer.addProperty("reason", text(ban, "reason"));
                        }
                    }
                    status = 200;
                    break;
                case "/servers.php":
                    status = "action=update".equals(exchange.getRequestURI().getQuery()) ? 200 : 404;
                    if (status == 200) {
                        servers.put(text(request, "mac"), request);
                    }
                    break;
                default:
                    status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        String json = GSON.toJson(answer);
        out.println("POST " + exchange.getRequestURI() + " " + body + " -> " + status + " " + json);
        byte[] reply = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(reply);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
