/*
 * Stand-in for the Tiger Envelopes report server (the feedback-report.pl and bugreport.pl
 * scripts on www.reports.example and www.uninstall-reports.example), which is not to be had:
 * a small HTTP receiver on 127.0.0.1 that stores each file posted to it.
 *
 *   java example.reports.UploadReceiver <port> <folder>
 *
 * listens on 127.0.0.1:<port> (0 picks a free port; the port is printed) and stores the file
 * field of each multipart/form-data POST, on any path, as <folder>/<file name> (".1", ".2"...
 * added when that name is already there), then answers 200. A POST without a file gets 400.
 * The control panel and the uninstaller send to it when started with
 * -Denvelopes.upload.host=127.0.0.1:<port>.
 */
package example.reports;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UploadReceiver implements HttpHandler {

    private final File folder;
    private final HttpServer server;

    public UploadReceiver(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "no file received";
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
                File stored = store(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
                if (stored != null) {
                    status = 200;
                    answer = "received " + stored.getName();
                    System.out.println("received " + exchange.getRequestURI().getPath() + " -> " + stored.getPath()
                                       + " (" + stored.length() + " bytes)");
                }
            }
        } catch (IOException e) {
            status = 500;
            answer = e.toString();
        }
        byte[] reply = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Store the first part with a file name; null if there is none. */
    private File store(byte[] body, String boundary) throws IOException {
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start != -1) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd == -1 || next == -1 || headersEnd > next) {
                return null;
            }
            String headers = text.substring(headersStart, headersEnd);
            int nameIndex = headers.indexOf("filename=\"");
            if (nameIndex != -1) {
                String name = headers.substring(nameIndex + "filename=\"".length());
                name = new File(name.substring(0, name.indexOf('"'))).getName();
                if (name.length() == 0) {
                    name = "upload";
                }
                File file = new File(folder, name);
                for (int i = 1; file.exists(); i++) {
                    file = new File(folder, name + "." + i);
                }
                Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, headersEnd + 4, next));
                return file;
            }
            start = next + 2;
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UploadReceiver <port> <folder>");
            System.exit(2);
        }
        UploadReceiver receiver = new UploadReceiver(Integer.parseInt(args[0]), new File(args[1]));
        receiver.start();
        System.out.println("upload receiver on 127.0.0.1:" + receiver.getPort() + ", storing in "
                           + new File(args[1]).getAbsolutePath());
    }
}
