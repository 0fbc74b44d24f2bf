/*
 * Small working replacement for the address service that the JDownloader wizard asks for the
 * user's external address; that server can't be had here. It answers only what the wizard asks:
 * a POST to /series/user.php whose form field accion is get_ip gets the caller's address, as the
 * connection shows it, as plain text; anything else gets 404. The app's URL names no port, so it
 * listens on 80 unless told another, and its host name has to point at this machine.
 * Run: java -cp target/classes ipservice.IpService [port]
 */
package ipservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class IpService implements HttpHandler {
    private final HttpServer server;

    public IpService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "Not found";
        if ("POST".equals(exchange.getRequestMethod())
                && "/series/user.php".equals(exchange.getRequestURI().getPath())
                && "get_ip".equals(field(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "accion"))) {
            status = 200;
            body = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The value of a field in an application/x-www-form-urlencoded body, or null. */
    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new IpService(port);
        System.out.println("Address service replacement listening on 127.0.0.1:" + port);
    }
}
