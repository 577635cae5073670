package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat's AlertDialog, which no registry reachable here serves: its
 * Builder is the platform's.
 */
public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
