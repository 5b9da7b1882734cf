package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class JournalOptionsDialog extends FormDialog{

  private TextField titleField = new TextField(40);
  private DateField dateField = new DateField();
  private NumberField pageStartField = new NumberField(5);
  private NumberField marginField = new NumberField(3);
  private DateField startDateField = new DateField();
  private DateField endDateField = new DateField();
  /**
   * Declared as TextField but holds a two-wide NumberField. The TDIARIOS lookup pairs it with
   * journalNameField.
   */
  private TextField journalTypeField = new NumberField(2);
  private TextField journalNameField = new TextField(30);
  private CheckBox splitByDayCheck = new CheckBox("Separar páginas por días");
  private CheckBox totalizeEntriesCheck = new CheckBox("Totalizar asientos");
  private CheckBox includeNotesCheck = new CheckBox("Incluir observaciones apuntes");
  private CheckBox showJournalTypeCheck = new CheckBox("Indicar tipo de diario");
  private CheckBox includeSelectionCheck = new CheckBox("Incluir selección en listado");

  final JournalReport owner;

  JournalOptionsDialog (JournalReport owner) {
    super(owner);
    this.owner = owner;

    syncBorder();
    applyLinks();
  }

  /**
   * Builds three bordered panels stacked in one SplitPanel: date range and journal type, print
   * flags, and page options.
   */
  private void syncBorder() {

    FormPanel datesRoot;
    FormPanel dates = datesRoot = new FormPanel();
    dates.setBorder(new LineBorder());
    dates.addLabeledText("Fecha Inicio:", startDateField,
                         "  Fecha Fin:");
    dates.addComponent(endDateField);
    dates.addLabeledPair("Tipo Diario:", journalTypeField,
                         journalNameField);

    FormPanel dataRoot;
    FormPanel data = dataRoot = new FormPanel();
    data.setBorder(new LineBorder());

    data.addComponentRow(splitByDayCheck);
    data.addComponentRow(totalizeEntriesCheck);
    data.addComponentRow(includeNotesCheck);
    data.addComponentRow(showJournalTypeCheck);
    data.addComponentRow(includeSelectionCheck);

    FormPanel pageRoot;
    FormPanel page = pageRoot = new FormPanel();
    page.setBorder(new LineBorder("Opciones Página"));

    page.addLabeledRow("Título:", titleField);
    page.addLabeledText("Fecha:", dateField,
                        "  Página Inicio:");
    page.addComponent(pageStartField);
    page.addLabeledText("Margen:", marginField,
                        "milímetros a la izquierda");

    SplitPanel layout = new SplitPanel(true);
    layout.add(datesRoot);
    layout.add(dataRoot);
    layout.add(pageRoot);
    getContentPane().add(layout);

  }//syncBorder

  /**
   * These column names are the keys that JournalRowsGenerator and JournalReport read by name, so
   * renaming one here breaks those reads.
   */
  private void applyLinks() {

    Row d = newRow();
    d.addColumn("FECHAINI", startDateField);
    d.addColumn("FECHAFIN", endDateField);
    d.addColumn("DIARIO", journalTypeField);
    d.addColumn("NOMBRE", journalNameField);

    d.addColumn("SPAGDIAS", splitByDayCheck);
    d.addColumn("TOTALIZAR", totalizeEntriesCheck);
    d.addColumn("OBSERV", includeNotesCheck);
    d.addColumn("INDICARIO", showJournalTypeCheck);

    // The generator clears SELECCION once it has printed the selection summary, so the summary
    // appears only once.
    d.addColumn("SELECCION", includeSelectionCheck);

    d.addColumn("TITULO", titleField);
    d.addColumn("FECHAINF", dateField);
    d.addColumn("PAGINI", pageStartField);
    d.addColumn("MARGENIZQ", marginField);

    addLookup(journalTypeField, journalNameField, "TDIARIOS", "Tipo Diario");

    addDefault((Holder)(titleField), owner.getTitle());
    addDefault(dateField, new XDate());
    addDefault(pageStartField, Integer.valueOf(1));
    addDefault(marginField, Integer.valueOf(owner.owner.getSelectedPeriod()));
  }
}
