package app.ui;

import lib.util.UnwrappingHolder;

/**
 * Takes a date and a bank, then starts RemittanceRiskUpdate.
 */
class RiskUpdateForm extends EditDialog {
  DateField dateField = new DateField();
  TextField bankCodeField;
  private TextField bankNameField;

  final RiskUpdateDialog parent;

  RiskUpdateForm(RiskUpdateDialog parent) {
    super(parent);
    this.parent = parent;
    bankCodeField = new NumberField(parent.options.getSummaryLevel());
    bankNameField = new TextField(40);

    Record params = getParameters();
    params.addColumn("FECHA", dateField);
    params.addColumn("BANCO", bankCodeField);
    Record keys = new Record();
    // TIPO is fixed to "B", so the lookup matches only bank contacts.
    keys.addColumn("TIPO", new UnwrappingHolder("B"));
    keys.addColumn("CODIGO", bankCodeField);
    keys.addColumn("NOMBREF", bankNameField);
    addForeignKey("TIPO,CODIGO", keys, "CONTACTOS", "Banco");
    addSearchQuery("CODIGO", keys, "BancosRiesgos");
    setDefault(dateField, parent.options.getDefaultDateHolder());
    setInitialFocus(dateField);

    FormPanel form = new FormPanel();
    form.addLabeledRow("Fecha:", dateField);
    form.addLabeledPair("Banco:", bankCodeField, bankNameField);
    getContentPane().add(form);
  }

  @Override
  public void accept() {
    // The dialog closes before the update starts.
    closeDialog();
    new RemittanceRiskUpdate(this);
  }
}
