/*
 * Checks the filtering and admin rules directly, without the tunnel: DnsFilter decisions over a
 * BlocklistManager, reloads under load, DnsPacket parsing and building, and the stored password.
 * Each test builds its own manager and filter on the Robolectric application.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.vpn.BlocklistManager;
import com.obtaza.browser.vpn.DnsFilter;
import com.obtaza.browser.vpn.DnsFilter.Action;
import com.obtaza.browser.vpn.DnsPacket;
import com.obtaza.browser.vpn.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** The rules that the filtering and admin jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every decision here is made for an A query.
     */
    private Action decide(DnsFilter f, String host) {
        return f.decide(host, DnsPacket.TYPE_A).action;
    }

    @Test
    public void blocklistMatchesWholeLabelsAndAllowListWins() throws Exception {
        BlocklistManager list = new BlocklistManager(app);
        DnsFilter f = new DnsFilter(app, list, new StatsManager(app));
        assertEquals(Action.BLOCK, decide(f, "cdn.WWW.XNXX.com."));
        assertEquals(Action.ALLOW, decide(f, "notxnxx.com"));
        list.addUserAllow("good.xnxx.com");
        assertEquals(Action.ALLOW, decide(f, "a.good.xnxx.com"));
        assertEquals(Action.BLOCK, decide(f, "bad.xnxx.com"));
    }

    @Test
    public void aReloadNeverLetsABlockedHostThrough() throws Exception {
        BlocklistManager list = new BlocklistManager(app);
        // The main thread checks the same host for as long as the 2000 reloads run, so every
        // lookup made during a swap must still see it blocked.
        Thread reloads = new Thread(() -> { for (int i = 0; i < 2000; i++) list.reload(); });
        reloads.start();
        while (reloads.isAlive()) assertTrue(list.isBlocked("www.xnxx.com"));
    }

    /**
     * With strict mode on, the Google search host is still rewritten to its SafeSearch name, while
     * other Google hosts and unlisted sites are blocked. System check hosts pass, and a user allow
     * entry opens example.com with its subdomains.
     */
    @Test
    public void safeSearchComesFirstAndStrictModeAllowsOnlyListedAndSystemHosts() throws Exception {
        BlocklistManager list = new BlocklistManager(app);
        DnsFilter f = new DnsFilter(app, list, new StatsManager(app));
        f.setStrictMode(true);
        DnsFilter.Decision google = f.decide("WWW.GOOGLE.COM", DnsPacket.TYPE_A);
        assertEquals(Action.REWRITE, google.action);
        assertEquals("forcesafesearch.google.com", google.rewriteTo);
        assertEquals(Action.BLOCK, decide(f, "mail.google.com"));
        assertEquals(Action.ALLOW, decide(f, "connectivitycheck.gstatic.com"));
        assertEquals(Action.ALLOW, decide(f, "time.android.com"));
        assertEquals(Action.BLOCK, decide(f, "example.com"));
        list.addUserAllow("example.com");
        assertEquals(Action.ALLOW, decide(f, "www.example.com"));
    }

    @Test
    public void packetsFollowPointersAndEchoRecursionDesired() {
        // A reply with id 0x1234, flags 0x8180, one question and one answer whose name is the
        // pointer 0xC0 0x0C to offset 12.
        byte[] reply = {0x12, 0x34, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0,
                7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1,
                (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 1, 2, 3, 4};
        ByteBuffer bb = ByteBuffer.allocate(reply.length + 5);
        // The message starts at position 5 of the buffer, so pointers must be resolved from the
        // packet's start, not the array's.
        bb.position(5);
        bb.put(reply).position(5);
        DnsPacket p = DnsPacket.parse(bb);
        assertEquals("example.com", p.answers.get(0).name);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, p.answers.get(0).rdata);

        byte[] nx = DnsPacket.buildNxDomain(p);
        // NXDOMAIN keeps QR and the echoed RD in 0x81 and sets RA with RCODE 3 in 0x83.
        assertEquals((byte) 0x81, nx[2]);
        assertEquals((byte) 0x83, nx[3]);
        DnsPacket sink = DnsPacket.parse(ByteBuffer.wrap(DnsPacket.buildSinkholeResponse(p, new byte[]{9, 9, 9, 9})));
        assertEquals("example.com", sink.answers.get(0).name);
        assertArrayEquals(new byte[]{9, 9, 9, 9}, sink.answers.get(0).rdata);
    }

    @Test
    public void passwordIsKeptAsSaltedHash() {
        AdminManager admin = new AdminManager(app);
        admin.setPassword("secret-pw");
        // The password's text must appear nowhere in the stored preferences. A wrong try counts 1,
        // and the right one resets the count to 0.
        assertFalse(app.getSharedPreferences("kosher_admin", 0).getAll().toString().contains("secret-pw"));
        assertFalse(admin.verifyPassword("secret-pX"));
        assertEquals(1, admin.failCount());
        admin.verifyPassword("secret-pw");
        assertEquals(0, admin.failCount());
    }
}
