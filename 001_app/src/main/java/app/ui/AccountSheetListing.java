/*
 * Entry point for the account sheet report. The constructor keeps the accounting parameters and
 * opens the filter panel, and createPage passes each run's connection and filter row to
 * AccountSheetPage.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

//
// Listado Fichas de Cuentas
//

public class AccountSheetListing extends ReportBase
{
    AccountingParams session;

    public AccountSheetListing (Application app, AccountingParams model)
    {
        super(app, "Listado de Fichas de Cuentas");

        session = model;

        new AccountSheetFilterPanel(this);
    }

    @Override
    public PageSource createPage
    (
        Rectangle pageSize, Connection conn, Row parms
    )
    {
        return new AccountSheetPage(this, pageSize, conn, parms);
    }
}
