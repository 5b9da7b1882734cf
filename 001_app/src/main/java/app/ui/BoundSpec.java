package app.ui;

/** A class that holds a boundary object for filtering constraints. */

final class BoundSpec {

    /*----------------------------------------------------------------------------------------------------
     | BOUND KINDS
     |--------------------------------------------------------------------------------------------------*/

    public static final int NO_BOUND = 0;
    public static final int EQUALS = 1;
    public static final int GREATER_OR_EQUALS = 2;
    public static final int LESS_OR_EQUALS = 3;


    /*----------------------------------------------------------------------------------------------------
     | MEMBERS
     |--------------------------------------------------------------------------------------------------*/

    // the constraint kind (see constants above) and the associated value
    int kind = NO_BOUND;
    /**
     * Read only when kind isn't NO_BOUND. It may be a Holder, which the index cursor unwraps on
     * every reset.
     */
    Object value;

}
