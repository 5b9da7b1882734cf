/*
 * Alignment choices for the components in a form row's cell.
 */
package app.ui;

public enum Alignment {

    LEFT,

    RIGHT,

    CENTER,

    FILL,

    FILLX;

    public static Alignment[] valuesCopy() {
        return values().clone();
    }

}
