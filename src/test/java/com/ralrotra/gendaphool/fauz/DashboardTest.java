/*
 * Checks the launcher screen. startLauncher is reused by other test classes: it asks the package
 * manager for the launch intent, builds the activity named by its component, and idles the main
 * looper so the grid has laid out its entries. The tests then inspect the action bar, the ad
 * layout and the single grid entry, and check the intents that tapping and the share item record.
 */
package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** Starts what the launcher intent resolves to, as the home screen would. */
    static Activity startLauncher() throws Exception {
        // Uses the real manifest's launcher entry, so the test follows whatever activity it names
        // rather than a fixed class.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Without this idle the RecyclerView may not have created its children, and getChildAt
        // would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherListsItsScreensAndTappingOneStartsIt() throws Exception {
        Activity dashboard = startLauncher();
        ActionBar actionBar = ((AppCompatActivity) dashboard).getSupportActionBar();
        // Masking the display options with DISPLAY_SHOW_TITLE yields 0 only when the title flag is
        // cleared.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.contentAdLayout).getVisibility());

        RecyclerView grid = dashboard.findViewById(R.id.grid);
        // Exactly one screen is listed, so index 0 is the Audio Player entry.
        assertEquals(1, grid.getChildCount());
        TextView entry = (TextView) grid.getChildAt(0);
        assertEquals("Audio Player", entry.getText().toString());

        entry.performClick();
        // Robolectric records the intent instead of starting the activity, so the target is
        // checked by class name.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audioplayer_1604284628_ef2408575c.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareItemStartsTheShareIntent() throws Exception {
        Activity dashboard = startLauncher();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));

        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only checks that the shared text contains the string, not its exact wording.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Fauz"));
    }
}
