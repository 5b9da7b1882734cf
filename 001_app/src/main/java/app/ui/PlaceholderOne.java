package app.ui;

/**
 * Empty class: it declares no fields, constructors or methods of its own.
 */
class PlaceholderOne
{
}//class
