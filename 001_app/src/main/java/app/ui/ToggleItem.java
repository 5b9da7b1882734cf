/*
 * A FlagItem built with the first flag false and the second true.
 */
package app.ui;

class ToggleItem extends FlagItem
{
	ToggleItem()
	{
		super(false, true);
	}
}
