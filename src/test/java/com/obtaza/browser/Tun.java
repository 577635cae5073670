/*
 * Lets tests send DNS queries through the VPN tunnel as raw packets. useStubs, called before ask,
 * points the DoH client and the blocklist download at local servers. ask wraps a query in IPv4 and
 * UDP, writes it to the tunnel peer, waits for the reply, checks its IP and UDP headers and parses
 * the DNS part.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obtaza.browser.stubs.DohServer;
import com.obtaza.browser.stubs.HostsServer;
import com.obtaza.browser.stubs.ShadowTunBuilder;
import com.obtaza.browser.vpn.BlocklistUpdater;
import com.obtaza.browser.vpn.DnsPacket;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Test helper: the DoH and hosts stand-ins, and DNS queries through the tunnel stand-in. */
final class Tun {

    /**
     * Fixed tunnel-side addresses; the reply must come back with source and destination swapped.
     */
    private static final byte[] CLIENT = {10, 111, (byte) 222, 1};
    private static final byte[] DNS_SERVER = {10, 111, (byte) 222, 2};

    private static DohServer doh;
    private static HostsServer hosts;

    /** Points DohClient at the DoH stand-in and the list download at the hosts stand-in. */
    static void useStubs() throws Exception {
        // The servers are made once per JVM and reused; later calls only reset the properties and
        // the list URL.
        if (doh == null) {
            doh = new DohServer(new File("stubs/host/doh-zone.txt"));
            hosts = new HostsServer(new File("stubs/host/hosts.txt"));
        }
        // Primary and fallback both point at loopback, so every DoH request, fallback included,
        // reaches the local server.
        System.setProperty("kosher.doh.ip", "127.0.0.1");
        System.setProperty("kosher.doh.fallback", "127.0.0.1");
        System.setProperty("kosher.doh.port", String.valueOf(doh.port()));
        new BlocklistUpdater(RuntimeEnvironment.getApplication()).setUrl(hosts.url());
    }

    /** Sends an IPv4/UDP query for {@code name} into the tunnel and returns the DNS reply. */
    static DnsPacket ask(String name, int type) throws Exception {
        // The DNS header has ID 0x1234, flags with only recursion desired set, one question, and
        // zero answer, authority and additional records.
        ByteBuffer dns = ByteBuffer.allocate(300).putShort((short) 0x1234).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        dns.put((byte) 0).putShort((short) type).putShort((short) 1);
        // 28 is the 20-byte IPv4 header plus the 8-byte UDP header; for example.com the DNS part
        // is 12 + 13 + 4 = 29 bytes, so total is 57.
        int total = 28 + dns.position();
        // Version 4 with a five-word header, TTL 64, protocol 17 (UDP), port 40000 to 53, UDP
        // length total minus 20 and UDP checksum 0.
        ByteBuffer ip = ByteBuffer.allocate(total).put((byte) 0x45).put((byte) 0)
                .putShort((short) total).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(CLIENT).put(DNS_SERVER).putShort((short) 40000).putShort((short) 53)
                .putShort((short) (total - 20)).putShort((short) 0).put(dns.array(), 0, dns.position());
        ShadowTunBuilder.peer().write(ByteBuffer.wrap(ip.array()));

        DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
        // The 20 second timeout makes a missing reply fail the test instead of hanging it.
        ShadowTunBuilder.peer().socket().setSoTimeout(20000);
        ShadowTunBuilder.peer().socket().receive(reply);
        byte[] r = Arrays.copyOf(reply.getData(), reply.getLength());
        int sum = 0;
        // This is the ones' complement sum of the ten 16-bit header words, checksum included; a
        // correct header folds to 0xFFFF.
        for (int i = 0; i < 20; i += 2) sum += ((r[i] & 0xFF) << 8) | (r[i + 1] & 0xFF);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals("IPv4 header checksum", 0xFFFF, sum);
        assertArrayEquals(DNS_SERVER, Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(CLIENT, Arrays.copyOfRange(r, 16, 20));
        assertEquals(53, ((r[20] & 0xFF) << 8) | (r[21] & 0xFF));
        assertEquals(40000, ((r[22] & 0xFF) << 8) | (r[23] & 0xFF));
        return DnsPacket.parse(ByteBuffer.wrap(r, 28, r.length - 28));
    }
}
