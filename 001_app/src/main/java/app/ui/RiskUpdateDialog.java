package app.ui;

/**
 * Opens RiskUpdateForm; options supplies the bank code width and the default date.
 */
public class RiskUpdateDialog extends ActionBase {
  DataModel options;

  public RiskUpdateDialog(Application kernel, DataModel parameters) {
    super(kernel, "Actualización de Riesgos");
    this.options = parameters;
    new RiskUpdateForm(this);
  }
}
