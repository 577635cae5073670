package com.obtaza.browser.vpn;

import com.obtaza.browser.AppLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * DohClient - שולח שאילתות DNS ל-Cloudflare Family דרך DNS-over-HTTPS (RFC 8484).
 *
 * 🔥 HTTPS מאומת: רץ דרך SSLSocket רגיל, כך ש-Android מאמת את שרשרת התעודה,
 * ושם השרת (family.cloudflare-dns.com) נבדק מול התעודה אחרי ה-handshake.
 *
 * Endpoint: 1.1.1.3 (Cloudflare Family - חסום malware + חסום מבוגרים)
 */
public class DohClient {

    public interface SocketProtector {
        boolean protectSocket(Socket socket);
    }

    /** Cloudflare Family DNS - חוסם malware ותוכן מבוגרים */
    private static final String HOST_IP = "1.1.1.3";
    /** Fallback ל-1.0.0.3 (עתודה) */
    private static final String HOST_IP_FALLBACK = "1.0.0.3";
    private static final int PORT = 443;
    /**
     * Connect and each blocking read time out after 6 s. With the fallback host, a failing query
     * can wait through two such attempts.
     */
    private static final int CONNECT_TIMEOUT = 6000;
    private static final int READ_TIMEOUT = 6000;

    /** Cloudflare's family service hostname - חייב להופיע ב-SNI ולעבור אימות cert */
    private static final String SNI = "family.cloudflare-dns.com";

    private final SocketProtector protector;

    public DohClient(SocketProtector protector) {
        this.protector = protector;
    }

    /**
     * שולח שאילתה ל-DoH, עם כתובת גיבוי. מחזיר בייטים של תשובת DNS, או null בכישלון.
     */
    public byte[] query(byte[] dnsQuery) {
        // ננסה קודם 1.1.1.3 ורק אם נכשל - 1.0.0.3 (גם הוא Cloudflare Family)
        byte[] r = queryOnce(System.getProperty("kosher.doh.ip", HOST_IP), dnsQuery);
        // The fallback host is tried only when the first attempt returns null, whether from an
        // exception, a non-200 status or a stream error.
        if (r != null) return r;
        return queryOnce(System.getProperty("kosher.doh.fallback", HOST_IP_FALLBACK), dnsQuery);
    }

    private byte[] queryOnce(String ip, byte[] dnsQuery) {
        Socket rawSocket = null;
        SSLSocket sslSocket = null;
        try {
            rawSocket = new Socket();
            if (protector != null) {
                if (!protector.protectSocket(rawSocket)) {
                    AppLogger.warn("DOH", "protect() החזיר false");
                }
            }
            // Protection is attempted before connect. A false result is only logged and the query
            // still proceeds.
            rawSocket.connect(new InetSocketAddress(ip, Integer.getInteger("kosher.doh.port", PORT)),
                    CONNECT_TIMEOUT);
            rawSocket.setSoTimeout(READ_TIMEOUT);

            // SSLSocket רגיל - Android יאמת את ה-cert ע"י ה-Root CAs של המכשיר.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // TLS is layered over the socket already connected by IP. The hostname is passed so
            // that SNI and the later certificate check use the name, not the IP. autoClose=true
            // means closing sslSocket also closes rawSocket.
            sslSocket = (SSLSocket) factory.createSocket(rawSocket, SNI, PORT, true);
            sslSocket.setUseClientMode(true);
            sslSocket.startHandshake();  // throws SSLHandshakeException אם cert בלתי תקף
            // SSLSocket לא בודק את שם השרת בעצמו - בודקים מול התעודה
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(SNI, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("hostname mismatch: " + SNI);
            }

            OutputStream os = sslSocket.getOutputStream();
            // "Connection: close" makes the server end the stream, which the read-to-end path
            // below relies on when no Content-Length arrives.
            String req = "POST /dns-query HTTP/1.1\r\n"
                    + "Host: " + SNI + "\r\n"
                    + "User-Agent: KosherBrowser/1.0\r\n"
                    + "Accept: application/dns-message\r\n"
                    + "Content-Type: application/dns-message\r\n"
                    + "Content-Length: " + dnsQuery.length + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            os.write(req.getBytes("US-ASCII"));
            os.write(dnsQuery);
            os.flush();

            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    sslSocket.getInputStream()));
            String statusLine = readLine(in);
            // Any status line without "200", or a closed stream, returns null, so query() moves on
            // to the fallback host.
            if (statusLine == null || !statusLine.contains("200")) {
                AppLogger.warn("DOH", "HTTP status: " + statusLine);
                return null;
            }
            int contentLength = -1;
            boolean chunked = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String header = line.toLowerCase();
                if (header.startsWith("transfer-encoding:")) {
                    chunked = header.contains("chunked");
                } else if (header.startsWith("content-length:")) {
                    try {
                        // 15 is the length of "content-length:". An unparsable value leaves -1 and
                        // falls back to reading until the stream ends.
                        contentLength = Integer.parseInt(line.substring(15).trim());
                    } catch (NumberFormatException ignored) {}
                }
            }
            if (chunked) {
                // Each chunk is a hex size line, its bytes and a CRLF; a size of 0 ends the body.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    byte[] chunk = new byte[size];
                    in.readFully(chunk);
                    body.write(chunk);
                }
                return body.toByteArray();
            }
            if (contentLength > 0) {
                byte[] body = new byte[contentLength];
                // A body shorter than the declared length throws EOFException, which the catch
                // below turns into null.
                in.readFully(body);
                return body;
            }
            // With neither chunks nor a positive Content-Length, everything up to end of stream is
            // taken as the DNS message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toByteArray();
        } catch (Exception e) {
            AppLogger.error("DOH", "query ל-" + ip + " נכשלה: " + e.getClass().getSimpleName()
                + " - " + e.getMessage());
            return null;
        } finally {
            // Both sockets are closed on every path, including the early null returns.
            if (sslSocket != null) try { sslSocket.close(); } catch (IOException ignored) {}
            if (rawSocket != null) try { rawSocket.close(); } catch (IOException ignored) {}
        }
    }

    /** קורא שורה מ-stream בייט-אחר-בייט (HTTP headers). */
    private String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        int prev = -1;
        // Lines end at CRLF, and the '\r' is trimmed before returning. A bare '\n' does not end a
        // line.
        while ((b = in.read()) != -1) {
            if (prev == '\r' && b == '\n') {
                sb.setLength(sb.length() - 1);
                return sb.toString();
            }
            sb.append((char) b);
            // Lines longer than 8192 chars stop reading and are returned as-is.
            if (sb.length() > 8192) break;
            prev = b;
        }
        // null means the stream ended before any byte of this line. A partial line at end of
        // stream is still returned.
        return sb.length() == 0 ? null : sb.toString();
    }
}
