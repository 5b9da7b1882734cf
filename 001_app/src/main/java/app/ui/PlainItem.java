/*
 * A FlagItem built with both constructor flags false, and nothing more.
 */
package app.ui;

class PlainItem extends FlagItem
{
	PlainItem()
	{
		super(false, false);
	}
}
