/*
 * A supplier listing keyed on "ACREEDORES" that opens its filter dialog when constructed.
 */
package app.ui;

public class CreditorsReport extends SupplierFichaListing {

  public CreditorsReport(Application mainFrame, AccountingParams accountingParams) {
    super(mainFrame, accountingParams, "ACREEDORES");
    openFilterDialog();
  }
}
