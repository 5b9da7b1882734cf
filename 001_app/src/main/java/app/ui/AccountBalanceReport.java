/*
 * Account balance report: it stores the accounting settings, opens AccountBalanceOptions, and
 * builds an AccountBalancePage for each run.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class AccountBalanceReport extends ReportBase {
		
	AccountingParams settings;

	public AccountBalanceReport(Application ctx, AccountingParams settings) {
		super(ctx, "Listado de Saldos de Cuentas");
		
		// Must be assigned before the options window is built, because that window reads
		// outer.settings in its constructor.
		this.settings = settings;
		
		new AccountBalanceOptions(this);
	}
	

	@Override
	public PageSource createPage(Rectangle scr, Connection con, Row prop) {
		return new AccountBalancePage(this, scr, con, prop);
	}
}
