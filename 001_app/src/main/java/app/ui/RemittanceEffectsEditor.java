/*
 * Shows the effects of the selected remittance in a grid linked to receiptsPanel, and through
 * showMenu changes the situation of the current effect. The situation is read from COBROS through
 * a detail row keyed by the collectionCode holder that is also bound to the record's COBRO column.
 * The menu runs one of three background actions that call stored procedures with that code,
 * opening the expenses dialog first for unpaid or claimed effects. After the menu both lookups are
 * refreshed and the remittance panel is rebuilt later on the event queue.
 */
package app.ui;

import java.awt.EventQueue;
import java.sql.SQLException;

/**
 * Panel linked to {@link RemesaPage} that shows the effects of the remittance
 * and changes their situation.
 */

class RemittanceEffectsEditor extends TableLookupForm
{
	/**
	 * Package-visible because the three action classes read it to bind the procedure's code
	 * parameter.
	 */
	lib.util.SimpleHolder collectionCode;
	private lib.util.SimpleHolder dueDate;
	private lib.util.SimpleHolder situation;
	private OptionDialog menuDialog;
	private RemittanceExpensesDialog expensesDialog;

	final RemittancesWindow owner;

	/*----------------------------------------------*\
	|	Constructor
	\*----------------------------------------------*/
	RemittanceEffectsEditor(RemittancesWindow remittancesWindow) {
		super(remittancesWindow, "COBROSREM", "Efectos");
		collectionCode = new lib.util.SimpleHolder();
		dueDate = new lib.util.SimpleHolder();
		situation = new lib.util.SimpleHolder();

		owner = remittancesWindow;
		// Insert, save, delete and search are turned off, so this grid is not edited directly;
		// situation changes go through showMenu.
		setInsertAction(false);
		setSaveAction(false);
		setDeleteAction(false);
		setSearchEnabled(false);

		Row row = getRecord();
		row.addColumn("REMESA");
		row.addColumn("CLIENTE");
		row.addColumn("FECHAVEN",dueDate);
		row.addColumn("COBRO",collectionCode);
		 
		setKeyColumns("REMESA,CLIENTE,FECHAVEN,COBRO");
		linkParent(remittancesWindow.receiptsPanel);

		row=new Row();
		row.addColumn("CODIGO", collectionCode);
		row.addColumn("SITUACION", situation);
		// Joins COBROS on CODIGO through the shared collectionCode holder, which is how the
		// situation holder gets the current effect's SITUACION.
		addDetailTable("CODIGO", row, "COBROS");

		// A grid with selection boxes: effects can be ticked.
		BrowsePanel grid = createTable(11, true);
		grid.addBooleanField(
			"FECHAVEN", "Vencimiento", "REMESA,FECHAVEN,CLIENTE,COBRO");
		grid.addField(
			 "CLIENTE", "", remittancesWindow.config.getSummaryLevel(),
			 "REMESA,CLIENTE,FECHAVEN,COBRO");
		grid.addFilter("CLIENTE", "CODIGO", "CLIENTES");
		grid.addFilter("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
		grid.addWideField("CONTACTOS.NOMBREF", "Cliente", 11);
		grid.addFilter("COBRO", "CODIGO", "COBROS");
		grid.addChoiceField("COBROS.DOCUMENTO", "Documento", 20);
		grid.addField("COBROS.FORMAPAGO", "", 2);
		grid.addFilter("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		grid.addWideField("FORMASPAGO.NOMBRE", "Forma Pago", 11);
		// IMPORTE, CAMBIO and SITUACION are added as plain columns so the two converters below can
		// read them from each grid row.
		grid.addColumn("COBROS.IMPORTE");
		grid.addColumn("COBROS.CAMBIO");
		grid.addColumn("COBROS.SITUACION");
		grid.addRangeLookupField( "Importe", 9, 2, new EffectAmountFunction(this, remittancesWindow));
		grid.addLookupField("", 1, new SituationLabelFunction(this, remittancesWindow));
	}

	/** Changes the situation of the selected effect. */
	@Override
	public void showMenu() throws SQLException
	{
	   Object value;

	   // The current row is read again: an earlier choice of this menu may have changed it.
	   lookupTable.reloadAt(getKeyRecord());
	   reloadRecord();
	   // Situation "1" offers pay, unpaid or claim; "2" or "3" offers only a return to collection;
	   // any other value throws an SQLException, so the refreshes below are skipped.
	   if ((value = situation.get()).equals("1")) {
	    	String payOption = "Cambiar situación del efecto a 'Pagado'";
			String unpaidOption = "Cambiar situación del efecto a 'Impagado'";
			String claimOption = "Reclamar efecto";

			// The dialog is built once and reused; selections are matched with equals against
			// these same option strings, and any other value hits the AssertionError.
			if (menuDialog == null) {
				menuDialog = new OptionDialog(getApplication(), "Remesas - Menu");
				menuDialog.addStringOption(payOption);
				menuDialog.addStringOption(unpaidOption);
				menuDialog.addStringOption(claimOption);
			}

			// A null selection means the dialog was closed without a choice: no action runs, but
			// the refreshes below still happen.
			Object selection = menuDialog.showAndGetSelection();

			if (selection != null) {
				if (payOption.equals(selection))
					updateRisks();
				else if (unpaidOption.equals(selection))
					markUnpaid(true);
				else if (claimOption.equals(selection))
					markUnpaid(false);
				else
					throw new AssertionError();
			}
		} else
		if ((value.equals("2")) || (value.equals("3"))) {//Pagado.Impagado
			boolean confirmed = Dialogs.confirm(owner, "Remesas", "¿ Desea cambiar la situación del efecto actual a 'Al Cobro' ?", "Sí", "No", Dialogs.DEFAULT_OPTION);

			if (confirmed)
				collectEffect();
		}else {
			throw new SQLException("Situación incorrecta.");
		}

		// The remittance panel is refreshed before this grid, and the rebuild is queued so it runs
		// after both refreshes.
		owner.receiptsPanel.refreshLookup();
		refreshLookup();

		EventQueue.invokeLater(new RebuildPanelTask(this));
	}

	private void updateRisks() throws SQLException
	{
		new UpdateRisksAction(this, this).execute();
	}

	private void collectEffect() throws SQLException
	{
		new CollectEffectsAction(this, this).execute();
	}

	private void markUnpaid(boolean unpaid) throws SQLException
	{
		// The expenses dialog is created on first use and reused; setStatus resets and shows it
		// for each effect.
		if (expensesDialog == null) {
			expensesDialog = new RemittanceExpensesDialog(owner);
		}

		// The effect's due date is passed in as the initial entry date.
		expensesDialog.setStatus(unpaid, dueDate.get());
		Row values = expensesDialog.snapshot();

		// A null snapshot means the dialog gave no values, so nothing is sent to the database.
		if (values == null) {
			return;
		}

		new ReclaimEffectAction(
			this, this, values, unpaid).execute();
	}
}
