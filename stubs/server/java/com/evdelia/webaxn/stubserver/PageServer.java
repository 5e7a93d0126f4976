// Stand-in for the app's page server: answers the app's WBXML requests (NetworkQueue's protocol)
// with the page files under stubs/server/pages/, for the start command and the tests.
package com.evdelia.webaxn.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import unnamed.WbxmlDocument;

/**
 * POST, Content-Type application/vnd.wap.wbxml, any path. The request document's action names the
 * page file (pages/&lt;action&gt;.xml); ${name} in its attribute values is replaced by the request's
 * param or field value of that name (empty when absent), and a value "base64:..." is sent as
 * OPAQUE bytes. Bodies are gzip'd both ways as the headers say. An unknown action answers 404, a
 * malformed request 400. A request encrypted with a session that the home widget's request
 * (action 24, answered by WidgetAccounts) opened is answered encrypted with it; an unknown
 * session answers 401.
 */
public class PageServer {

    private static final String WBXML = "application/vnd.wap.wbxml";
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");
    private static final Pattern ACTION = Pattern.compile("[A-Za-z0-9_.-]+");

    /** Status, body and X-Cookie header (or null) of an answer. */
    record Answer(int status, byte[] body, String cookie) {
    }

    private final HttpServer server;
    private final Path pages;
    private final WidgetAccounts widgets;

    /**
     * Serves the page files of the directory on 127.0.0.1:port (0: a free port), and the home
     * widget's figures from widget-accounts.properties next to that directory.
     */
    public PageServer(int port, Path pages) throws IOException {
        this.pages = pages;
        widgets = new WidgetAccounts(pages.resolveSibling("widget-accounts.properties"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public PageServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server URL the app is given (the serverurl setting). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Usage: PageServer [port [pages directory]]; port 0 picks a free port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/pages");
        PageServer server = new PageServer(port, dir).start();
        System.out.println("page server on " + server.getUrl() + " serving " + dir.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, null);
                return;
            }
            String uniqueId = exchange.getRequestHeaders().getFirst("Unique-ID");
            String cookie = exchange.getRequestHeaders().getFirst("X-Cookie");
            byte[] body = readAll(exchange.getRequestBody());
            WbxmlDocument.Element request;
            try {
                if (isGzip(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
            } catch (IOException e) {
                send(exchange, 400, null);
                return;
            }
            // an encrypted request names its session in X-Cookie, and is answered encrypted with it
            String session = cookie != null ? widgets.session(cookie) : null;
            if (cookie != null && session == null) {
                send(exchange, 401, null);
                return;
            }
            if (session != null) {
                body = widgets.decrypt(session, body);
                if (cookie.equals(session + ".4")) {
                    // the home widget's request (action 24)
                    reply(exchange, widgets.answerEncrypted(session, body, uniqueId));
                    return;
                }
            }
            try {
                WbxmlDocument document = new WbxmlDocument();
                document.load(body != null ? body : new byte[0]);
                request = document.getRoot();
            } catch (IllegalArgumentException e) {
                send(exchange, 400, null);
                return;
            }
            String action = request.attributes.get("action");
            if (!"request".equals(request.name) || action == null) {
                send(exchange, 400, null);
                return;
            }
            if (action.equals(WidgetAccounts.ACTION)) {
                reply(exchange, widgets.answer(uniqueId));
                return;
            }
            Path file = ACTION.matcher(action).matches() ? pages.resolve(action + ".xml") : null;
            if (file == null || !Files.isRegularFile(file)) {
                send(exchange, 404, null);
                return;
            }
            Map<String, String> values = new HashMap<>();
            for (WbxmlDocument.Element child : request.children) {
                if (child.name.equals("param")) {
                    values.put(child.attributes.get("name"), child.attributes.get("value"));
                } else if (child.name.equals("field")) {
                    values.put(child.attributes.get("id"), child.attributes.get("value"));
                }
            }
            Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
            byte[] answer = WbxmlDocument.encode(toElement(page.getDocumentElement(), values));
            reply(exchange, session != null ? widgets.encrypt(session, answer) : new Answer(200, answer, null));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null);
        }
    }

    /** Sends an answer, gzip'd when the request accepts gzip. */
    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] body = answer.body();
        if (body == null) {
            send(exchange, answer.status(), null);
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (answer.cookie() != null) {
            exchange.getResponseHeaders().set("X-Cookie", answer.cookie());
        }
        exchange.getResponseHeaders().set("Content-Type", WBXML);
        send(exchange, answer.status(), body);
    }

    /** The page file's element tree with the request's values filled in. */
    private static WbxmlDocument.Element toElement(org.w3c.dom.Element node, Map<String, String> values) {
        WbxmlDocument.Element element = new WbxmlDocument.Element(node.getTagName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String value = fill(attribute.getValue(), values);
            if (value.startsWith("base64:")) {
                element.data.put(attribute.getName(), Base64.getMimeDecoder().decode(value.substring(7)));
            } else {
                element.set(attribute.getName(), value);
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                element.add(toElement((org.w3c.dom.Element) child, values));
            }
        }
        return element;
    }

    private static String fill(String value, Map<String, String> values) {
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String replacement = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement != null ? replacement : ""));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static boolean isGzip(String encoding) {
        return encoding != null && encoding.equalsIgnoreCase("gzip");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
