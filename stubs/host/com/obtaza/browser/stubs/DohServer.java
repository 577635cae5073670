/*
 * Answers DNS-over-HTTPS POST requests on loopback from a fixed zone file, with no upstream
 * lookup, one request per connection, on a daemon thread.
 */
package com.obtaza.browser.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the DoH server (Cloudflare Family): HTTPS on 127.0.0.1, POST /dns-query with an
 * application/dns-message body, answered from a hosts-style zone file ("address name" lines), and
 * NXDOMAIN for a name the zone lacks. Its certificate, for family.cloudflare-dns.com, comes from
 * the default SSLContext (javax.net.ssl.keyStore, made by keytool at build time).
 */
public class DohServer implements Closeable {

    private final Map<String, List<InetAddress>> zone = new HashMap<>();
    private final SSLServerSocket server;

    public DohServer(File zoneFile) throws Exception {
        for (String line : Files.readAllLines(zoneFile.toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            zone.computeIfAbsent(parts[1].toLowerCase(), k -> new ArrayList<>())
                    .add(InetAddress.getByName(parts[0]));
        }
        server = (SSLServerSocket) SSLContext.getDefault().getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "doh-stub");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                String request = readLine(in);
                int length = 0;
                for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                    if (h.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    }
                }
                byte[] query = new byte[length];
                in.readFully(query);
                OutputStream out = s.getOutputStream();
                // Only POST is served; a GET query gets 404, whereas DoH servers must accept both
                // methods.
                if (!request.startsWith("POST /dns-query ")) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                byte[] answer = answer(query);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/dns-message\r\nContent-Length: "
                        + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(answer);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a broken client: go on with the next one
            }
        }
    }

    /** One question in; its A or AAAA records from the zone, or NXDOMAIN. */
    private byte[] answer(byte[] q) {
        StringBuilder name = new StringBuilder();
        int pos = 12;
        for (int len; (len = q[pos++] & 0xFF) != 0; pos += len) {
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos, len, StandardCharsets.US_ASCII));
        }
        int type = ((q[pos] & 0xFF) << 8) | (q[pos + 1] & 0xFF);
        int questionEnd = pos + 4;
        List<InetAddress> known = zone.get(name.toString().toLowerCase());
        List<byte[]> records = new ArrayList<>();
        if (known != null) {
            for (InetAddress a : known) {
                // Only A and AAAA addresses are held, so any other question type gets an empty
                // answer.
                if ((type == 1 && a instanceof Inet4Address) || (type == 28 && a instanceof Inet6Address)) {
                    records.add(a.getAddress());
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12)
                .putShort((short) (((q[0] & 0xFF) << 8) | (q[1] & 0xFF)))
                .putShort((short) (0x8080 | (q[2] & 0x01) << 8 | (known == null ? 3 : 0)))
                .putShort((short) 1).putShort((short) records.size())
                .putShort((short) 0).putShort((short) 0);
        out.write(header.array(), 0, 12);
        out.write(q, 12, questionEnd - 12);
        for (byte[] rdata : records) {
            ByteBuffer rr = ByteBuffer.allocate(12 + rdata.length)
                    .putShort((short) 0xC00C).putShort((short) type).putShort((short) 1)
                    .putInt(300).putShort((short) rdata.length).put(rdata);
            out.write(rr.array(), 0, rr.capacity());
        }
        return out.toByteArray();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
