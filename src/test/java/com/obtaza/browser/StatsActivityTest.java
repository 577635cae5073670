/*
 * Feeds five DNS decisions through a real DnsFilter, opens StatsActivity and checks its summary
 * and most-blocked list, then checks that reset zeroes both.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.obtaza.browser.vpn.BlocklistManager;
import com.obtaza.browser.vpn.DnsFilter;
import com.obtaza.browser.vpn.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    @Test
    public void showsFilterDecisionsMostBlockedFirstAndResets() {
        Application app = RuntimeEnvironment.getApplication();
        // The filter records each decision in StatsManager, whose counts StatsActivity then shows.
        DnsFilter filter = new DnsFilter(app, new BlocklistManager(app), new StatsManager(app));
        filter.decide("xnxx.com", com.obtaza.browser.vpn.DnsPacket.TYPE_A);
        filter.decide("www.bet365.com", com.obtaza.browser.vpn.DnsPacket.TYPE_A);
        filter.decide("www.bet365.com", com.obtaza.browser.vpn.DnsPacket.TYPE_A);
        filter.decide("www.google.com", com.obtaza.browser.vpn.DnsPacket.TYPE_A);
        filter.decide("example.com", com.obtaza.browser.vpn.DnsPacket.TYPE_A);

        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        TextView summary = a.findViewById(R.id.tvSummary);
        TextView top = a.findViewById(R.id.tvTop);
        assertEquals("נחסמו:   3\nאושרו:   1\nשוכתבו (SafeSearch): 1", summary.getText().toString());
        // Entries are ordered by block count, highest first, one per line as count then host.
        assertEquals("הנחסמים ביותר:\n2  www.bet365.com\n1  xnxx.com\n", top.getText().toString());

        a.findViewById(R.id.btnReset).performClick();
        assertEquals("נחסמו:   0\nאושרו:   0\nשוכתבו (SafeSearch): 0", summary.getText().toString());
        // After reset only the heading remains.
        assertEquals("הנחסמים ביותר:\n", top.getText().toString());
    }

}
