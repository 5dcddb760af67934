// Stands in for: the HTTPS servers behind every api.*.example host of the app and api.cloudinary.com,
// as one server on 127.0.0.1:443 (the JVM hosts file sends all those names there).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;
import stub.Router.Request;
import stub.Router.Response;

/** Reads each request, lets the {@link Router} answer it, writes the answer. */
public final class RestStub {
    /** "METHOD host path x-access-token" of every request, for assertions. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final Router router;

    RestStub(InetSocketAddress address, SSLContext tls, Router router) throws IOException {
        this.router = router;
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    void start() {
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Request req = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            requests.add(req.method + " " + req.host + " " + req.path + " " + req.header("x-access-token"));
            Response res;
            try {
                res = router.dispatch(req);
            } catch (Exception | Error e) {
                System.err.println("stub: " + req.method + " " + req.path + " failed");
                e.printStackTrace();
                res = Response.status(500, Response.message(500, "stub error: " + e));
            }
            ex.getResponseHeaders().set("Content-Type", res.contentType);
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(req.method);
            ex.sendResponseHeaders(res.status, head ? -1 : (res.body.length == 0 ? -1 : res.body.length));
            if (!head && res.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(res.body);
                }
            }
        } finally {
            ex.close();
        }
    }
}
