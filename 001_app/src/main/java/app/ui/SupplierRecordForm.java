package app.ui;

public class SupplierRecordForm extends PartyForm
{
	protected SupplierForm grid;

	public SupplierRecordForm(Application parent, AccountingParams model)
	{
		this(parent, model, true);
	}

	/**
	 * Passing false skips building the grid. When it is built, createGrid runs before
	 * grid.buildExtraFields().
	 */
	protected SupplierRecordForm(Application parent, AccountingParams model, boolean buildGrid)
	{
		super(parent, model);
		setExportEnabled(true);
		if (buildGrid)
		{
			createDataForm();
			finishDataForm();
		}
	}

	protected void createDataForm()
	{
		grid = createGrid();
	}

	protected void finishDataForm()
	{
		grid.buildExtraFields();
	}

	// Método factoría de la Parrilla
	protected SupplierForm createGrid()
	{
		return new SupplierForm(this, true);
	}

	@Override
	public void printRecords()
	{
		// Opens FichasProveedores on the current record.
		getOwnerWindow().runReport("FichasProveedores", params);
	}
}
