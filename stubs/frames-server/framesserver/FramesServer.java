package framesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the frames server (frames.example), which can't be had here. It serves the files
 * of a folder by the request's path (folder/android/photo/..._v.../frame_3.png) and answers 404
 * for what isn't there. The app's address stays as it is: point it here with the Java settings
 * http.proxyHost=localhost and http.proxyPort=port(); a proxied request carries the whole URL,
 * whose path is what is served.
 */
public class FramesServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public FramesServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                File file = new File(folder, exchange.getRequestURI().getPath());
                if(file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    OutputStream os = exchange.getResponseBody();
                    Files.copy(file.toPath(), os);
                    os.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * How many requests have come in.
     */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
