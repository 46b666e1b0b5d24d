/*
 * Stand-in for the update server and the banner's image host, which can't be had here. It serves a
 * catalogue folder: <pkg>.properties (versionCode, versionName, updateLog, apk, and apk.<code> for
 * the older APKs it holds), the APK files, and update_banner.png. Reach it through the JVM's
 * http.proxyHost/http.proxyPort so that the SDK's own URLs come here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import io.sigpipe.jbsdiff.Diff;

public class UpdateServer {
    private final File dir;
    private final HttpServer server;
    private final Map<String, byte[]> patches = new HashMap<>();

    public UpdateServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/query") ? query(exchange) : patches.get(path);
            if (body == null && !path.equals("/query")) {
                body = Files.readAllBytes(new File(dir, path).toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** The newest entry of the package, with a patch from the client's version when one is held. */
    private synchronized byte[] query(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        File props = new File(dir, params.get("pkg") + ".properties");
        if (!props.isFile()) {
            return null;
        }
        Properties entry = new Properties();
        try (FileReader reader = new FileReader(props, StandardCharsets.UTF_8)) {
            entry.load(reader);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        byte[] apk = Files.readAllBytes(new File(dir, entry.getProperty("apk")).toPath());
        JSONObject json = new JSONObject()
                .put("versionCode", Integer.parseInt(entry.getProperty("versionCode")))
                .put("versionName", entry.getProperty("versionName"))
                .put("updateLog", entry.getProperty("updateLog"))
                .put("fileSize", apk.length)
                .put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))))
                .put("downloadUrl", base + entry.getProperty("apk"));
        String old = entry.getProperty("apk." + params.get("versionCode"));
        if (old != null) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            Diff.diff(Files.readAllBytes(new File(dir, old).toPath()), apk, patch);
            String name = old + "-" + entry.getProperty("apk") + ".patch";
            patches.put("/" + name, patch.toByteArray());
            json.put("diffSize", patch.size()).put("patchUrl", base + name);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
