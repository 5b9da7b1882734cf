/*
 * Window pairing an inventory account header form with its line form. The constructor sets the
 * company first because the account form reads it, builds the account form before the line form
 * because the line form links to it, and calls buildLayout last because that needs both forms. A
 * static helper builds an account lookup over INVENCAB that joins CUENTAS for the name.
 */
package app.ui;

public class InventoryWindow extends FormWindow
{
    AccountingParams company;
    InventoryAccountForm accountForm;
    InventoryLineForm lineForm;

    public InventoryWindow(Application application, AccountingParams company)
    {
	super(application);
	setResizable(true);
	this.company = company;
	accountForm = new InventoryAccountForm(this);
	lineForm = new InventoryLineForm(this);
	accountForm.buildLayout();
    }

    public static LookupDialog createInventoryLookup(Application application,
	  AccountingParams company)
    {
	LookupDialog lookup = new LookupDialog(application, "Inventario",
						 "INVENCAB", "CUENTA");
	lookup.addKeyColumn("CUENTA", "Cuenta", company.getMovementLevel(),
			    "CUENTA");
	// The join takes the name column from CUENTAS, aliased C.
	lookup.addRelatedColumn("CUENTA", "CODIGO", "CUENTAS C");
	lookup.addLookupNumericColumn("C.NOMBRE", "Nombre", 40);
	lookup.addSizedColumn("TOTAL", "Total", 9, 2);
	lookup.addAdvancedSearch("CUENTA,C.NOMBRE", "CODIGO,NOMBRE",
				 application.getSearchDialog("CUENTAS"));
	return lookup;
    }
}
