package app.ui;

/**
 * Generated stand-in for the icon file when it is missing or the font is large.
 */
class NewIcon extends PlaceholderIcon
{
    NewIcon()
    {
        super(18);
    }
}
