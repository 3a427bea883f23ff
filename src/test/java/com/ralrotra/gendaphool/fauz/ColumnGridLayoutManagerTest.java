package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void largeLandscapeScreenRaisesTheSpanCount() {
        // Laid out for 1200 pixels at 3 spans, a 1600 pixel wide grid keeps 400 pixel columns.
        assertEquals(4, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(3, spanCountOnScreen());
    }
}
