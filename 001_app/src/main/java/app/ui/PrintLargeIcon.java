package app.ui;

/**
 * Generated stand-in for the icon file when it is missing or the font is large.
 */
class PrintLargeIcon extends PlaceholderIcon
{
    PrintLargeIcon()
    {
        super(18);
    }
}
