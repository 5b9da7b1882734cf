/*
 * Builds the data-entry form for amortization types stored in AMORTIP, keyed by CODIGO, and places
 * it in the owning AmortizationPlan window. Each type records whether it is material, a method
 * checked against AMORMET, and three accounts. The account fields take their width from the plan's
 * decimals value, so that value must be set before this editor is constructed.
 */
package app.ui;

import javax.swing.JComponent;

class AmortTypeEditor extends DataForm {

  private CodeTextField codeField = new IntegerField(2);
  private CodeTextField nameField = new CodeTextField(40);
  private CodeTextField investAccountField;
  private CodeTextField investAccountNameField;
  private CodeTextField accumAccountField;
  private CodeTextField accumAccountNameField;
  private CodeTextField depAccountField;
  private CodeTextField depAccountNameField;
  CodeTextField methodField;
  CodeTextField methodNameField;
  private ChoiceGroup materialField;

  final AmortizationPlan owner;

  AmortTypeEditor(AmortizationPlan ap) {
    super(ap, "AMORTIP", "Tipos de Amorizaciones");
    this.owner = ap;
    investAccountField = new CodeTextField(owner.decimals);
    investAccountNameField = new CodeTextField(40);
    accumAccountField = new CodeTextField(owner.decimals);
    accumAccountNameField = new CodeTextField(40);
    // The dotation account uses TextFieldEnhancer and is wired through AccountSupport rather than
    // addCheckedKeyPair.
    depAccountField = new TextFieldEnhancer(owner.decimals);
    depAccountNameField = new CodeTextField(40);
    methodField = new IntegerField(1);
    methodNameField = new CodeTextField(40);
    materialField = new ChoiceGroup(false);
    materialField.finishInit();
    materialField.addItem("Material", Boolean.TRUE);
    materialField.addItem("Inmaterial", Boolean.FALSE);
    bindFields();
    layoutForm();
  }

  private void bindFields() {
    Row rec = getRecord();
    rec.addColumn("CODIGO", codeField);
    rec.addColumn("NOMBRE", nameField);
    rec.addColumn("MATERIAL", materialField);
    rec.addColumn("CUINMOV", investAccountField);
    rec.addColumn("CUAMACU", accumAccountField);
    rec.addColumn("CUDOTAC", depAccountField);
    rec.addColumn("METODO", methodField);
    setKeyColumns("CODIGO");
    addTableLookup("CODIGO,NOMBRE");
    // A missing method defaults to 1. Method 0 is also rejected by the MethodValidator registered
    // below.
    addRequiredDefault(methodField, Integer.valueOf(1), "Método");
    addCheckedKeyPair(methodField, methodNameField, "AMORMET", "Método");
    String prefix = "Inmovilizado";
    addCheckedKeyPair(investAccountField, investAccountNameField, "CUENTAS", "Cuenta de " + prefix);
    // Besides existing in CUENTAS, the account is checked by AccountLevelValidator against the
    // plan's decimals level. The prefix names the account in both messages.
    showResultFor(investAccountField, new AccountLevelValidator(getOutput(), investAccountField, owner.decimals, prefix));
    prefix = "Amortización Acumulada";
    addCheckedKeyPair(accumAccountField, accumAccountNameField, "CUENTAS", "Cuenta de " + prefix);
    showResultFor(accumAccountField, new AccountLevelValidator(getOutput(), accumAccountField, owner.decimals, prefix));
    AccountSupport.replaceAccountInDataAccess(this, depAccountField, depAccountNameField, "Cuenta de Dotación");
    showResultFor(methodField, new MethodValidator(this, this));
  }
  private void layoutForm() {
    GridFormPanel fp = new GridFormPanel();
    fp.addLabeledRow("Código:", codeField);
    fp.addLabeledRow("Nombre:", nameField);
    fp.addLabeledRow("Tipo:", materialField);
    fp.addLabeledPair("Método:", methodField, methodNameField);
    fp.addLabeledPair("Cuenta de Inmovilizado:", investAccountField, investAccountNameField);
    fp.addLabeledPair("Amortización Acumulada:", accumAccountField, accumAccountNameField);
    fp.addLabeledPair("Cuenta de Dotación:", depAccountField, depAccountNameField);
    fp.addIcon(Icons.saveIcon);
    // Only the dotation account field receives the owner's key listeners.
    owner.bindKeyListeners(new JComponent[] {depAccountField});
    owner.getContentPane().add(fp);
  }
}
