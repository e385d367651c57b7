// Stand-in for the Google Sheets server (not the real service): serves a sheet's CSV export,
// GET /spreadsheets/d/{SHEET_ID}/export?format=csv, from the file {SHEET_ID}.csv in a folder on
// this machine; an unknown sheet answers 404. It listens on 127.0.0.1 only.
// Run: java stubs/GoogleSheetStandIn.java [port] [folder]   (defaults: 8085, stubs/sheets)
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoogleSheetStandIn {
    private static final Pattern EXPORT_PATH = Pattern.compile("/spreadsheets/d/([A-Za-z0-9_-]+)/export");

    private final HttpServer server;

    public GoogleSheetStandIn(int port, Path sheetFolder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = EXPORT_PATH.matcher(exchange.getRequestURI().getPath());
            Path sheet = matcher.matches() ? sheetFolder.resolve(matcher.group(1) + ".csv") : null;
            byte[] body;
            int status;
            if (sheet != null && Files.isRegularFile(sheet)) {
                body = Files.readAllBytes(sheet);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            } else {
                body = "Not Found".getBytes();
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The port it listens on (useful when it was started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/sheets");
        GoogleSheetStandIn standIn = new GoogleSheetStandIn(port, folder);
        System.out.println("Google Sheet stand-in on http://127.0.0.1:" + standIn.port() + "/spreadsheets/d/{ID}/export?format=csv from " + folder.toAbsolutePath());
    }
}
