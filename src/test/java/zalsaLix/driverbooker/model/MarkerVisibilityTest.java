/*
 * Checks MarkerVisibility. It takes the two extreme marker points, the map rectangle and the
 * marker size, reports whether every marker fits, and gives the scroll that brings each outer
 * point into view. The helper builds a 400×800 map with a 40×50 marker. The cases are a fit, a
 * marker too high, no room below, and markers past the sides and bottom.
 */
package zalsaLix.driverbooker.model;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zalsaLix.driverbooker.exception.ScrollNotPossibleException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarkerVisibilityTest {

    // map 400x800, marker 40 wide and 50 high
    private static MarkerVisibility markers(int maxX, int maxY, int minX, int minY) {
        // The first point is built from maxX and maxY, the second from minX and minY.
        return new MarkerVisibility(new Point(maxX, maxY), new Point(minX, minY), new Rect(0, 0, 400, 800), new Rect(0, 0, 40, 50));
    }

    @Test
    public void markersAboveTheMapAreShownByScrollingUp() throws Exception {
        // 60 minus the marker height of 50 leaves 10, which is still inside the map.
        MarkerVisibility fit = markers(300, 60, 100, 700);
        assertTrue(fit.areAllMarkersVisible());
        assertEquals(0, fit.getVerticalScroll());
        assertNull(fit.getScrollForMaxPoint());

        // 30 − 50 = −20, so the map must scroll by −20.
        MarkerVisibility high = markers(300, 30, 100, 700);
        assertFalse(high.areAllMarkersVisible());
        assertEquals(-20, high.getVerticalScroll());
        assertEquals(new Point(0, -20), high.getScrollForMaxPoint());
        assertNull(high.getScrollForMinPoint());
    }

    @Test(expected = ScrollNotPossibleException.class)
    public void noRoomBelowMeansNoScroll() throws Exception {
        // Scrolling 20 would carry the low marker to 790 + 20 = 810, which is past the 800 bottom.
        markers(300, 30, 100, 790).getVerticalScroll();
    }

    @Test
    public void markersOverTheSidesAndBottomGetTheirOwnScroll() {
        // 15 minus half the 40 width gives −5, and 820 lies 20 below 800. 390 plus half the width
        // gives 410, which is 10 past the 400 edge.
        MarkerVisibility sides = markers(390, 100, 15, 820);
        assertFalse(sides.areAllMarkersVisible());
        assertEquals(new Point(-5, 20), sides.getScrollForMinPoint());
        assertEquals(new Point(10, 0), sides.getScrollForMaxPoint());
    }
}
