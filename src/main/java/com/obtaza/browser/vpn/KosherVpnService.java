/*
 * Runs a foreground VPN whose tunnel routes only the virtual DNS address, so a worker thread reads
 * DNS queries as raw IPv4/UDP packets and writes replies back into the tunnel. DnsFilter judges
 * the first question of each query, and its decision picks one of three answers: NXDOMAIN, a DoH
 * lookup of the SafeSearch host returned under the asked name, or the unchanged query forwarded
 * over DoH. startVpn builds the notification, tunnel, filter and DoH client before starting the
 * worker, and closeTunnel tears them down.
 */
package com.obtaza.browser.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.obtaza.browser.AppLogger;
import com.obtaza.browser.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * שירות ה-VPN המקומי: כל שאילתת DNS של המכשיר עוברת ב-DnsFilter.
 *
 * The tunnel's only route is a virtual DNS server, so only DNS enters it. Each query is
 * blocked (NXDOMAIN), rewritten to its SafeSearch host, or passed on over DoH.
 */
public class KosherVpnService extends VpnService {

    public static final String ACTION_START = "com.obtaza.browser.START_VPN";
    public static final String ACTION_STOP = "com.obtaza.browser.STOP_VPN";

    private static final String CHANNEL_ID = "kosher_vpn";
    private static final int NOTIFICATION_ID = 1;
    private static final String VPN_ADDRESS = "10.111.222.1";
    /** The virtual DNS server: the tunnel's only route. */
    private static final String VPN_DNS = "10.111.222.2";

    /**
     * Static and volatile so that screens on other threads see the current state. It is set only
     * once the tunnel exists and is cleared first on teardown.
     */
    private static volatile boolean running = false;

    private ParcelFileDescriptor tun;
    private Thread worker;
    private DnsFilter filter;
    private DohClient doh;

    public static boolean isRunning() {
        return running;
    }

