/*
 * Builds the parameter form for cheque and promissory-note letters. The constructor creates the
 * fields, then bindFields registers them and their lookups, and buildLayout lays them out. That
 * order matters because both steps read fields that must already exist. The bank field's width
 * comes from the owner's settings, so it and the other fields are built in the constructor instead
 * of at declaration.
 */
package app.ui;

import lib.util.UnwrappingHolder;

/**
 * Parameters of the cheque-book letters: type, bank, series, number range and letter format. The
 * column names are the ones TalonarioLetterReport passes to INF_TALONARIO_CARTAS.
 */
class ChequeLettersForm extends ReportFrame {
  private ChoiceGroup typeField = new ChoiceGroup (false);
  private CodeTextField bankField, nameField, serieField, startNumField, endNumField;
  private CodeTextField formatField = new IntegerField (2);
  private CodeTextField formatNameField = new CodeTextField (40);

  final ChequeBookLetters owner;


  ChequeLettersForm (ChequeBookLetters owner) {
    super (owner);
    this.owner = owner;
    // Width follows the accounting settings' summary level, the same width ChequesWindow gives
    // BANCO.
    bankField = new IntegerField (owner.settings.getSummaryLevel());
    nameField = new CodeTextField (40);
    serieField = new CodeTextField (4);
    startNumField = new IntegerField (8);
    endNumField = new IntegerField (8);

    typeField.finishInit();
    // Each entry pairs the shown label with the code stored under TIPO.
    typeField.addItem ("Cheques", "C");
    typeField.addItem ("Pagarés", "P");
    bindFields();
    buildLayout();
  }


  private void bindFields() {
    Row row = getBindings();
    row.addColumn ("TIPO", typeField);
    row.addColumn ("BANCO", bankField);
    row.addColumn ("SERIE", serieField);
    row.addColumn ("NUMINI", startNumField);
    row.addColumn ("NUMFIN", endNumField);
    row.addColumn ("FORMATO", formatField);

    // Pinning TIPO to "B" limits the bank lookup to contacts of that type, and the matched NOMBREF
    // fills the name field.
    Row auxRow = new Row();
    auxRow.addColumn ("TIPO", new UnwrappingHolder ("B"));
    auxRow.addColumn ("CODIGO", bankField);
    auxRow.addColumn ("NOMBREF", nameField);
    showErrorWithOption ("TIPO,CODIGO", auxRow, "CONTACTOS", "Banco");
    showWarning ("CODIGO", auxRow, "ContactosPorTipo");

    Row format = new Row();
    format.addColumn ("CODIGO", formatField);
    format.addColumn ("NOMBRE", formatNameField);
    // Choosing a format also sets the report's printer from the FORTALONCARTA row: getTitleHolder
    // holds outputName, the printer ReportThread hands to PrintJobFrame (the title is untouched).
    format.addColumn ("IMPRESORA", owner.getTitleHolder());
    addForeignKeyWithCheck ("CODIGO", format, "FORTALONCARTA", "Formato");

    // End number and type are not required; with NUMFIN empty, ChequePageSource reads from the
    // start number onward without an upper bound.
    addRequired (bankField, "Banco");
    addRequired (serieField, "Serie");
    addRequired (startNumField, "Nº Inicio");
    addRequired (formatField, "Formato");
    // Format code 1 is used when none is entered.
    addDefault (formatField, Integer.valueOf (1));
  }


  private void buildLayout() {
    GridFormPanel panel = new GridFormPanel();
    panel.addLabeledRow ("Tipo:", typeField);
    panel.addLabeledPair ("Banco:", bankField, nameField);
    panel.addLabeledRow ("Serie:", serieField);
    // Start and end numbers sit on one line, each with its own text label.
    panel.addText (" Nº Inicio:");
    panel.addComponent (startNumField);
    panel.addText (" Fin:");
    panel.addComponent (endNumField);
    panel.addLabeledPair ("Formato Carta:", formatField, formatNameField);
    panel.addLabeledRow ("Destino:", owner.newDestinationChooser());
    getContentPane().add (panel);
  }

}
