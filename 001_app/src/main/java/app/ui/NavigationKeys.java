package app.ui;

/**
 * The navigation buttons of a toolbar (first, previous, next, last, search, and up to two more),
 * to which the focused field attaches its listeners. The sixth and seventh may be null.
 */
public class NavigationKeys
{
    public final ScaledIconButton firstAction;
    public final ScaledIconButton secondAction;
    public final ScaledIconButton thirdAction;
    public final ScaledIconButton fourthAction;
    public final ScaledIconButton fifthAction;
    public final ScaledIconButton sixthAction;
    public final ScaledIconButton seventhAction;

    public NavigationKeys(ScaledIconButton firstAction, ScaledIconButton secondAction,
            ScaledIconButton thirdAction, ScaledIconButton fourthAction,
            ScaledIconButton fifthAction, ScaledIconButton sixthAction,
            ScaledIconButton seventhAction)
    {
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
        this.fourthAction = fourthAction;
        this.fifthAction = fifthAction;
        this.sixthAction = sixthAction;
        this.seventhAction = seventhAction;
    }
}
