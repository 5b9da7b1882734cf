/*
 * Parameter form for printing cheques and promissory notes. It binds the type, bank, series, start
 * and end numbers and the first-page row count into the report's argument row. It checks the bank
 * and the numbers against BANCOS and TALONARIO, then lays the fields out with a destination
 * chooser. The bindings are made before the panel is built.
 */
package app.ui;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;

class CheckPrintForm extends ReportFrame
{
  private ChoiceGroup typeField = new ChoiceGroup(false);
  private CodeTextField bankField, nameField, serieField, startNumField, endNumField;
  private CodeTextField rowsField;

  final CheckPrintReport owner;
  CheckPrintForm(CheckPrintReport owner)
  {
    super(owner);
    this.owner = owner;
    bankField = new IntegerField(owner.settings.getSummaryLevel());
    nameField = new CodeTextField(40);
    serieField = new CodeTextField(4);
    startNumField = new IntegerField(8);
    endNumField = new IntegerField(8);
    rowsField = new IntegerField(2);

    owner.setDestination("Impresora");

    typeField.finishInit();
    // The stored codes 'C' and 'P' are the values CheckFormatLoader branches on to pick FORCHEQUE
    // or FORPAGARE.
    typeField.addItem("Cheques", "C");
    typeField.addItem("Pagarés", "P");
    syncBorder();
    applyLinks();
  }


  /** Add all of the links between the table and the view.
  */
  private void syncBorder()
  {
    // These holders have no on-screen field. The same objects sit in the BANCOS lookup row and in
    // the bindings, so format codes placed in them by that lookup reach the report arguments as
    // FORCHEQUE and FORPAGARE.
    SimpleHolder chequeFormat = new SimpleHolder();
    SimpleHolder pagareFormat = new SimpleHolder();

    // Install the main/parent record.
    Row row = getBindings();
    row.addColumn("TIPO", typeField);
    row.addColumn("BANCO", bankField);
    row.addColumn("SERIE", serieField);
    row.addColumn("NUMINI", startNumField);
    row.addColumn("NUMFIN", endNumField);
    row.addColumn("PAGFILAS", rowsField);
    row.addColumn("FORCHEQUE", chequeFormat);
    row.addColumn("FORPAGARE", pagareFormat);

    // This constant TIPO is shared by the BANCOS and CONTACTOS rows, so both lookups match on it
    // together with the bank code; the contact lookup fills nameField.
    UnwrappingHolder bankType = new UnwrappingHolder("B");
    Row auxRow = new Row();
    auxRow.addColumn("CODIGO", bankField);
    auxRow.addColumn("TIPO", bankType);
    auxRow.addColumn("FORCHEQUE", chequeFormat);
    auxRow.addColumn("FORPAGARE", pagareFormat);
    addForeignKeyWithCheck("CODIGO", auxRow, "BANCOS", "Banco");

    auxRow = new Row();
    auxRow.addColumn("TIPO", bankType);
    auxRow.addColumn("CODIGO", bankField);
    auxRow.addColumn("NOMBREF", nameField);
    showError("TIPO,CODIGO", auxRow, "CONTACTOS");
    showWarning("CODIGO", auxRow, "ContactosPorTipo");

    // The start and end numbers are each checked against TALONARIO under the same type, bank and
    // series.
    auxRow = new Row();
    auxRow.addColumn("TIPO", typeField);
    auxRow.addColumn("BANCO", bankField);
    auxRow.addColumn("SERIE", serieField);
    auxRow.addColumn("NUMERO", startNumField);
    addForeignKeyWithCheck("TIPO,BANCO,SERIE,NUMERO", auxRow, "TALONARIO", "Nº Inicio");
    showWarning("SERIE,NUMERO", auxRow, "TALONARIO");

    auxRow = new Row();
    auxRow.addColumn("TIPO", typeField);
    auxRow.addColumn("BANCO", bankField);
    auxRow.addColumn("SERIE", serieField);
    auxRow.addColumn("NUMERO", endNumField);
    addForeignKeyWithCheck("TIPO,BANCO,SERIE,NUMERO", auxRow, "TALONARIO", "Nº Fin");
    showWarning("NUMERO", auxRow, "TALONARIO");

    // Only bank, series and start number are required, so the end number and row count may stay
    // empty.
    addRequired(bankField, "Banco");
    addRequired(serieField, "Serie");
    addRequired(startNumField, "Nº Inicio");
  }


  /** Create the main form.
  */
  private void applyLinks()
  {
    GridFormPanel panel = new GridFormPanel();
    panel.addLabeledRow("Tipo:", typeField);
    panel.addLabeledPair("Banco:", bankField, nameField);
    panel.addLabeledRow("Serie:", serieField);
    panel.addText(" Nº Inicio:");
    panel.addComponent(startNumField);
    panel.addText(" Fin:");
    panel.addComponent(endNumField);
    panel.addLabeledText("Nº Filas:", rowsField, "de la 1ª página (si hay menos)");
    panel.addLabeledRow("Destino:", owner.newDestinationChooser());
    getContentPane().add(panel);
  }
}
