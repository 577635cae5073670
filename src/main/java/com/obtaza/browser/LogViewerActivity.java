/*
 * Shows the log file filtered by a chosen minimum level, along with an issue summary from
 * AppLogger, and offers buttons to refresh, change the filter, rerun the analysis, clear the log
 * and share it. currentFilter links the filter dialog to loadLogs, so refreshing keeps the last
 * chosen level. The summary is recomputed only when the screen is created, when the analyze button
 * is pressed and after clearing.
 */
package com.obtaza.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

/**
 * מסך עיון בלוגים + ניתוח אוטומטי.
 */
public class LogViewerActivity extends AppCompatActivity {
    private TextView tvLogs;
    private TextView tvIssues;
    private ScrollView scrollView;
    /**
     * DEBUG shows every line, matching the first filter option.
     */
    private AppLogger.Level currentFilter = AppLogger.Level.DEBUG;
    /** 100,000 chars take 200 KB in a parcel, well inside the binder's 1 MB transaction. */
    private static final int MAX_SHARE_CHARS = 100_000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        tvLogs = findViewById(R.id.tvLogs);
        tvIssues = findViewById(R.id.tvIssues);
        scrollView = findViewById(R.id.scrollView);
        Button btnRefresh = findViewById(R.id.btnRefreshLogs);
        Button btnFilter = findViewById(R.id.btnFilter);
        Button btnAnalyze = findViewById(R.id.btnAnalyze);
        Button btnClear = findViewById(R.id.btnClearLogs);
        Button btnShare = findViewById(R.id.btnShareLogs);
        Button btnBack = findViewById(R.id.btnBackToMain);

        btnRefresh.setOnClickListener(v -> loadLogs());
        btnFilter.setOnClickListener(v -> showFilterDialog());
        btnAnalyze.setOnClickListener(v -> runAnalysis());
        btnClear.setOnClickListener(v -> confirmClearLogs());
        btnShare.setOnClickListener(v -> shareLogs());
        btnBack.setOnClickListener(v -> finish());

        loadLogs();
        runAnalysis();
    }

    private void loadLogs() {
        String logs = AppLogger.readLogs(currentFilter);
        tvLogs.setText(logs);
        // The scroll is posted so it runs after the new text has been laid out; scrolling at once
        // would use the old content height.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void runAnalysis() {
        List<String> issues = AppLogger.analyzeIssues();
        StringBuilder sb = new StringBuilder();
        sb.append("--- ניתוח אוטומטי ---\n");
        for (String s : issues) {
            sb.append("• ").append(s).append("\n");
        }
        tvIssues.setText(sb.toString());
    }

    private void showFilterDialog() {
        String[] options = {"הכל (DEBUG+)", "INFO+", "אזהרות (WARN+)", "שגיאות בלבד (ERROR)"};
        new AlertDialog.Builder(this)
            .setTitle("סינון לוגים")
            .setItems(options, (d, i) -> {
                // The indices follow the order of options, from the filter that shows the most
                // lines to the one that shows the fewest.
                switch (i) {
                    case 0: currentFilter = AppLogger.Level.DEBUG; break;
                    case 1: currentFilter = AppLogger.Level.INFO; break;
                    case 2: currentFilter = AppLogger.Level.WARN; break;
                    case 3: currentFilter = AppLogger.Level.ERROR; break;
                }
                loadLogs();
                // The toast reads back the chosen label from options using the same index.
                Toast.makeText(this, "מסנן: " + options[i], Toast.LENGTH_SHORT).show();
            })
            .show();
    }

    private void shareLogs() {
        File f = AppLogger.getLogFile();
        if (f == null || !f.exists()) {
            Toast.makeText(this, "אין לוגים לשיתוף", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "לוגים - דפדפן כשר");
            // This shares the newest part of the unfiltered log as text, ignoring currentFilter. A
            // missing file was already handled above.
            String logs = AppLogger.readLogs();
            // With a 150,000-character log, the text starts at index 50,000 and keeps the last
            // 100,000 characters; a shorter log gives a start of 0 and is shared whole.
            intent.putExtra(Intent.EXTRA_TEXT, logs.substring(Math.max(0, logs.length() - MAX_SHARE_CHARS)));
            startActivity(Intent.createChooser(intent, "שיתוף לוגים"));
        } catch (Exception e) {
            // Any exception while building or starting the share is shown in a toast rather than
            // ending the screen.
            Toast.makeText(this, "שגיאה בשיתוף: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmClearLogs() {
        new AlertDialog.Builder(this)
            .setTitle("ניקוי לוגים")
            .setMessage("האם למחוק את כל הלוגים?")
            .setPositiveButton("כן", (d, w) -> {
                AppLogger.clearLogs();
                // Reloading and re-analysing right after clearing shows the single line AppLogger
                // writes when it clears, with the counts reset.
                loadLogs();
                runAnalysis();
                Toast.makeText(this, "לוגים נוקו", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("לא", null)
            .show();
    }
}
