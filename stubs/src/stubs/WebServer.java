// A stand-in for the web sites the browser visits (none can be reached here):
// a tiny HTTP server, usable as an HTTP proxy, that serves sample pages from
// ROOT/<host>/<path> and echoes back what forms send to /echo.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;

public class WebServer {
    private final ServerSocket server;
    private final File root;

    private WebServer(ServerSocket server, File root) { this.server = server; this.root = root; }

    /** Starts a server on 127.0.0.1:port (0 = any free port) serving files under root. */
    public static WebServer start(int port, File root) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        WebServer ws = new WebServer(ss, root);
        daemon(ws::acceptLoop, "stub-web-server");
        return ws;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() { try { server.close(); } catch (IOException e) { /* ignore */ } }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: WebServer PORT [ROOT]"); System.exit(2); }
        String rootName = args.length > 1 ? args[1] : "stubs/www";
        WebServer ws = start(Integer.parseInt(args[0]), new File(rootName));
        System.out.println("stub web server on port " + ws.port() + ", serving " + rootName);
        while (true) Thread.sleep(Long.MAX_VALUE);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { continue; }
            daemon(() -> handle(s), "stub-web-conn");
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket s) {
        // Serves only one request on each connection and then closes it, and every response says
        // "Connection: close". A standard HTTP/1.1 server keeps connections open by default.
        try (Socket c = s) {
            c.setSoTimeout(30000);
            serve(new BufferedInputStream(c.getInputStream()), c.getOutputStream());
        } catch (Exception e) { /* one bad request must not stop the server */ }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        String[] req = line == null ? new String[0] : line.split(" ");
        if (req.length < 2) return;
        String method = req[0].toUpperCase(Locale.ROOT), target = req[1];
        Map<String, String> headers = new HashMap<String, String>();
        for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        String host = headers.get("host");
        int scheme = target.indexOf("://");
        if (scheme > 0 && !target.startsWith("/")) {
            int slash = target.indexOf('/', scheme + 3);
            host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        if (host == null) host = "";
        host = host.substring(host.lastIndexOf('@') + 1).replaceFirst(":.*$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? null : target.substring(q + 1);
        if (path.indexOf('#') >= 0) path = path.substring(0, path.indexOf('#'));
        if (path.equals("/echo")) {
            String expect = headers.get("expect");
            if (expect != null && expect.toLowerCase(Locale.ROOT).startsWith("100")) {
                out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n"));
                out.flush();
            }
            byte[] body = method.equals("POST") ? readBody(in, headers) : new byte[0];
            respond(out, 200, "OK", "text/html; charset=utf-8", echo(method, query, headers.get("content-type"), body));
            return;
        }
        File hostDir = new File(root, host);
        if (host.isEmpty() || host.contains("..") || host.contains("/") || host.contains("\\") || !hostDir.isDirectory())
            return; // a host that does not answer: close without a response
        String rel = decode(path, false, Charset.forName("UTF-8"));
        File f = new File(hostDir, rel);
        if (rel.endsWith("/") || f.isDirectory()) {
            File html = new File(f, "index.html");
            f = html.isFile() ? html : new File(f, "index.wml");
        }
        if (!f.getCanonicalPath().startsWith(hostDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            respond(out, 404, "Not Found", "text/html",
                    bytes("<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>\n"));
            return;
        }
        String type = contentType(f.getName());
        File cs = new File(f.getParentFile(), f.getName() + ".charset");
        if (cs.isFile()) type += "; charset=" + new String(readFile(cs), "UTF-8").trim();
        // A file is sent with its body whatever the method. A standard server sends headers only
        // in answer to HEAD.
        respond(out, 200, "OK", type, readFile(f));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".wml")) return "text/vnd.wap.wml";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".png") || n.endsWith(".gif")) return "image/" + n.substring(n.length() - 3);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static void respond(OutputStream out, int code, String reason, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static byte[] echo(String method, String query, String ctype, byte[] body) throws IOException {
        Charset utf8 = Charset.forName("UTF-8");
        StringBuilder sb = new StringBuilder("<html><head><title>Echo</title></head><body>\n");
        sb.append("<p>method: ").append(esc(method)).append("</p>\n");
        if (query != null) addFields(sb, query, utf8);
        String ct = ctype == null ? "" : ctype.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            multipart(sb, body, param(ctype, "boundary"));
        } else if (ct.startsWith("application/x-www-form-urlencoded") || (ctype == null && body.length > 0)) {
            String cs = param(ctype, "charset");
            Charset charset = utf8;
            try { if (cs != null) charset = Charset.forName(cs); } catch (Exception e) { /* keep UTF-8 */ }
            addFields(sb, new String(body, "ISO-8859-1"), charset);
        }
        if (method.equals("POST")) sb.append("<p>content-type: ").append(esc(ctype == null ? "" : ctype)).append("</p>\n");
        sb.append("</body></html>\n");
        return sb.toString().getBytes(utf8);
    }

    private static void addFields(StringBuilder sb, String form, Charset cs) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            field(sb, decode(name, true, cs), decode(value, true, cs));
        }
    }

    private static void field(StringBuilder sb, String name, String value) {
        sb.append("<p>").append(esc(name)).append(" = ").append(esc(value)).append("</p>\n");
    }

    private static void multipart(StringBuilder sb, byte[] body, String boundary) throws IOException {
        if (boundary == null) return;
        byte[] delim = bytes("--" + boundary);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(body, bytes("\r\n\r\n"), start);
            if (headEnd < 0) break;
            int next = indexOf(body, bytes("\r\n--" + boundary), headEnd + 4);
            if (next < 0) break;
            String name = null, filename = null;
            for (String h : new String(body, start, headEnd - start, "UTF-8").split("\r\n")) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = param(h, "name"); filename = param(h, "filename");
                }
            }
            int len = next - (headEnd + 4);
            if (name != null) field(sb, name, filename != null ? "file " + filename + " (" + len + " bytes)"
                    : new String(body, headEnd + 4, len, "UTF-8"));
            pos = next + 2;
        }
    }

    /** Value of a ;-separated parameter such as charset=, boundary=, name= (quotes removed). */
    private static String param(String header, String key) {
        if (header == null) return null;
        for (String p : header.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String decode(String s, boolean plusIsSpace, Charset cs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+' && plusIsSpace) b.write(' ');
            else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c < 0x100) b.write(c);
            else { byte[] u = String.valueOf(c).getBytes(cs); b.write(u, 0, u.length); }
        }
        return new String(b.toByteArray(), cs);
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) throws UnsupportedEncodingException { return s.getBytes("ISO-8859-1"); }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                // The trailer lines after the last chunk are read and dropped, never merged into
                // the headers as HTTP allows.
                if (size == 0) { for (String t; (t = readLine(in)) != null && !t.isEmpty();) { } break; }
                copy(in, b, size);
                readLine(in);
            }
        } else if (headers.get("content-length") != null) {
            copy(in, b, Integer.parseInt(headers.get("content-length").trim()));
        }
        return b.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r < 0) throw new EOFException();
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') sb.append((char) c);
        if (c < 0 && sb.length() == 0) return null;
        int n = sb.length();
        return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
    }

    private static byte[] readFile(File f) throws IOException { return java.nio.file.Files.readAllBytes(f.toPath()); }
}
