/*
 * Action that stores the selection's movement level in year and opens the amortization import
 * dialog.
 */
package app.ui;

public class DbSession extends DbAction
{
	int year;

	public DbSession(Application context, AccountingParams selection)
	{
		super(context, "Importación de Fichas de Amortización");
		/* Nivel de cuentas de movimiento */
		year = selection.getMovementLevel();
		new AmortizationImportDialog(this);
	}
}
