/*
 * Edits payment methods in the FORMASPAGO table: a code, a name, a type chosen from five fixed
 * kinds, a receipt-printing flag, a due-days list and notes. The constructor creates the fields,
 * fills the type choice, binds the fields to record columns and lays them out in the owning
 * window. The due-days field is package-visible because DueDaysValidator reads its text, and that
 * validator is passed to showResultFor together with the field. Deleting the row with code 1, or
 * changing its key, is refused with an SQLException.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

class PaymentMethodForm extends DataForm {
   private IntegerField code;
   private ChoiceGroup type;
   private CodeTextField name;
   private BoundCheckBox printReceipts;
   /**
    * Not private, because DueDaysValidator reads it through owner.dueDays.
    */
   MultiLineTextPanel dueDays;
   private MultiLineTextPanel notes;
   final PaymentMethodsWindow owner;

   PaymentMethodForm(PaymentMethodsWindow paymentMethodsWindow) {
      super(paymentMethodsWindow, "FORMASPAGO", "Formas de Pago");
      this.code = new IntegerField(2);
      this.type = new ChoiceGroup(false);
      this.name = new CodeTextField(30);
      this.printReceipts = new BoundCheckBox("Imprimir Recibos");
      this.dueDays = new MultiLineTextPanel(2, 30);
      this.notes = new MultiLineTextPanel(2, 30);
      this.owner = paymentMethodsWindow;
      this.setSaveAction(true);
      this.fillTypes();
      this.buildColumns();
      this.buildLayout();
   }

   private void fillTypes() {
      this.type.finishInit();
      // TIPO stores the integer paired with each label. For example, choosing "Pagaré" stores 4.
      this.type.addItem("Giro", Integer.valueOf(1));
      this.type.addItem("Recibo", Integer.valueOf(2));
      this.type.addItem("Reposición", Integer.valueOf(3));
      this.type.addItem("Pagaré", Integer.valueOf(4));
      this.type.addItem("Contado", Integer.valueOf(5));
      // Only the due-days panel gets these three calls; the notes panel keeps its defaults.
      // ReceiptFormatEditor makes the same three calls on both of its amount-text panels.
      this.dueDays.setSettingText(false);
      this.dueDays.onToggle(true);
      this.dueDays.onState(true);
   }

   private void buildColumns() {
      Row record = this.getRecord();
      record.addColumn("CODIGO", this.code);
      record.addColumn("NOMBRE", this.name);
      record.addColumn("TIPO", this.type);
      record.addColumn("RECIBOS", this.printReceipts);
      record.addColumn("DIASVEN", this.dueDays);
      record.addColumn("OBSERV", this.notes);
      // CODIGO is the key, and the user can look up rows by code, name or type.
      this.setKeyColumns("CODIGO");
      this.addTableLookup("CODIGO");
      this.addTableLookup("NOMBRE");
      this.addTableLookup("TIPO");
      this.addRequiredCheck(this.name, "Nombre");
      // The form is passed twice: once as the validator's owner and once as its MessageHandler.
      this.showResultFor(this.dueDays, new DueDaysValidator(this, this));
   }

   private void buildLayout() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledText("Código:", this.code, "   Nombre:");
      formPanel.addComponent(this.name);
      formPanel.addLabeledRow("Tipo:", this.type);
      formPanel.addLabeledRow("", this.printReceipts);
      JPanel dueDaysPanel = new JPanel(new BorderLayout());
      dueDaysPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
      dueDaysPanel.add(new JLabel(" Días de vencimiento:"), "North");
      dueDaysPanel.add(this.dueDays, "Center");
      JPanel notesPanel = new JPanel(new BorderLayout());
      notesPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
      notesPanel.add(new JLabel(" Observaciones en los documentos:"), "North");
      notesPanel.add(this.notes, "Center");
      JSplitPane splitPane = new SplitPane(true, dueDaysPanel, notesPanel);
      // A resize weight of 0 gives all extra space to the second component, the notes panel, when
      // the window grows.
      splitPane.setResizeWeight(0);
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(formPanel, "North");
      mainPanel.add(splitPane, "Center");
      this.owner.getContentPane().add(mainPanel);
   }

   @Override
   public void deleteRow() throws SQLException {
      // The check runs before super.deleteRow(), so row 1 is never touched. The SQLException follows
      // the same error path as a database failure.
      if(this.code.getValue().intValue() == 1) {
         throw new SQLException("No se puede borrar la forma de pago 1 porque se utiliza por defecto.");
      } else {
         super.deleteRow();
      }
   }

   @Override
   public void changeKey() throws SQLException {
      // The same guard as deleteRow, applied to key changes.
      if(this.code.getValue().intValue() == 1) {
         throw new SQLException("No se puede cambiar la clave de la forma de pago 1 porque se utiliza por defecto.");
      } else {
         super.changeKey();
      }
   }
}
