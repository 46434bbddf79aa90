package zalsaLix.driverbooker.model;

import android.graphics.Point;
import android.graphics.Rect;

import zalsaLix.driverbooker.exception.ScrollNotPossibleException;

/**
 * Represents the status of the markers when they get shown to the user.
 * Some markers have room to extend into the map,
 * so we cannot base the center of the marker to its geocoordinates.
 * As the bottom of the marker is directly connected to the geocoordinates,
 * we assume that the map can only be cared about on the x-axis, not on the y axis
 */
public class MarkerVisibility {
    private Point minPoint;
    private Point maxPoint;
    private final Rect map;
    private final Rect marker;

    /**
     * All properties arguments are in pixel coordinates
     * @param maxPoint position of the max point of route
     * @param minPoint position of the min point of route
     * @param map rectangle of the map on the screen, relative to the root window
     * @param marker rectangle of the marker, relative to the root window
     */
    public MarkerVisibility(Point maxPoint, Point minPoint, Rect map, Rect marker) {
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
        this.map = map;
        this.marker = marker;
    }

    public boolean areAllMarkersVisible() {
        return isMinPointVisible() && isMaxPointVisible();
    }


    /**
     * Check if the position of the min point marker is visible in the map
     * @return true if visible
     */
    private boolean isMinPointVisible(){
        // The marker is centred on x, so half its width must fit left of the map edge. Example:
        // width 40 and x = 15 give 15 - 20 = -5, so it is not visible. Vertically the point only
        // has to stay above the map bottom.
        return minPoint.x - marker.width()/2 >= 0 && minPoint.y <= map.height();
    }

    /**
     * Check if the position of the max point marker is visible in the map
     * @return true if visible
     */
    private boolean isMaxPointVisible(){
        // The marker is drawn upward from its anchor, so its full height must fit above the point,
        // and half its width must fit before the right edge.
        return maxPoint.x + marker.width()/2 <= map.width() && maxPoint.y - marker.height() >= 0;
    }

    /**
     * Returns number of pixels to scroll vertically to display all markers
     * counting from the top of the screen
     * @return zero or negative integer (number of pixels)
     * @throws ScrollNotPossibleException if it is not possible to display all markers even with scrolling
     */
    public int getVerticalScroll() throws ScrollNotPossibleException {

        // Example: maxPoint.y 30 with marker height 50 gives -20. A map height of 800 with
        // minPoint.y 700 leaves 100 below, so the result is -20. With only 10 below, the scroll is
        // not possible.
        int spaceAboveMaxPoint = maxPoint.y - marker.height();
        int spaceBelowLastPoint = map.height() - minPoint.y;

        int scroll = spaceAboveMaxPoint >= 0 ? 0 : spaceAboveMaxPoint;

        // If minPoint is already below the map, spaceBelowLastPoint is negative and this throws
        // even when the scroll is 0.
        if (Math.abs(scroll) > spaceBelowLastPoint ) {
            throw new ScrollNotPossibleException();
        }

        return scroll;


    }

    /**
     * Returns the number of pixels to scroll to display the min point marker
     * or null, if no scroll is necessary
     * @return Point(Integer x, Integer y) or null
     */
    public Point getScrollForMinPoint(){
        Point result = null;
        if(!isMinPointVisible()){
            // dx is zero or negative: how far the marker's left half overhangs the left edge. dy
            // is zero or positive: how far the point lies below the map bottom.
            int dx = Math.min(minPoint.x - marker.width()/2, 0);
            int dy = (-1)*Math.min(map.height() - minPoint.y, 0);
            result = new Point(dx, dy);
        }
        return result;
    }

    /**
     * Returns the number of pixels to scroll to display the max point marker
     * or null, if no scroll is necessary
     * @return Point(Integer x, Integer y) or null
     */
    public Point getScrollForMaxPoint(){
        Point result = null;
        if(!isMaxPointVisible()){
            int dx = Math.max(maxPoint.x + marker.width()/2 - map.width(), 0);
            // dy is zero or negative: how far the marker top rises above the map top.
            int dy = Math.min(maxPoint.y - marker.height(), 0);
            result = new Point(dx, dy);
        }
        return result;
    }

}