    /** START_VPN, the always-on start (no action of ours) and a sticky restart all start it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.init(this);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        // Keeps a second tunnel and worker from being built when a start arrives while one is
        // running.
        if (!running) startVpn();
        return START_STICKY;
    }

    private void startVpn() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("🛡 סינון פעיל")
                .setSmallIcon(R.drawable.ic_launcher_fg)
                .setOngoing(true)
                .build());
        try {
            // The /32 route to the DNS address alone keeps every other destination outside the
            // tunnel. establish() returns null when the VPN is not prepared for this app, which
            // the check below handles.
            tun = new Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName(VPN_ADDRESS), 32)
                    .addDnsServer(InetAddress.getByName(VPN_DNS))
                    .addRoute(InetAddress.getByName(VPN_DNS), 32)
                    .establish();
        } catch (Exception e) {
            AppLogger.error("VPN", "שגיאה בהקמת ה-VPN", e);
        }
        if (tun == null) {
            AppLogger.error("VPN", "establish() לא החזיר ממשק - ה-VPN לא הופעל");
            stopVpn();
            return;
        }

        BlocklistManager blocklist = BlocklistManager.shared(this);
        filter = new DnsFilter(this, blocklist, new StatsManager(this));
        // protect lets the DoH client's own sockets bypass the tunnel, so forwarded lookups do not
        // loop back into it.
        doh = new DohClient(this::protect);
        BlocklistUpdater updater = new BlocklistUpdater(this);
        // A due update runs in the background and reloads the shared blocklist when done, so
        // filtering starts at once on the list already held.
        if (updater.isDue()) updater.updateAsync(blocklist::reload);

        running = true;
        // The worker keeps its own reference, so closeTunnel nulling the field does not pull the
        // descriptor from under it.
        ParcelFileDescriptor iface = tun;
        worker = new Thread(() -> runTunnel(iface), "kosher-dns");
        worker.start();
        AppLogger.info("VPN", "ה-VPN הופעל");
    }

    /** Reads one IPv4 packet per read; the tunnel may be non-blocking, then a read gives 0. */
    private void runTunnel(ParcelFileDescriptor iface) {
        FileInputStream in = new FileInputStream(iface.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(iface.getFileDescriptor());
        byte[] buf = new byte[32767];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.read(buf);
                if (n <= 0) {
                    // Sleeping briefly on an empty read avoids a busy loop, and an interrupt
                    // during the sleep ends the worker.
                    Thread.sleep(20);
                    continue;
                }
                try {
                    byte[] reply = handlePacket(buf, n);
                    if (reply != null) out.write(reply);
                } catch (RuntimeException e) {
                    AppLogger.error("DNS", "חבילה פגומה", e);
                }
            }
        } catch (IOException | InterruptedException e) {
            AppLogger.info("VPN", "קריאת הממשק הסתיימה: " + e.getMessage());
        }
    }

    /** Answers a UDP query to port 53; anything else gets no reply. */
    private byte[] handlePacket(byte[] pkt, int len) {
        // The high nibble of byte 0 is the IP version and byte 9 is the protocol. Only IPv4 with
        // protocol 17 (UDP) goes on.
        if ((pkt[0] >> 4) != 4 || pkt[9] != 17) return null;
        // IHL counts 32-bit words: 0x45 gives 5 * 4 = 20, so the destination port sits at bytes
        // 22-23 and the DNS message starts at 28.
        int ihl = (pkt[0] & 0x0F) * 4;
        int dstPort = ((pkt[ihl + 2] & 0xFF) << 8) | (pkt[ihl + 3] & 0xFF);
        if (dstPort != 53) return null;
        int dnsOffset = ihl + 8;
        int dnsLen = len - dnsOffset;
        DnsPacket query = DnsPacket.parse(ByteBuffer.wrap(pkt, dnsOffset, dnsLen));
        if (query.questions.isEmpty()) return null;
        DnsPacket.Question q = query.questions.get(0);

        DnsFilter.Decision d = filter.decide(q.name, q.type);
        byte[] dns;
        switch (d.action) {
            case BLOCK:
                dns = DnsPacket.buildNxDomain(query);
                break;
            case REWRITE:
                // The SafeSearch host is looked up with the asker's question type, and its first
                // matching address answers under the original name. A lookup with no match, which
                // includes every type other than A and AAAA, becomes NXDOMAIN.
                byte[] address = firstAddress(doh.query(DnsPacket.rewriteQuery(query, d.rewriteTo)), q.type);
                dns = address == null ? DnsPacket.buildNxDomain(query)
                        : DnsPacket.buildSinkholeResponse(query, address);
                break;
            default:
                // Allowed queries are forwarded byte for byte. A null DoH result leaves the query
                // without a reply.
                dns = doh.query(Arrays.copyOfRange(pkt, dnsOffset, len));
        }
        return dns == null ? null : udpReply(pkt, ihl, dns);
    }

    /** The first answer of the asked type (A or AAAA), or null. */
    private static byte[] firstAddress(byte[] response, int type) {
        if (response == null) return null;
        for (DnsPacket.Answer a : DnsPacket.parse(ByteBuffer.wrap(response)).answers) {
            if (a.type == type && (type == DnsPacket.TYPE_A || type == DnsPacket.TYPE_AAAA)) {
                return a.rdata;
            }
        }
        return null;
    }

    /** IPv4/UDP packet back to the asker: addresses and ports swapped, header checksum set. */
    private static byte[] udpReply(byte[] query, int ihl, byte[] dns) {
        // 28 is the 20-byte IPv4 header plus the 8-byte UDP header: a 40-byte DNS reply gives a
        // total of 68 and a UDP length of 48.
        int total = 28 + dns.length;
        ByteBuffer bb = ByteBuffer.allocate(total);
        // 0x45 is version 4 with a 5-word header, 0x4000 sets don't-fragment, then TTL 64 and
        // protocol 17. The source address comes from the query's destination at offset 16, and the
        // ports are swapped the same way. A UDP checksum of 0 means none under IPv4.
        bb.put((byte) 0x45).put((byte) 0).putShort((short) total)
                .putShort((short) 0).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(query, 16, 4).put(query, 12, 4)
                .put(query, ihl + 2, 2).put(query, ihl, 2)
                .putShort((short) (8 + dns.length)).putShort((short) 0)
                .put(dns);
        byte[] out = bb.array();
        int sum = 0;
        // The header checksum is the ones' complement of the 16-bit sum over the 20 header bytes,
        // summed while its own field is still 0, with carries folded back in.
        for (int i = 0; i < 20; i += 2) sum += ((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        out[10] = (byte) (~sum >> 8);
        out[11] = (byte) ~sum;
        return out;
    }

    private void stopVpn() {
        closeTunnel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        AppLogger.info("VPN", "ה-VPN נעצר");
    }

    private void closeTunnel() {
        // running is cleared first so isRunning turns false before the thread and descriptor go.
        // Nulling both fields makes the repeat call from onDestroy harmless.
        running = false;
        if (worker != null) worker.interrupt();
        worker = null;
        if (tun != null) {
            try { tun.close(); } catch (IOException ignored) {}
            tun = null;
        }
    }

    @Override
    public void onRevoke() {
        AppLogger.warn("VPN", "הרשאת ה-VPN בוטלה");
        stopVpn();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        super.onDestroy();
    }
}
