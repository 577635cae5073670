package com.obtaza.browser.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the hosts-file download (the GitHub raw URL in BlocklistUpdater): plain HTTP on
 * 127.0.0.1 serving one hosts file; BlocklistUpdater.setUrl points at {@link #url()}.
 */
public class HostsServer implements Closeable {

    private final HttpServer server;

    public HostsServer(File hostsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(hostsFile.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hosts";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
