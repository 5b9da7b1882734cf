/*
 * Creditor record window that builds its CreditorsList data form immediately or, through the
 * protected constructor, when a subclass chooses. createCreditorsList lets a subclass supply
 * another form, and printing runs the FichasAcreedores report.
 */
package app.ui;

public class CreditorList extends SupplierRecordForm {

  protected CreditorsList acreedores;

  public CreditorList(Application app, AccountingParams emp) {
    this(app, emp, true);
  }
  /**
   * With init false, a subclass runs createDataForm and finishDataForm itself.
   */
  protected CreditorList(Application app, AccountingParams emp, boolean init) {
    super(app, emp, false);
    if (init) {
      createDataForm();
      finishDataForm();
    }
  }
  @Override
  protected void createDataForm() {
    acreedores = createCreditorsList();
  }
  @Override
  protected void finishDataForm() {
    acreedores.buildExtraFields();
  }
  protected CreditorsList createCreditorsList() {
    return new CreditorsList(this, true);
  }

  @Override
  public void printRecords() {
    getOwnerWindow().runReport("FichasAcreedores", params);
  }

}
