/*
 * Runs KosherVpnService together with the admin screens under Robolectric, with Tun.useStubs
 * called before each test and queries sent through Tun.ask. Tests download the blocklist with
 * BlocklistUpdater and start the service with ACTION_START. They then change rules or strict mode
 * through AdminActivity dialogs to show the running filter picks them up. Further tests cover the
 * boot receiver's conditions and DohClient's fallback address and chunked replies, steered by the
 * kosher.doh system properties.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.vpn.BootReceiver;
import com.obtaza.browser.vpn.DohClient;

import com.obtaza.browser.vpn.BlocklistUpdater;
import com.obtaza.browser.vpn.DnsPacket;
import com.obtaza.browser.vpn.KosherVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class KosherVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KosherVpnService> service;

    @Before
    public void stubs() throws Exception {
        Tun.useStubs();
    }

    @After
    public void destroy() {
        // Destroying the service closes the tunnel and clears the static running flag, so neither
        // carries into the next test.
        if (service != null) service.destroy();
    }

    private void start() {
        // create followed by startCommand with ACTION_START takes the same path as a real start:
        // tunnel, filter and worker thread.
        service = Robolectric.buildService(KosherVpnService.class,
                new Intent(KosherVpnService.ACTION_START)).create().startCommand(0, 1);
    }

    @Test
    public void filtersEachQueryThroughTheTunnel() throws Exception {
        // The list is downloaded first, so the test does not wait on the service's background
        // update.
        new BlocklistUpdater(app).updateSync();
        start();
        assertTrue(KosherVpnService.isRunning());

        DnsPacket blocked = Tun.ask("www.pornhub.com", DnsPacket.TYPE_A);
        // The low four flag bits are the RCODE, and the reply keeps the query's id 0x1234.
        assertEquals(DnsPacket.RCODE_NXDOMAIN, blocked.flags & 0xF);
        assertEquals(0x1234, blocked.id);

        DnsPacket google = Tun.ask("www.google.com", DnsPacket.TYPE_A);
        assertEquals(DnsPacket.RCODE_OK, google.flags & 0xF);
        // The rewritten lookup answers under the name that was asked, not the SafeSearch host.
        assertEquals("www.google.com", google.answers.get(0).name);
        assertArrayEquals(new byte[]{(byte) 216, (byte) 239, 38, 120}, google.answers.get(0).rdata);

        DnsPacket allowed = Tun.ask("example.com", DnsPacket.TYPE_A);
        assertArrayEquals(new byte[]{93, (byte) 184, (byte) 215, 14}, allowed.answers.get(0).rdata);

        // ACTION_STOP sent to the same service tears it down and clears isRunning at once.
        service.withIntent(new Intent(KosherVpnService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(KosherVpnService.isRunning());
    }

    private AdminActivity admin() {
        new AdminManager(app).setPassword("1234");
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        AdminActivityTest.login(a, "1234");
        return a;
    }

    private static void confirm(String input) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Text dialogs hold a single EditText as their view. Confirmation-only dialogs pass null
        // and are simply accepted.
        if (input != null) ((EditText) shadowOf(d).getView()).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every update queued so far has run (the updater runs them one at a time). */
    private void awaitUpdates() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new BlocklistUpdater(app).updateAsync(done::countDown);
        // The 20-second limit fails the test instead of hanging, and idling afterwards delivers
        // results posted to the screen.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adminEntriesAndStrictModeReachTheRunningFilter() throws Exception {
        new BlocklistUpdater(app).updateSync();
        start();
        AdminActivity a = admin();
        a.findViewById(R.id.btnAddBlock).performClick();
        confirm("Example.com ");
        assertEquals(DnsPacket.RCODE_NXDOMAIN, Tun.ask("www.example.com", DnsPacket.TYPE_A).flags & 0xF);
        assertTrue(AdminActivityTest.status(a).contains("חסומים:          16\n"));

        a.findViewById(R.id.btnStrictMode).performClick();
        // Strict mode needs only a confirmation. Afterwards an unlisted site is refused until it
        // is added to the allow list.
        confirm(null);
        assertEquals("כבה מצב נוקשה", AdminActivityTest.label(a, R.id.btnStrictMode));
        assertEquals(DnsPacket.RCODE_NXDOMAIN, Tun.ask("he.wikipedia.org", DnsPacket.TYPE_A).flags & 0xF);
        a.findViewById(R.id.btnAddAllow).performClick();
        confirm("wikipedia.org");
        assertEquals(1, Tun.ask("he.wikipedia.org", DnsPacket.TYPE_A).answers.size());
    }

    @Test
    public void adminUpdateDownloadsTheHostsFile() throws Exception {
        AdminActivity a = admin();
        // The update runs asynchronously. awaitUpdates waits for it before the status shows 15
        // entries and an update time.
        a.findViewById(R.id.btnUpdateBlocklist).performClick();
        awaitUpdates();
        assertTrue(AdminActivityTest.status(a).contains("חסומים:          15\n"));
        assertFalse(AdminActivityTest.status(a).contains("מעולם לא עודכן"));
        assertEquals("עדכון הושלם", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceStartedWhileListIsDueDownloadsIt() throws Exception {
        // No list has been downloaded, so starting the service finds the list due and fetches it.
        // Afterwards the downloaded hosts are blocked.
        start();
        awaitUpdates();
        assertEquals(DnsPacket.RCODE_NXDOMAIN, Tun.ask("casino-stub.example", DnsPacket.TYPE_A).flags & 0xF);
        assertEquals(DnsPacket.RCODE_NXDOMAIN, Tun.ask("adult-stub.example", DnsPacket.TYPE_A).flags & 0xF);
    }

    @Test
    public void bannerAndAdminToggleFollowTheService() throws Exception {
        new BlocklistUpdater(app).updateSync();
        new AdminManager(app).markSetupDone();
        start();
        // Built after the start, MainActivity's banner shows filtering as active.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("🛡 סינון פעיל", ((TextView) main.findViewById(R.id.tvVpnStatus)).getText().toString());

        AdminActivity a = admin();
        assertEquals("כבה סינון", AdminActivityTest.label(a, R.id.btnToggleVpn));
        a.findViewById(R.id.btnToggleVpn).performClick();
        // The toggle only sends ACTION_STOP. The test delivers it to the service itself, and
        // idling lets the screen relabel the button.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(KosherVpnService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("הפעל סינון", AdminActivityTest.label(a, R.id.btnToggleVpn));
    }

    /**
     * Boot starts nothing before setup, and still nothing after setup while VPN consent is
     * missing. A null prepare result means consent is already given, and then the
     * QUICKBOOT_POWERON action starts the service as well.
     */
    @Test
    public void bootStartsTheServiceOnlyAfterSetupAndConsent() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        new AdminManager(app).markSetupDone();
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(KosherVpnService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * rewriteQuery fills in the name of an empty question, giving a type A, class 1 query for
     * example.com.
     */
    private static byte[] exampleQuery() {
        DnsPacket request = new DnsPacket();
        request.questions.add(new DnsPacket.Question());
        request.questions.get(0).type = DnsPacket.TYPE_A;
        request.questions.get(0).clazz = 1;
        return DnsPacket.rewriteQuery(request, "example.com");
    }

    @Test
    public void dohFallsBackToTheSecondAddress() {
        byte[] query = exampleQuery();
        System.setProperty("kosher.doh.ip", "127.0.0.2");
        byte[] answer = new DohClient(null).query(query);
        assertEquals(1, DnsPacket.parse(ByteBuffer.wrap(answer)).answers.size());
        System.setProperty("kosher.doh.fallback", "127.0.0.2");
        assertNull(new DohClient(null).query(query));
    }

    @Test
    public void dohReadsAChunkedAnswer() throws Exception {
        byte[] query = exampleQuery();
        // A TLS server on a free loopback port answers the client, which the port property points
        // at.
        try (ServerSocket server = SSLContext.getDefault().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("kosher.doh.port", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    // Reads the request head byte by byte up to the blank line, then as many body
                    // bytes as the query has.
                    for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head += (char) b;
                    in.readNBytes(query.length);
                    OutputStream out = s.getOutputStream();
                    // The answer is the query itself in two chunks: 5 bytes, then the rest under a
                    // hex length, ended by a zero-length chunk. For a 29-byte query, the second
                    // chunk header reads 18.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(query, 0, 5);
                    out.write(("\r\n" + Integer.toHexString(query.length - 5) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(query, 5, query.length - 5);
                    out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            // The client must join the chunks back into exactly the query's bytes.
            assertArrayEquals(query, new DohClient(null).query(query));
        }
    }
}
