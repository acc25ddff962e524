/*
 * Stand-in for the photo API (api.elnofen.com), which can't be reached here. It is not the real
 * service: a small server of its own, run from the project's root with
 *
 *     java stubs/PhotoApi.java [records.tsv]
 *
 * It listens on 127.0.0.1, port 443 (TLS with stubs/keys/server.p12, a self-signed certificate for
 * api.elnofen.com and localhost that stubs/keys/trust.p12 trusts, both made with keytool, password
 * "changeit") and port 80 (plain HTTP: the app's reachability check, images, the analytics
 * collector, error reports).
 * GET /photos/random?client_id=…&collections=…&h=… answers a photo picked at random from the
 * records (stubs/photos.tsv by default) of that collection: 401 for a missing or unknown client_id,
 * 404 for an unknown collection. GET /images/NAME?h=… serves stubs/images/NAME as a JPEG, scaled to
 * height h. Every request is logged on standard output; any other one is answered 200.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PhotoApi {
    static final String HOST = "api.elnofen.com";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Path IMAGES = Path.of("stubs", "images");

    final Set<String> clients = new HashSet<>();
    final Map<String, List<String[]>> collections = new HashMap<>();
    final Random random = new Random();

    public static void main(String[] args) throws Exception {
        PhotoApi api = new PhotoApi();
        api.read(Path.of(args.length > 0 ? args[0] : "stubs/photos.tsv"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", api::handle);
            server.start();
        }
        System.out.println("stand-in ready");
    }

    /** Reads the records: "client ID" lines, and "photo COLLECTION ID IMAGE FIRST LAST USERNAME AVATAR" lines. */
    void read(Path records) throws IOException {
        for (String line : Files.readAllLines(records)) {
            String[] fields = line.split("\t");
            if (fields[0].equals("client")) {
                clients.add(fields[1]);
            } else if (fields[0].equals("photo")) {
                collections.computeIfAbsent(fields[1], c -> new ArrayList<>()).add(fields);
            }
        }
    }

    /** TLS with the stand-in's own key. */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        System.out.flush();

        if (path.equals("/photos/random")) {
            List<String[]> photos = collections.get(query.get("collections"));
            if (!clients.contains(query.get("client_id"))) {
                send(exchange, 401, "application/json", "{\"errors\":[\"OAuth error: The access token is invalid\"]}");
            } else if (photos == null) {
                send(exchange, 404, "application/json", "{\"errors\":[\"Couldn't find Collection\"]}");
            } else {
                String[] photo = photos.get(random.nextInt(photos.size()));
                send(exchange, 200, "application/json", json(photo, query.getOrDefault("h", "")));
            }
        } else if (path.startsWith("/images/")) {
            File file = IMAGES.resolve(path.substring("/images/".length())).toFile();
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                send(exchange, 404, "text/plain", "no such image");
            } else {
                send(exchange, 200, "image/jpeg", jpeg(image, query.get("h")));
            }
        } else {
            send(exchange, 200, "text/plain", "");
        }
    }

    /** The photo object with the fields the app reads; urls.custom only where the photo has an image. */
    static String json(String[] photo, String height) {
        String id = photo[2], image = photo[3], first = photo[4], last = photo[5], username = photo[6];
        String base = "http://" + HOST;
        String urls = image.equals("-") ? "{}" : "{\"custom\":\"" + base + "/images/" + image + "?h=" + height + "\"}";
        return "{\"id\":\"" + id + "\",\"urls\":" + urls
                + ",\"links\":{\"html\":\"" + base + "/photos/" + id + "\",\"download\":\"" + base + "/images/" + image + "\"}"
                + ",\"user\":{\"name\":\"" + first + " " + last + "\",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\""
                + ",\"links\":{\"html\":\"" + base + "/users/" + username + "\"}"
                + ",\"profile_image\":{\"medium\":\"" + base + "/images/" + photo[7] + "?h=64\"}}}";
    }

    /** The image scaled to the asked height (its own size where none is asked), as a JPEG. */
    static byte[] jpeg(BufferedImage source, String height) throws IOException {
        int h = height == null || height.isEmpty() ? source.getHeight() : Integer.parseInt(height);
        int w = Math.max(1, source.getWidth() * h / source.getHeight());
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(source, 0, 0, w, h, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
