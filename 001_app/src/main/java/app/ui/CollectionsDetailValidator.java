/*
 * Rejects submission of the pending collections form with an SQLException when the detail check
 * box is ticked and the report destination is "Excel"; in every other case perform returns without
 * effect.
 */
package app.ui;

import java.sql.SQLException;

/** Checks whether the form can be submitted or not. */
class CollectionsDetailValidator extends BackgroundTask
{
	final PendingCollectionsDialog dialog;

	CollectionsDetailValidator(PendingCollectionsDialog dialog,
		MessageHandler aContext)
	{
		super(aContext);
		this.dialog=dialog;
	}

	@Override
	public void perform() throws SQLException
	{
		if(dialog.detailCheck.isSelected() &&
			dialog.report.getDestination().equals("Excel"))
			throw new SQLException("No se pueden detallar los "+
				"cobros si el destino es Excel.");
	}
}
