package app.ui;

public class DbSession extends ActionBase
{
	int year;

	public DbSession(Application context, DataModel selection)
	{
		super(context, "Importación de Fichas de Amortización");
		/* Nivel de cuentas de movimiento */
		year = selection.getMovementLevel();
		new AmortizationImportDialog(this);
	}
}
