// Stand-in for the app's server, for trying and testing the app on this machine; it is not the
// real server. Run: java stubs/server/Server.java [port] [routes file]  (default 8765, routes.txt)
// GET /alive answers "ok"; GET /timetable?imei=ID serves that device's route from the routes file
// as JSON; POST /position takes one log entry as form fields, checks them and prints a line for
// each one it accepts, with the size of each photo.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server {
    static final String[] FIELDS = {"imei", "bypass_id", "markers_id", "key", "datetime", "comment"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path routes = Paths.get(args.length > 1 ? args[1] : "stubs/server/routes.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/alive", exchange -> reply(exchange, 200, "ok"));
        server.createContext("/timetable", exchange -> {
            List<String> imei = form(exchange.getRequestURI().getRawQuery()).get("imei");
            reply(exchange, 200, route(routes, imei == null ? "" : imei.get(0)));
        });
        server.createContext("/position", exchange -> {
            Map<String, List<String>> position = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder("position");
            for (String field : FIELDS) {
                if (!position.containsKey(field)) {
                    reply(exchange, 400, "missing " + field);
                    return;
                }
                line.append(' ').append(field).append('=').append(position.get(field).get(0));
            }
            try {
                Integer.parseInt(position.get("datetime").get(0));
                for (String photo : position.getOrDefault("pics", new ArrayList<>())) {
                    line.append(" photo=").append(Base64.getMimeDecoder().decode(photo).length).append("B");
                }
            } catch (IllegalArgumentException e) {
                reply(exchange, 400, "bad datetime or photo");
                return;
            }
            System.out.println(line);
            reply(exchange, 200, "ok");
        });
        server.start();
        System.out.println("listening on port " + port);
    }

    // the route's points as [{"markers_id":..,"sayname":..,"key":..}], the device's own or those of "*"
    static String route(Path routes, String imei) throws IOException {
        List<String> own = new ArrayList<>(), any = new ArrayList<>();
        for (String line : Files.readAllLines(routes, StandardCharsets.UTF_8)) {
            String[] point = line.split(";");
            if (line.startsWith("#") || point.length != 4) continue;
            String json = String.format("{\"markers_id\":\"%s\",\"sayname\":\"%s\",\"key\":\"%s\"}",
                    escape(point[1]), escape(point[2]), escape(point[3]));
            if (point[0].equals(imei)) own.add(json);
            if (point[0].equals("*")) any.add(json);
        }
        return "[" + String.join(",", own.isEmpty() ? any : own) + "]";
    }

    static String escape(String text) {
        return text.trim().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static Map<String, List<String>> form(String encoded) {
        Map<String, List<String>> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                    .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
