/*
 * Builds its form inline as a plain DataForm over the FORMASPAGOT table. On that form, missing
 * rows are not inserted, deletion is turned off and the name field is disabled, which leaves the
 * remittance flag as the editable value. A static factory creates a lookup dialog over the same
 * table.
 */
package app.ui;

import javax.swing.JComponent;

public class PaymentTypeWindow extends FormWindow {
   private IntegerField code;
   private CodeTextField name;
   private BoundCheckBox remittances;

   public PaymentTypeWindow(Application application) {
      super(application);
      this.code = new IntegerField(1);
      this.name = new CodeTextField(20);
      this.remittances = new BoundCheckBox("Incluir en Remesas");
      DataForm form = new DataForm(this, "FORMASPAGOT", "Tipos de Formas de Pago");
      Row record = form.getRecord();
      record.addColumn("CODIGO", this.code);
      record.addColumn("NOMBRE", this.name);
      record.addColumn("REMESAS", this.remittances);
      form.setKeyColumns("CODIGO");
      form.addTableLookup("CODIGO");
      form.setInsertIfMissing(false);
      form.setDeleteAction(false);
      form.setComponentEnabled(this.name, false);
      // Key listeners are bound to the remittance checkbox only.
      this.bindKeyListeners(new JComponent[]{this.remittances});
      FormPanel formPanel = new FormPanel();
      formPanel.addLabeledRow("Código:", this.code);
      formPanel.addLabeledRow("Nombre:", this.name);
      // The checkbox is shown next to the save icon.
      formPanel.addLabeledIcon("", this.remittances, Icons.saveIcon);
      this.getContentPane().add(formPanel);
   }

   public static LookupDialog createDescriptor(Application application) {
      return new LookupDialog(application, "Tipos de Formas de Pago", "FORMASPAGOT", 2, 20);
   }
}
