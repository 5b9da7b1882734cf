/*
 * Card report for the REPRESENTANTES table, with no classifier and no extra sections. By default
 * the constructor opens the filter dialog straight away.
 */
package app.ui;

public class RepresentanteFichaListing extends FichaListing
{
    public RepresentanteFichaListing(Application main, AccountingParams context)
    {
	this(main, context, true);
    }

    public RepresentanteFichaListing(Application main, AccountingParams context,
				     boolean autoshow)
    {
	super(main, context, "REPRESENTANTES");
	if (autoshow)
	    openFilterDialog();
    }
}
