package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcasts' remote host and live-stream server, for development and tests (the real ones can't be had).
 * Bound to 127.0.0.1, it serves the files of a media folder (.ogg as audio/ogg, .m3u as audio/x-mpegurl, with
 * Content-Length), streams {@link #LIVE_FILE} endlessly at /live, answers /7.html with SHOUTcast-style statistics counted
 * from its /live connections, any other .html page with a small page and anything else with a 404 page.
 * <p>
 * Start: {@code java stubs/java/podcasthost/PodcastHost.java 8765 [mediaDir]} (media folder default stubs/media).
 */
public class PodcastHost {

    /** The file /live streams; it is the song title of the stats page. */
    public static final String LIVE_FILE = "episode1.ogg";
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File mediaDir;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private PodcastHost(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a host on 127.0.0.1 at the port (0 = any free port) serving the files of mediaDir. */
    public static PodcastHost start(int port, File mediaDir) throws IOException {
        return new PodcastHost(port, mediaDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(1);
            File file = new File(mediaDir, name);
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                String stats;
                synchronized (this) {
                    stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + BITRATE + "," + LIVE_FILE;
                }
                send(exchange, 200, "text/html", "<html><body>" + stats + "</body></html>");
            } else if (!name.isEmpty() && !name.contains("/") && file.isFile()) {
                String type = name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/ogg";
                send(exchange, 200, type, Files.readAllBytes(file.toPath()));
            } else if (path.endsWith(".html")) {
                send(exchange, 200, "text/html", "<html><body>Stand-in podcast host</body></html>");
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    /** Streams the live file's bytes over and over, about its own bitrate, while the listener stays. */
    private void live(HttpExchange exchange) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(mediaDir, LIVE_FILE).toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; ; ) {
                int n = Math.min(512, bytes.length - i);
                out.write(bytes, i, n);
                out.flush();
                i = (i + n) % bytes.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File mediaDir = new File(args.length > 1 ? args[1] : "stubs/media");
        PodcastHost host = start(port, mediaDir);
        System.out.println("Stand-in podcast host on http://127.0.0.1:" + host.getPort() + "/ serving " + mediaDir);
    }
}
