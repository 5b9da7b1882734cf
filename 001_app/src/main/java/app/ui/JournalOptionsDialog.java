/*
 * Collects the journal listing options in a dialog attached to its JournalReport. The constructor
 * first builds three bordered panels. It then binds every field to a named column of the bindings
 * row, registers the journal-type lookup and sets defaults. The report and its page generator read
 * the chosen options back from that row by column name, so the names used here are the contract
 * between dialog and generator.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class JournalOptionsDialog extends ReportFrame{

  /**
   * Page-heading options, read back by JournalReport.createTextPage as TITULO, FECHAINF, PAGINI
   * and MARGENIZQ.
   */
  private CodeTextField titleField = new CodeTextField(40);
  private DateField dateField = new DateField();
  private IntegerField pageStartField = new IntegerField(5);
  private IntegerField marginField = new IntegerField(3);
  /**
   * The date range goes to INF_DIARIO as its first two arguments. Either date may be left empty;
   * the generator tests both for null, and the end date also labels the final total.
   */
  private DateField startDateField = new DateField();
  private DateField endDateField = new DateField();
  /**
   * Declared as CodeTextField but holds a two-wide NumberField. The TDIARIOS lookup pairs it with
   * journalNameField.
   *//**
   * Declared as CodeTextField but holds a two-wide IntegerField. The TDIARIOS lookup pairs it with
   * journalNameField.
   */
  private CodeTextField journalTypeField = new IntegerField(2);
  private CodeTextField journalNameField = new CodeTextField(30);
  /**
   * These five flags become SPAGDIAS, TOTALIZAR, OBSERV, INDICARIO and SELECCION. OBSERV and
   * INDICARIO are also passed to the stored procedure.
   */
  private BoundCheckBox splitByDayCheck = new BoundCheckBox("Separar páginas por días");
  private BoundCheckBox totalizeEntriesCheck = new BoundCheckBox("Totalizar asientos");
  private BoundCheckBox includeNotesCheck = new BoundCheckBox("Incluir observaciones apuntes");
  private BoundCheckBox showJournalTypeCheck = new BoundCheckBox("Indicar tipo de diario");
  private BoundCheckBox includeSelectionCheck = new BoundCheckBox("Incluir selección en listado");

  final JournalReport owner;

  JournalOptionsDialog (JournalReport owner) {
    super(owner);
    this.owner = owner;

    syncBorder();
    applyLinks();
  }

  /**
   * Builds three bordered panels stacked in one StackPanel: date range and journal type, print
   * flags, and page options.
   */
  private void syncBorder() {

    FormPanel datesRoot;
    FormPanel dates = datesRoot = new FormPanel();
    dates.setBorder(new LabeledBorder());
    dates.addLabeledText("Fecha Inicio:", startDateField,
                         "  Fecha Fin:");
    dates.addComponent(endDateField);
    dates.addLabeledPair("Tipo Diario:", journalTypeField,
                         journalNameField);

    FormPanel dataRoot;
    FormPanel data = dataRoot = new FormPanel();
    data.setBorder(new LabeledBorder());

    data.addComponentRow(splitByDayCheck);
    data.addComponentRow(totalizeEntriesCheck);
    data.addComponentRow(includeNotesCheck);
    data.addComponentRow(showJournalTypeCheck);
    data.addComponentRow(includeSelectionCheck);

    FormPanel pageRoot;
    FormPanel page = pageRoot = new FormPanel();
    page.setBorder(new LabeledBorder("Opciones Página"));

    page.addLabeledRow("Título:", titleField);
    page.addLabeledText("Fecha:", dateField,
                        "  Página Inicio:");
    page.addComponent(pageStartField);
    page.addLabeledText("Margen:", marginField,
                        "milímetros a la izquierda");

    // The panels are added in the order dates, print flags, page options.
    StackPanel layout = new StackPanel(true);
    layout.add(datesRoot);
    layout.add(dataRoot);
    layout.add(pageRoot);
    getContentPane().add(layout);

  }//syncBorder

  /**
   * The generator reads every column except the four page options by these exact names, and the
   * selection summary also prints NOMBRE. Renaming a column here requires the same change in
   * JournalRowsGenerator.
   */
  private void applyLinks() {

    Row d = getBindings();
    d.addColumn("FECHAINI", startDateField);
    d.addColumn("FECHAFIN", endDateField);
    d.addColumn("DIARIO", journalTypeField);
    d.addColumn("NOMBRE", journalNameField);

    d.addColumn("SPAGDIAS", splitByDayCheck);
    d.addColumn("TOTALIZAR", totalizeEntriesCheck);
    d.addColumn("OBSERV", includeNotesCheck);
    d.addColumn("INDICARIO", showJournalTypeCheck);

    // The generator sets SELECCION back to false after printing the selection summary, so the
    // summary appears once per run.
    d.addColumn("SELECCION", includeSelectionCheck);

    d.addColumn("TITULO", titleField);
    d.addColumn("FECHAINF", dateField);
    d.addColumn("PAGINI", pageStartField);
    d.addColumn("MARGENIZQ", marginField);

    addUniqueKey(journalTypeField, journalNameField, "TDIARIOS", "Tipo Diario");


    // Defaults: the owning report's title, a new XDate, start page 1, and a margin taken from the
    // accounting parameters' selected period.
    addDefault((Holder)(titleField), owner.getTitle());
    addDefault(dateField, new XDate());
    addDefault(pageStartField, Integer.valueOf(1));
    addDefault(marginField, Integer.valueOf(owner.owner.getSelectedPeriod()));
  }
}
