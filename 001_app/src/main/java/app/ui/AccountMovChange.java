/*
 * Action that opens the account change dialog at the selection's movement level.
 */
package app.ui;

public class AccountMovChange extends DbAction
{
	public AccountMovChange(Application context, AccountingParams selection)
	{
		super(context, "Cambio de Cuenta de Movimiento");
		new AccountChangeDialog(this, selection.getMovementLevel());
	}
}
