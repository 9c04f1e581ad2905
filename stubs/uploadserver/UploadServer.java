// Stand-in for the game's server that receives voiceprint uploads (that server is not in this
// repo). Run: java stubs/uploadserver/UploadServer.java PORT DIR
// It listens on 127.0.0.1:PORT, stores the body of each request (a POST) it receives as a file
// in DIR, and answers {"success":true,"file":"<stored name>","size":<bytes>}.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[1]));
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = "upload-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".bin";
            Files.write(dir.resolve(name), body);
            System.out.println("stored " + name + " (" + body.length + " bytes)");
            byte[] reply = ("{\"success\":true,\"file\":\"" + name + "\",\"size\":" + body.length + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("upload server on http://127.0.0.1:" + args[0] + "/, storing in " + dir);
    }
}
