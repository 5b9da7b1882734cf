/*
 * Parameter dialog for the receivables letter report. The constructor creates the fields, fills
 * the contact type choice, lays the fields out in two tabs and binds them to the column names that
 * ReceivablesLetterReport.buildQuery reads. It also wires lookups for the format, client, payment
 * form and contact, and sets defaults for the date and format. The client-type tab shows the
 * report's own filter panel, which the query also reads.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class LetterParamsDialog extends ReportFrame {
  
  private CodeTextField dateField /*fecha*/ = new DateField();
  private CodeTextField formatField /*formato*/ = new IntegerField (2);
  private CodeTextField formatNameField = new CodeTextField (40);
  private CodeTextField clientField /*cliente*/;
  private CodeTextField clientNameField = new CodeTextField (40);
  private DateField dueFromField /*fvenini*/ = new DateField();
  private DateField dueToField /*fvenfin*/ = new DateField();
  private DateField docFromField /*fdocini*/ = new DateField();
  private DateField docToField /*fdocfin*/ = new DateField();
  private BoundCheckBox pendingBox /*pendiente*/ = new BoundCheckBox ("Pendiente");
  private BoundCheckBox unpaidBox /*impagado*/ = new BoundCheckBox ("Impagado");
  private BoundCheckBox remittedBox /*remesado*/ = new BoundCheckBox ("Remesado");
  private CodeTextField paymentField /*formapago*/ = new IntegerField (2);
  private CodeTextField paymentNameField = new CodeTextField (30);
  private BoundCheckBox draftBox /*fpagt1*/ = new BoundCheckBox ("Giro");
  private BoundCheckBox receiptBox /*fpagt2*/ = new BoundCheckBox ("Recibo");
  private BoundCheckBox replacementBox /*fpagt3*/ = new BoundCheckBox ("Reposición");
  private BoundCheckBox promissoryNoteBox /*fpagt4*/ = new BoundCheckBox ("Pagaré");
  private BoundCheckBox cashBox /*fpagt5*/ = new BoundCheckBox ("Contado");
  ChoiceGroup contactTypeChoice /*gestipo*/ = new ChoiceGroup (false);
  CodeTextField contactCodeField /*gescodigo*/;
  CodeTextField contactNameField = new CodeTextField (40);

  final ReceivablesLetterReport report;


  LetterParamsDialog (ReceivablesLetterReport report) {
    super (report);

    this.report = report;
    // Created here because the width comes from report.config. This must happen before syncBorder,
    // which disables contactCodeField.
    this.clientField = new IntegerField (report.config.getSummaryLevel());
    this.contactCodeField = new IntegerField (report.config.getSummaryLevel());
    
    setResizable (true);
    syncBorder(); applyLinks(); bindFields();
  }


  private void syncBorder() {
    // Four choices; the listener disables the code field when index 0 is selected or nothing is
    // chosen.
    contactTypeChoice.addItem ("Caja", "#");
    contactTypeChoice.addItem ("Banco", "B");
    contactTypeChoice.addItem ("Cobrador", "R");
    contactTypeChoice.addItem ("Reembolso", "A");
    contactTypeChoice.addChangeListener (new LetterContactTypeListener (this));
    // Starts disabled, matching what the listener does when there is no selection.
    contactCodeField.setEnabled (false);
  }
  
  
  private void applyLinks() {
    GridFormPanel form = new GridFormPanel();
    form.setBorder (new LabeledBorder());
    form.addLabeledRow ("Fecha Carta:", dateField);
    form.addLabeledPair ("Formato Carta:", formatField, formatNameField);
    form.addLabeledPair ("Cliente:", clientField, clientNameField);
    form.addVerticalSpace (4);
    form.addLabeledText ("Fecha Vencimiento Ini:", dueFromField, " Fin:");
    form.addComponent (dueToField);
    form.addLabeledText ("Fecha Documento Ini:", docFromField, " Fin:");
    form.addComponent (docToField);
    form.addLabeledRow ("Situación:", pendingBox);
    form.addComponent (unpaidBox);
    form.addComponent (remittedBox);
    form.addVerticalSpace (4);
    form.addLabeledPair ("Forma de Pago:", paymentField, paymentNameField);
    form.addLabeledRow ("Tipos:", draftBox);
    form.addComponent (receiptBox);
    form.addComponent (replacementBox);
    form.addComponent (promissoryNoteBox);
    form.addComponent (cashBox);
    form.addVerticalSpace (4);
    form.addLabeledRow ("Tipo Gestión:", contactTypeChoice);
    form.addLabeledPair ("Gestión:", contactCodeField, contactNameField);
    form.addVerticalSpace (4);
    form.addLabeledRow ("Destino:", report.buildDestinationChooser (true));
    TabbedPanel tabs = new TabbedPanel();
    tabs.addTab ("Selección", form);
    // The report's shared clientType panel; its selection and items fill the query's last two
    // parameters.
    tabs.addTab ("Clasificación Clientes", report.clientType);
    getContentPane().add (tabs);
  }
  
  
  void bindFields() {
    // These column names are the keys buildQuery reads with getValueByName, so both places must
    // change together.
    Row form = getBindings();
    form.addColumn ("FECHA", dateField);
    form.addColumn ("FORMATO", formatField);
    form.addColumn ("CLIENTE", clientField);
    form.addColumn ("FVENINI", dueFromField);
    form.addColumn ("FVENFIN", dueToField);
    form.addColumn ("FDOCINI", docFromField);
    form.addColumn ("FDOCFIN", docToField);
    form.addColumn ("PENDIENTE", pendingBox);
    form.addColumn ("IMPAGADO", unpaidBox);
    form.addColumn ("REMESADO", remittedBox);
    form.addColumn ("FORMAPAGO", paymentField);
    form.addColumn ("FPAGT1", draftBox);
    form.addColumn ("FPAGT2", receiptBox);
    form.addColumn ("FPAGT3", replacementBox);
    form.addColumn ("FPAGT4", promissoryNoteBox);
    form.addColumn ("FPAGT5", cashBox);
    form.addColumn ("GESTIPO", contactTypeChoice);
    form.addColumn ("GESCODIGO", contactCodeField);
    Row dlg = new Row();
    dlg.addColumn ("CODIGO", formatField);
    dlg.addColumn ("NOMBRE", formatNameField);
    dlg.addColumn ("IMPRESORA", report.getTitleHolder());
    // Checks the format code against FORCOBROSCARTA, the same table LetterLayout loads the format
    // from.
    addForeignKeyWithCheck ("CODIGO", dlg, "FORCOBROSCARTA", "Formato");
    ContactFormWindow.addContactsByType (this, clientField, clientNameField, "CLIENTES", "Cliente");
    addUniqueKey (paymentField, paymentNameField, "FORMASPAGO", "Forma de Pago");
    Row dlg2 = new Row();
    dlg2.addColumn ("TIPO", contactTypeChoice);
    dlg2.addColumn ("CODIGO", contactCodeField);
    dlg2.addColumn ("NOMBREF", contactNameField);
    // Checks the type and code together as a composite key in CONTACTOS.
    addForeignKeyWithCheck ("TIPO,CODIGO", dlg2, "CONTACTOS", "Gestión");
    showWarning ("CODIGO", dlg2, "ContactosPorTipo");
    // Defaults are today's date and format 1.
    addDefault (dateField, new XDate());
    addDefault (formatField, Integer.valueOf (1));
  }


  /**
   * The client-type panel is not part of the bindings, so it is cleared separately after the
   * inherited reset.
   */
  @Override
  public void clearToDefaults() throws SQLException {
    super.clearToDefaults();
    report.clientType.clear();
  }

}
