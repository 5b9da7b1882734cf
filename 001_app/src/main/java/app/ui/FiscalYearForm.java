/*
 * Lists the fiscal years of the company shown in the companies form, newest first, keyed by
 * company and year. Deleting a year calls the BORRAR_EJERCICIO procedure. If that call fails, the
 * user is shown the database message and can still remove the year's row from this table.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@SuppressWarnings("serial")
class FiscalYearForm extends TableLookupForm
{
    private IntegerField yearField = new IntegerField(4);
    final CompaniesForm companiesForm;

    FiscalYearForm(CompaniesForm form)
    {
	super(form, "BDDATOS", "Ejercicios");
	companiesForm = form;
	setInsertAction(false);
	setSaveAction(false);
	setDeleteAction(false);
	getRecord().addColumn("EMPRESA");
	getRecord().addColumn("ANYO", yearField);
	setKeyColumns("EMPRESA,ANYO");
	// Linking to the companies panel limits the rows to the company currently selected there.
	linkParent(form.dataPanel);

	BrowsePanel grid = createTable(5);
	grid.setMinVisibleRows(4);
	// The sort key EMPRESA,ANYO DESC lists the latest year first.
	grid.addField("ANYO", "", 8, "EMPRESA,ANYO DESC");
    }

    @Override public boolean confirmDelete()
    {
	return Dialogs.confirm(companiesForm, companiesForm.getTitle(),
			       "\u00BFDesea borrar el ejercicio " +
			       yearField.get() + " de la empresa '" +
			       companiesForm.nameField.get() + "'?", "S\u00ED", "No",
			       Dialogs.DEFAULT_OPTION);
    }

    @Override public void deleteRow() throws SQLException
    {
	try {
	    PreparedStatement statement =
		getConnection().prepareStatement("CALL BORRAR_EJERCICIO " +
						 "(?,?)");
	    try {
		// The procedure takes the year first and the company code second.
		statement.setObject(1, yearField.get());
		statement.setObject(2, companiesForm.codeField.get());
		statement.executeUpdate();
	    } finally {
		statement.close();
	    }
	} catch (SQLException ex) {
	    // Choosing No returns without removing the row. Choosing Yes falls through to the plain
	    // row delete. A failure in the dialog itself cancels the action.
	    try {
		StringBuilder builder = new StringBuilder();
		builder.append("Se ha producido el siguiente error:");
		builder.append("\n\n");
		builder.append(ex.getMessage());
		builder.append("\n\n");
		builder.append("\u00BFDesea borrar de todas formas ");
		builder.append("la referencia al ejercicio ");
		builder.append(yearField.get());
		builder.append("?");

		if (!Dialogs.confirm(window(),
				     "Atenci\u00F3n", builder.toString(),
				     "S\u00ED", "No", Dialogs.DEFAULT_OPTION))
		    return;
	    } catch (Throwable ex1) { cancelWith(ex1); }
	}
	// This point is reached after a successful procedure call or after the user confirms the
	// fallback.
	super.deleteRow();
    }
}
