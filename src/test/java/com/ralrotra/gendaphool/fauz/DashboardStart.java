package com.ralrotra.gendaphool.fauz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: does the host's part, starting the activity that the launcher intent
 * resolves to, and prints what the dashboard shows. Runs only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardStart {

    @Test
    public void start() throws Exception {
        Activity dashboard = DashboardTest.startLauncher();

        System.out.println("Started " + dashboard.getComponentName().getShortClassName());
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        // Only the entries laid out as children are printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Entry: " + ((TextView) grid.getChildAt(i)).getText());
        }
        Menu menu = shadowOf(dashboard).getOptionsMenu();
        // The menu is null when no options menu was created, and then nothing is printed.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
    }
}
