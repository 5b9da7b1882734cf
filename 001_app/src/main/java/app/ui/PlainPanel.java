/*
 * A PreviousIcon built with both flags false, adding nothing else.
 */
package app.ui;

class PlainPanel extends PreviousIcon
{
	PlainPanel()
	{
		super(false, false);		
	}
}
