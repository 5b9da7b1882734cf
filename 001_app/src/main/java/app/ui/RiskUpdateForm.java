/*
 * Form for a risk update by date and bank. The bank code is looked up as a CONTACTOS entry of
 * fixed type B, and the date defaults from the parent's parameters. On load, the form requests its
 * close and then starts a RemittanceRiskUpdate with itself.
 */
package app.ui;

import lib.util.UnwrappingHolder;

class RiskUpdateForm extends DbActionDialog {
  DateField dateField = new DateField();
  CodeTextField bankCodeField;
  private CodeTextField bankNameField;

  final RiskUpdateDialog parent;

  RiskUpdateForm(RiskUpdateDialog parent) {
    super(parent);
    this.parent = parent;
    bankCodeField = new IntegerField(parent.options.getSummaryLevel());
    bankNameField = new CodeTextField(40);

    Row params = getBindings();
    params.addColumn("FECHA", dateField);
    params.addColumn("BANCO", bankCodeField);
    Row keys = new Row();
    // TIPO is held at B, the code PaymentDialog uses for a bank, so only the code varies in this
    // lookup's key.
    keys.addColumn("TIPO", new UnwrappingHolder("B"));
    keys.addColumn("CODIGO", bankCodeField);
    keys.addColumn("NOMBREF", bankNameField);
    addForeignKeyWithCheck("TIPO,CODIGO", keys, "CONTACTOS", "Banco");
    showWarning("CODIGO", keys, "BancosRiesgos");
    addDefault(dateField, parent.options.getDefaultDateHolder());
    // focusFirst() starts on FECHA, the first bound column.

    FormPanel form = new FormPanel();
    form.addLabeledRow("Fecha:", dateField);
    form.addLabeledPair("Banco:", bankCodeField, bankNameField);
    getContentPane().add(form);
  }

  @Override
  public void onLoad() {
    requestClose();
    new RemittanceRiskUpdate(this);
  }
}
