/*
 * Resizable accounts window laid out by a CuentasMaintenancePage, plus a factory for the CUENTAS
 * lookup dialog keyed by CODIGO.
 */
package app.ui;

/** Ventana de fichero de cuentas. */
public class AccountsFrame extends FormWindow {

	public AccountsFrame(Application app) {
		super(app);

		new CuentasMaintenancePage(this).layoutPanel();

		setResizable(true);
	}

	public static LookupDialog buildAccountsTable(Application app) {
		LookupDialog table = new LookupDialog(app, "Cuentas", "CUENTAS", "CODIGO");
		// Code column of width 4, then a name column of width 40.
		table.addKeyColumn("CODIGO", "C\u00F3d.", 4, "CODIGO");
		table.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
		return table;
	}

}
