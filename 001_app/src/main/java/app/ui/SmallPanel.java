/*
 * A SizedComponent built with the argument 16, adding nothing else.
 */
package app.ui;

class SmallPanel extends SizedComponent
{
	SmallPanel() 
	{
		super(16);
	}
}
