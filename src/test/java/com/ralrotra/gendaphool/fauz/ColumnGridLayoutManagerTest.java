package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The dashboard's grid, which asks for 2 spans. */
    private static RecyclerView dashboardGrid() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.findViewById(R.id.grid);
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void largeLandscapeScreenRaisesTheSpanCount() {
        // Laid out for 1200 pixels at 2 spans, a 1600 pixel wide grid keeps columns nearest 600
        // pixels wide with 3 spans.
        RecyclerView grid = dashboardGrid();
        assertEquals(3, spanCount(grid));

        // Attached again, the grid starts once more from the 2 spans asked for.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and attaching again must land back on 3, neither staying at the 2 asked for
        // nor growing further.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, spanCount(grid));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        // A 640 dp normal screen keeps the 2 spans asked for.
        assertEquals(2, spanCount(dashboardGrid()));
    }
}
