/*
 * Action for updating risks that keeps the accounting parameters and opens RiskUpdateForm.
 */
package app.ui;

public class RiskUpdateDialog extends DbAction {
  AccountingParams options;

  public RiskUpdateDialog(Application kernel, AccountingParams parameters) {
    super(kernel, "Actualización de Riesgos");
    this.options = parameters;
    new RiskUpdateForm(this);
  }
}
