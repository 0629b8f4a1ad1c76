// Stand-in for the app owner's upload server, which upload<Flavor> posts release APKs to and which
// can't be had here. Run: java stubs/upload-server/UploadServer.java PORT AUTHORIZATION DIR
// A POST with the right Authorization header stores the multipart part "apk" as
// DIR/<applicationId>-<versionCode>.apk and answers 200 with a JSON string naming that file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = args[1];
        Path dir = Files.createDirectories(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "only POST");
                } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "unauthorized");
                } else {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    byte[] apk = part(exchange.getRequestHeaders().getFirst("Content-Type"),
                            exchange.getRequestBody().readAllBytes(), "apk");
                    if (apk == null) {
                        answer(exchange, 400, "no apk part");
                    } else {
                        String name = query.get("applicationId") + "-" + query.get("versionCode") + ".apk";
                        Files.write(dir.resolve(name), apk);
                        answer(exchange, 200, "stored " + name + " (" + query.get("versionName") + ")");
                    }
                }
            }
        });
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + port + "/");
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = ("\"" + message + "\"").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The body of the multipart part called [name], or null when there is none. */
    private static byte[] part(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no leading line break: read the body as if it had one.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (end < 0 || headersEnd < 0 || headersEnd > end) return null;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:") && (lower.contains("name=" + name + ";")
                        || lower.endsWith("name=" + name) || lower.contains("name=\"" + name + "\""))) {
                    return Arrays.copyOfRange(data, headersEnd + 4, end);
                }
            }
            start = end;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
