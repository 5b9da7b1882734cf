/*
 * The eight compass points plus center, used as anchor positions for a panel.
 */
package app.ui;

public enum Direction {

    NORTH,

    SOUTH,

    WEST,

    EAST,

    CENTER,

    NORTHWEST,

    SOUTHWEST,

    NORTHEAST,

    SOUTHEAST;

    public static Direction[] valuesCopy() {
        return values().clone();
    }

}
