package app.ui;

/**
 * Generated stand-in for the icon file when it is missing or the font is large.
 */
class SavePdfIcon extends PlaceholderIcon
{
    SavePdfIcon()
    {
        super(18);
    }
}
