/*
 * Stand-in for the company's delivery server, which can't be had here. It answers the five PHP
 * endpoints that the app calls, from stubs/delivery-data.txt, with state in memory while it runs.
 * Runs with the JDK alone, on loopback: java stubs/DeliveryServer.java [port] [data file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeliveryServer {

    record Driver(String id, String name, String password) {}

    static final class Doc {
        final String number, type, customer, driverId;
        boolean open = true;

        Doc(String number, String type, String customer, String driverId) {
            this.number = number;
            this.type = type;
            this.customer = customer;
            this.driverId = driverId;
        }
    }

    static final List<Driver> drivers = new ArrayList<>();
    static final List<Doc> docs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/delivery-data.txt");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("driver")) drivers.add(new Driver(f[1], f[2], f[3]));
            if (f[0].equals("doc")) docs.add(new Doc(f[1], f[2], f[3], f[4]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DeliveryServer::handle);
        server.start();
        System.out.println("DeliveryServer on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseMultipart(exchange);
        String reply;
        if (endpoint.equals("delivery_find_driver.php")) {
            List<String> names = new ArrayList<>();
            for (Driver d : drivers) names.add(d.name());
            reply = "{\"status\":true,\"driver_name\":" + array(names) + "}";
        } else if (endpoint.equals("delivery_login.php")) {
            Driver driver = null;
            for (Driver d : drivers) {
                if (d.name().equals(form.get("driver_name")) && d.password().equals(form.get("driver_password"))) driver = d;
            }
            reply = driver == null ? "{\"status\":false}" : "{\"status\":true,\"driver_id\":" + quote(driver.id()) + "}";
        } else if (!endpoint.matches("delivery_(find_customer|find_do|confirmation)\\.php")) {
            send(exchange, 404, "{\"status\":false}");
            return;
        } else if (!knownDriver(form)) {
            reply = "{\"status\":false}";
        } else if (endpoint.equals("delivery_find_customer.php")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Doc d : docs) {
                if (d.open && d.driverId.equals(form.get("driver_id"))) counts.merge(d.customer, 1, Integer::sum);
            }
            List<String> rows = new ArrayList<>();
            counts.forEach((customer, count) -> rows.add(customer + "||" + count));
            reply = "{\"status\":true,\"customer_name\":" + array(rows) + "}";
        } else {
            List<Doc> found = new ArrayList<>();
            for (Doc d : docs) {
                if (d.open && d.driverId.equals(form.get("driver_id")) && d.customer.equals(form.get("customer_name"))
                        && d.type.equals(form.get("doc_type"))) found.add(d);
            }
            if (endpoint.equals("delivery_find_do.php")) {
                List<String> numbers = new ArrayList<>();
                for (Doc d : found) numbers.add(d.number);
                reply = found.isEmpty()
                        ? "{\"status\":false,\"do_number\":\"Tidak ada dokumen untuk customer ini\"}"
                        : "{\"status\":true,\"do_number\":" + array(numbers) + "}";
            } else {
                for (Doc d : found) d.open = false;
                reply = "{\"status\":" + !found.isEmpty() + "}";
            }
        }
        send(exchange, 200, reply);
    }

    static boolean knownDriver(Map<String, String> form) {
        for (Driver d : drivers) {
            if (d.id().equals(form.get("driver_id")) && d.name().equals(form.get("driver_name"))
                    && d.password().equals(form.get("driver_password"))) return true;
        }
        return false;
    }

    /** Reads the fields of a multipart/form-data body; any other request gives no fields. */
    static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    static String array(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String v : values) quoted.add(quote(v));
        return "[" + String.join(",", quoted) + "]";
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
