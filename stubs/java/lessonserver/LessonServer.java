// Stand-in for the lesson content server behind LessonsList.URI_DETAILS (apps.example): it answers
// GET .../downloads/zip/<ident>.zip with the files of its folder <root>/<ident> zipped, and 404 for a
// lesson it does not hold. The app reaches it through the JVM's proxy settings http.proxyHost=127.0.0.1
// and http.proxyPort=<port>.
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LessonServer {

    public static HttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                File[] files = null;
                if (path.contains("/downloads/zip/") && name.matches("\\d+\\.zip")) {
                    files = new File(root, name.substring(0, name.length() - 4)).listFiles();
                }
                if (files == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, 0);
                ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody());
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
                zip.close();
            }
        });
        server.start();
        return server;
    }

    // java -cp target/classes lessonserver.LessonServer [port] [lessons folder]
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File(args.length > 1 ? args[1] : "stubs/lessons");
        start(root, port);
        System.out.println("Lesson server on 127.0.0.1:" + port + ", serving " + root);
    }
}
