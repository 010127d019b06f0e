// Stand-in for the anti-cheat server: takes SpringFileUploader's POST /upload (multipart parts
// playerID, type and file) and saves the file under FOLDER/<playerID>/ by its own name.
// Start: java stubs/UploadServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/upload", exchange -> {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> fields = new HashMap<>();
            String fileName = null;
            byte[] content = null;
            // Each part runs from after its boundary line to the CRLF before the next boundary
            for (int start = indexOf(body, boundary, 0), next; (next = indexOf(body, boundary, start + boundary.length)) >= 0; start = next) {
                byte[] part = Arrays.copyOfRange(body, start + boundary.length + 2, next - 2);
                int headEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                String head = new String(part, 0, headEnd, StandardCharsets.UTF_8);
                byte[] value = Arrays.copyOfRange(part, headEnd + 4, part.length);
                String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    content = value;
                } else {
                    fields.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            int status = 400;
            if (fileName != null) {
                Path target = folder.resolve(fields.getOrDefault("playerID", "")).resolve(Path.of(fileName).getFileName());
                Files.createDirectories(target.getParent());
                Files.write(target, content);
                System.out.println("Saved " + fields.get("type") + " " + target);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("UploadServer listening on port " + args[0]);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
