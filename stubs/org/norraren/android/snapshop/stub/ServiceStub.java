/*
 * Answers HTTPS calls to /ws-snapshop.php on a local port with JSON built from pipe-separated
 * records of a data file. The request's query and its form or multipart body are parsed into
 * parameters, the method parameter picks the answer, and each answer is wrapped as stat ok or stat
 * fail. images.add writes each image and its fields into storeDir under a counter that only grows
 * while the stub runs. start must run before stop, which uses the server that start creates.
 */
package org.norraren.android.snapshop.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SnapShop web service, which can't be had here: serves every method of
 * ws-snapshop.php from a data file (stubs/service-data.txt), answering JSON as the
 * service does. images.add stores each image and its fields in a folder of the caller's choice.
 * The app reaches it by the service's host name through a hosts file (stubs/hosts), over HTTPS
 * with the certificate of stubs/service.p12, which the JVM is given as its key and trust store.
 */
public class ServiceStub {

    private final List<String[]> records = new ArrayList<String[]>();
    private final File storeDir;
    private HttpsServer server;
    private int uploads;

    public ServiceStub(File dataFile, File storeDir) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.split("\\|"));
            }
        }
        this.storeDir = storeDir;
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ws-snapshop.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String answer = answer(String.valueOf(params.get("method")), params, files);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String method, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        switch (method) {
            case "pwg.snapshop.login":
                String[] user = user(p.get("username"));
                if (user == null || !user[2].equals(p.get("password"))) {
                    return fail(1001, "Invalid username or password");
                }
                return ok("{\"user_id\":" + user[3] + "}");
            case "pwg.snapshop.is_password_expire":
                String[] known = user(p.get("email_id"));
                boolean expired = known != null && LocalDate.parse(known[4]).isBefore(LocalDate.now());
                return ok(expired ? "\"false\"" : "\"true\"");
            case "pwg.snapshop.description_text_limit":
            case "pwg.snapshop.logout_time_limit":
                return ok(select("setting", 1, method.substring(13)).get(0)[2]);
            case "pwg.snapshop.industry":
                return list("industries", select("industry", 1, String.valueOf(p.get("user_id"))), 2, -1, null);
            case "pwg.snapshop.zone":
                return list("zones", select("zone", 1, null), 1, -1, null);
            case "pwg.snapshop.category":
                return list("categories", select("category", 1, String.valueOf(p.get("industry_id"))), 2, -1, "subcategory");
            case "pwg.snapshop.channel":
                List<String[]> top = new ArrayList<String[]>();
                for (String[] r : select("channel", 1, String.valueOf(p.get("industry_id")))) {
                    if (r[2].equals("0")) {
                        top.add(r);
                    }
                }
                return list("channels", top, 3, -1, "channel");
            case "pwg.snapshop.touchpoint":
                List<String[]> points = new ArrayList<String[]>();
                for (String[] r : select("touchpoint", 1, String.valueOf(p.get("industry_id")))) {
                    if (p.get("zone_id") == null || r[2].equals(p.get("zone_id"))) {
                        points.add(r);
                    }
                }
                return list("touchpoints", points, 3, -1, null);
            case "pwg.snapshop.brand":
                return list("brands", select("brand", 1, null), 1, -1, null);
            case "pwg.snapshop.venue":
                return list("venues", select("venue", 1, null), 1, -1, null);
            case "pwg.snapshop.region":
                return list("regions", select("region", 1, null), 1, 2, null);
            case "pwg.snapshop.country":
                return list("countries", select("country", 1, String.valueOf(p.get("region_id"))), 2, 3, null);
            case "pwg.snapshop.city":
                return list("cities", select("city", 1, String.valueOf(p.get("country_id"))), 2, 3, null);
            case "pwg.snapshop.images.add":
                return addImage(p, files.get("image"));
            default:
                return fail(501, "Unknown method " + method);
        }
    }

    private synchronized String addImage(Map<String, String> p, byte[] image) throws IOException {
        if (image == null || image.length == 0) {
            return fail(1002, "The image is missing");
        }
        if (p.get("user_id") == null || select("user", 3, p.get("user_id")).isEmpty()) {
            return fail(1003, "Unknown user");
        }
        storeDir.mkdirs();
        String name = "image-" + (++uploads);
        FileOutputStream out = new FileOutputStream(new File(storeDir, name + ".jpg"));
        out.write(image);
        out.close();
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            fields.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        Files.write(new File(storeDir, name + ".txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("ServiceStub: stored " + name + " of user " + p.get("user_id"));
        return ok("{\"url\":\"https://www.shelfsnaps.example/upload/" + name + ".jpg\"}");
    }

    private String[] user(String email) {
        List<String[]> users = select("user", 1, String.valueOf(email));
        return users.isEmpty() ? null : users.get(0);
    }

    /** Records of a kind whose field at {@code field} is {@code value} (any, for null). */
    private List<String[]> select(String kind, int field, String value) {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] r : records) {
            if (r[0].equals(kind) && (value == null || r[field].equals(value))) {
                found.add(r);
            }
        }
        return found;
    }

    /** {"stat":"ok","result":{"key":[{"id":..,"code":..,"name":..,"sub-key":[..]}]}} */
    private String list(String key, List<String[]> rows, int idField, int codeField, String childKind) {
        return ok("{\"" + key + "\":" + array(rows, idField, codeField, childKind) + "}");
    }

    private String array(List<String[]> rows, int idField, int codeField, String childKind) {
        StringBuilder json = new StringBuilder("[");
        for (String[] r : rows) {
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(r[idField]);
            if (codeField >= 0) {
                json.append(",\"code\":").append(quote(r[codeField]));
            }
            json.append(",\"name\":").append(quote(r[r.length - 1]));
            if ("subcategory".equals(childKind)) {
                json.append(",\"subcategories\":").append(array(select("subcategory", 1, r[idField]), 2, -1, null));
            } else if ("channel".equals(childKind)) {
                json.append(",\"sub\":").append(array(select("channel", 2, r[idField]), 3, -1, "channel"));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static String ok(String result) {
        return "{\"stat\":\"ok\",\"result\":" + result + "}";
    }

    private static String fail(int err, String message) {
        return "{\"stat\":\"fail\",\"err\":" + err + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts go to params, parts with a file name to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headerEnd + 4, end);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
