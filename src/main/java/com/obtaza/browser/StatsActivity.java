/*
 * Shows the filter's running totals and the most blocked domains from the shared statistics store.
 * show() fills both text views when the screen is created and again after the reset button clears
 * every count.
 */
package com.obtaza.browser;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.browser.vpn.StatsManager;

import java.util.Map;

/**
 * מסך סטטיסטיקה: סיכום החלטות הסינון והדומיינים החסומים ביותר.
 */
public class StatsActivity extends AppCompatActivity {

    private static final int TOP_COUNT = 10;

    private StatsManager stats;
    private TextView tvSummary, tvTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        stats = new StatsManager(this);
        tvSummary = findViewById(R.id.tvSummary);
        tvTop = findViewById(R.id.tvTop);
        // Reset runs before show(), so the screen reads the cleared store straight away.
        findViewById(R.id.btnReset).setOnClickListener(v -> {
            stats.reset();
            show();
        });
        show();
    }

    private void show() {
        tvSummary.setText(
                "נחסמו:   " + stats.blockedCount() + "\n" +
                "אושרו:   " + stats.allowedCount() + "\n" +
                "שוכתבו (SafeSearch): " + stats.rewrittenCount());
        StringBuilder sb = new StringBuilder("הנחסמים ביותר:\n");
        for (Map.Entry<String, Integer> e : stats.topBlocked(TOP_COUNT)) {
            // Each line is the count, two spaces, then the domain, in topBlocked's descending
            // order.
            sb.append(e.getValue()).append("  ").append(e.getKey()).append("\n");
        }
        tvTop.setText(sb.toString());
    }
}
