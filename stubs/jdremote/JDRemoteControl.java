/*
 * Small working replacement for JDownloader's remote control, the HTTP server on the user's
 * computer that the app sends links to; that program can't be had here. It answers what the app
 * asks and nothing more: its root page names JDRemoteControl (the wizard looks for that word),
 * /action/add/links/grabber0/start1/<link> keeps the link, and /get/downloads/all/list lists the
 * kept links as packages, one file each, in the XML that JDRC maps. It downloads nothing.
 * Run: java -cp target/classes jdremote.JDRemoteControl <port>
 */
package jdremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class JDRemoteControl implements HttpHandler {
    private static final String ADD = "/action/add/links/grabber0/start1/";
    private final List<String> links = new ArrayList<String>();
    private final HttpServer server;

    public JDRemoteControl(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.startsWith(ADD)) {
            String link = path.substring(ADD.length());
            if (link.length() > 0) {
                synchronized (links) {
                    links.add(link);
                }
            }
            body = "Link(s) added. (" + link + ")";
        } else if (path.equals("/get/downloads/all/list")) {
            body = list();
        } else {
            body = "<html><body>JDRemoteControl</body></html>";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String list() {
        StringBuilder xml = new StringBuilder("<jdownloader>");
        synchronized (links) {
            for (String link : links) {
                URI uri = URI.create(link.replace(" ", "%20"));
                String name = uri.getPath() == null ? link : uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
                xml.append("<packages package_ETA=\"~\" package_linksinprogress=\"0\" package_linkstotal=\"1\"")
                        .append(" package_loaded=\"0 B\" package_name=\"").append(escape(name))
                        .append("\" package_percent=\"0,00\" package_size=\"0 B\" package_speed=\"0 B\"")
                        .append(" package_todo=\"0 B\"><file file_downloaded=\"0 B\" file_hoster=\"")
                        .append(escape(String.valueOf(uri.getHost()))).append("\" file_name=\"").append(escape(name))
                        .append("\" file_package=\"").append(escape(name))
                        .append("\" file_percent=\"0,00\" file_size=\"0 B\" file_speed=\"0 B\" file_status=\"\"/></packages>");
            }
        }
        return xml.append("</jdownloader>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new JDRemoteControl(port);
        System.out.println("JDRemoteControl replacement listening on 127.0.0.1:" + port);
    }
}
