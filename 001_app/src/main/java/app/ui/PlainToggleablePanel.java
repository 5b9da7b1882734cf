/*
 * A PreviousIcon built with the first flag false and the second true.
 */
package app.ui;

class PlainToggleablePanel extends PreviousIcon
{
	PlainToggleablePanel()
	{
		super(false, true);
	}
}
