/*
 * Entry point for the balance-definition listing: it opens the selection form and makes one
 * BalanceDefinitionPage for each print run.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 *  Reports the structure of a balance of accounts
 */
public class BalanceDefinitionListReport extends ReportBase {

    public BalanceDefinitionListReport (Application frame) {
        super(frame, "Listado de Definición de Balances");
        new BalanceDefinitionForm(this);
    }

    @Override
    public PageSource createPage(Rectangle bounds, Connection conn, Row params) {
        return new BalanceDefinitionPage(this, bounds, conn, params);
    }
}
