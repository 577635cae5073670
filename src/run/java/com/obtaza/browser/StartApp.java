/*
 * Launches the app under Robolectric the way the launcher would. It resolves the package's
 * launcher activity and drives it through its lifecycle, following the next started activity when
 * the first finishes during creation. It then prints the class name and every visible, non-empty
 * TextView of the resulting screen.
 */
package com.obtaza.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints what the screen
 * shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.obtaza.browser");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // The resolved package and class become an explicit component, which open() loads by name.
        launcher.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        Activity screen = open(launcher);
        // An activity that finishes in onCreate (MainActivity before setup) hands on to the next.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (screen.isFinishing() && next != null) screen = open(next);
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create();
        // A screen that finishes in create stops there. Others go through start, post-create,
        // resume and visible so that their layout is shown.
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        System.out.println("opens " + c.get().getClass().getSimpleName());
        return c.get();
    }

    private static void print(View v) {
        // A hidden view ends the walk for its whole subtree, so children of gone or invisible
        // groups are never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
