package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The dashboard's grid asks for 2 spans. */
    private static int dashboardSpanCount() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void largeLandscapeScreenRaisesTheSpanCount() {
        // Laid out for 1200 pixels at 2 spans, a 1600 pixel wide grid keeps columns nearest 600
        // pixels wide with 3 spans.
        assertEquals(3, dashboardSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(2, dashboardSpanCount());
    }
}
