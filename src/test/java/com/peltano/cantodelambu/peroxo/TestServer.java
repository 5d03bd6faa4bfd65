/*
 * Serves canned HTTP answers on the loopback address for the tests. serve() registers a route per
 * path with a status, content type, body and delay, handle() answers each request from that route
 * map on the server's thread pool, and hits() counts the requests a route received, so tests can
 * tell whether a URL was fetched again. Binding to port 0 lets the system choose a free port,
 * which url() reads back when building addresses.
 */
package com.peltano.cantodelambu.peroxo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1, on a free port, for the tests' streams, playlists and status pages.
 */
final class TestServer
        implements Closeable
{
    /**
     * A route's fields are written before it is put in the map; only the hit counter changes
     * afterwards, from handler threads, which is why it is atomic.
     */
    private static final class Route
    {
        int status;
        String type;
        byte[] body;
        long delayMillis;
        final AtomicInteger hits = new AtomicInteger();
    }

    private final HttpServer server;

    /**
     * The map is concurrent because tests replace routes on their own thread while handler threads
     * read them.
     */
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

    TestServer()
            throws IOException
    {
        // Port 0 makes the system pick a free port; a backlog of 0 leaves the backlog to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A cached pool adds threads as needed, so a route sleeping through its delay does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, int status, String type, byte[] body, long delayMillis)
    {
        Route route = new Route();
        route.status = status;
        route.type = type;
        route.body = body;
        route.delayMillis = delayMillis;
        // Serving a path again replaces its route, and with it the hit counter, so counts restart
        // from 0.
        routes.put(path, route);
        return this;
    }

    TestServer serve(String path, String type, String body)
    {
        // Text bodies are UTF-8, answered with 200 and no delay.
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    int hits(String path)
    {
        Route route = routes.get(path);
        // A path that was never served counts as 0 hits.
        return route == null ? 0 : route.hits.get();
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        Route route = routes.get(exchange.getRequestURI().getPath());
        try
        {
            if(route == null)
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            route.hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", route.type);
            // The exact body length is announced; an empty body gives 0, which HttpServer treats
            // as chunked, and it still ends with no bytes.
            exchange.sendResponseHeaders(route.status, route.body.length);
            OutputStream out = exchange.getResponseBody();
            // A delayed route sends its body in two halves, the second after the delay.
            int half = route.body.length / 2;
            out.write(route.body, 0, half);
            // The flush puts the first half on the wire before the sleep, so a client is already
            // reading when the delay starts.
            out.flush();
            if(route.delayMillis > 0)
            {
                Thread.sleep(route.delayMillis);
            }
            out.write(route.body, half, route.body.length - half);
        }
        catch(InterruptedException | IOException e)
        {
            // The client went away.
        }
        finally
        {
            // The exchange is closed on every path, the 404 included.
            exchange.close();
        }
    }

    @Override
    public void close()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
