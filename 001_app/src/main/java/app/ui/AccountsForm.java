/*
 * Opens the account editing window and supplies lookup dialogs over CUENTAS: a general one, one
 * for movement accounts with a balance column, and one for the sub-accounts of a summary account,
 * built on first use.
 */
package app.ui;

public class AccountsForm extends FormWindow {
    AccountingParams dataConfig;
    private LookupDialog innerAccountsTable;

    public AccountsForm(Application mainFrame, AccountingParams paramDataConfig) {
        super(mainFrame);

        // dataConfig is set before AccountDetailForm is built, because its constructor reads the
        // movement level and the period dates from it.
        dataConfig = paramDataConfig;
        new AccountDetailForm(this).buildMainPanel();
    }

    public static LookupDialog createAccountsTable(Application mainFrame, AccountingParams paramDataConfig) {
        LookupDialog lookupDialog = new LookupDialog(
                mainFrame, "Cuentas", "CUENTAS", "CODIGO", 0, true
        );
        lookupDialog.addKeyColumn("CODIGO", "Código", paramDataConfig.getMovementLevel(), "CODIGO");
        lookupDialog.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
        return lookupDialog;
    }

    public static LookupDialog createMovementAccountsTable(Application mainFrame, AccountingParams paramDataConfig) {
        LookupDialog lookupDialog = new LookupDialog(
                mainFrame, "Cuentas de Movimiento", "CUENTAS", "CODIGO", 1, true
        );
        lookupDialog.addKeyColumn("CODIGO", "Código", paramDataConfig.getMovementLevel(), "NIVEL,CODIGO");
        lookupDialog.addLookupColumn("NOMBRE", "Nombre", 40, "NIVEL,NOMBRE,CODIGO");

        // The source adds SUMAS_CUENTA(CODIGO) under the alias S, whose SALDO column fills the
        // Saldo column.
        lookupDialog.setSource("SUMAS_CUENTA (CODIGO) S");
        lookupDialog.addSizedColumn("S.SALDO", "Saldo", 12, 2);
        return lookupDialog;
    }

    final LookupDialog getInnerAccountsTable() {
        // Built on first use and kept; each DEBEi and HABERi column is registered, so the row
        // given to BalanceSumCalculator carries all 14 pairs for its Saldo column.
        if (innerAccountsTable == null) {
            innerAccountsTable = new LookupDialog(
                    getOwnerWindow(), "Cuentas Inferiores", "CUENTAS", "CODIGO", 1
            );
            innerAccountsTable.addKeyColumn("CODIGO", "Código", dataConfig.getMovementLevel(), "CACUM,CODIGO");
            innerAccountsTable.addLookupNumericColumn("NOMBRE", "Nombre", 40);
            for (int i = 0; i < 14; i++) {
                innerAccountsTable.setKey("DEBE" + i);
                innerAccountsTable.setKey("HABER" + i);
            }
            innerAccountsTable.addSizedColumnWithFormat("Saldo", 12, 2,
                    new BalanceSumCalculator(this));
        }
        return innerAccountsTable;
    }
}
