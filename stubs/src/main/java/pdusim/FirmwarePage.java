// Stand-in for the PDU device's firmware upload web page (HTTP, Basic auth, multipart upload).
package pdusim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtarex.lib.debug.Trace;

/**
 * POST /protected/firmware/httpFirmwareUpload (multipart/form-data with one file part):
 * 401 + WWW-Authenticate without the right Basic credentials, 400 without a file part,
 * 500 for an empty file, else 200 and the firmware version becomes the file's first line.
 */
class FirmwarePage {

    static final String PATH = "/protected/firmware/httpFirmwareUpload";
    private static final String CTX = "PduSimulator:FirmwarePage";

    private final PduSimulator device;
    private final HttpServer server;

    private FirmwarePage(PduSimulator device, HttpServer server) {
        this.device = device;
        this.server = server;
    }

    static FirmwarePage start(PduSimulator device, InetAddress address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        FirmwarePage page = new FirmwarePage(device, server);
        server.createContext(PATH, page::handle);
        server.start();
        return page;
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PDU\"");
                reply(exchange, 401, "Unauthorized");
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "Method Not Allowed");
                return;
            }
            byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                reply(exchange, 400, "Bad Request: no uploaded file");
                return;
            }
            if (file.length == 0) {
                reply(exchange, 500, "Internal Server Error: the uploaded file is empty");
                return;
            }
            String text = new String(file, StandardCharsets.UTF_8);
            int end = text.length();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                    end = i;
                    break;
                }
            }
            String version = text.substring(0, end).trim();
            device.setFirmwareVersion(version);
            reply(exchange, 200, "Firmware upload complete, version " + version);
        } catch (RuntimeException e) {
            Trace.logError(CTX, "upload failed", e);
            reply(exchange, 500, "Internal Server Error");
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        return colon >= 0 && device.checkCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    /** The content of the first part with a filename in a multipart/form-data body, or null. */
    static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring(9).trim();
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return null;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                return null;
            }
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headers = indexOf(body, headerEnd, start);
            if (headers >= 0 && headers + headerEnd.length <= end) {
                String partHeaders = new String(body, start, headers - start, StandardCharsets.ISO_8859_1);
                if (partHeaders.toLowerCase(Locale.ROOT).contains("filename=")) {
                    return Arrays.copyOfRange(body, headers + headerEnd.length, end);
                }
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        Trace.logInfo(CTX, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
