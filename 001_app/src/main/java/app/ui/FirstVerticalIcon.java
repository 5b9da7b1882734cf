package app.ui;

/**
 * FlagItem turned a quarter, for vertical navigation.
 */
class FirstVerticalIcon extends FlagItem
{
    FirstVerticalIcon()
    {
        super(true, true);
    }
}
