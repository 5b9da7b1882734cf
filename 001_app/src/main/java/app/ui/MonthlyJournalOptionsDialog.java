/*
 * Collects the monthly journal options: a level field and the page-options panel. Each field is
 * bound by name into the bindings row. MonthlyJournalRowsGenerator passes NIVEL to its stored
 * procedure and uses FECHAINF in page headings. TITULO, FECHAINF, PAGINI and MARGENIZQ also feed
 * the text page.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class MonthlyJournalOptionsDialog extends ReportFrame{

  private CodeTextField titleField = new CodeTextField(40);
  private DateField dateField = new DateField();
  private IntegerField pageStartField = new IntegerField(5);
  private IntegerField marginField = new IntegerField(3);
  private IntegerField levelField = new IntegerField(2);

  final MonthlyJournalReport owner;

  MonthlyJournalOptionsDialog (MonthlyJournalReport owner) {
    super(owner);
    this.owner = owner;
    syncBorder();
    applyLinks();
  }

  private void syncBorder() {

    FormPanel levelRoot;
    FormPanel level = levelRoot = new FormPanel();
    level.setBorder(new LabeledBorder());
    level.addLabeledRow("Nivel:", levelField);

    FormPanel pageRoot;
    FormPanel page = pageRoot = new FormPanel();
    page.setBorder(new LabeledBorder("Opciones Página"));

    page.addLabeledRow("Título:", titleField);
    page.addLabeledText("Fecha:", dateField,
                      "  Página Inicio:");
    page.addComponent(pageStartField);
    page.addLabeledText("Margen:", marginField,
                      "milímetros a la izquierda");

    StackPanel layout = new StackPanel(true);
    layout.add(levelRoot);
    layout.add(pageRoot);
    getContentPane().add(layout);

  }//syncBorder

  private void applyLinks() {

    Row d = getBindings();

    d.addColumn("NIVEL", levelField);

    d.addColumn("TITULO", titleField);
    d.addColumn("FECHAINF", dateField);
    d.addColumn("PAGINI", pageStartField);
    d.addColumn("MARGENIZQ", marginField);

    // The level defaults to the accounting parameters' movement level, the same value that sizes
    // the generator's CUENTA formatter. The margin defaults to the selected period.
    addDefault(levelField, Integer.valueOf(owner.owner.getMovementLevel()));

    addDefault((Holder)(titleField), owner.getTitle());
    addDefault(dateField, new XDate());
    addDefault(pageStartField, Integer.valueOf(1));
    addDefault(marginField, Integer.valueOf(owner.owner.getSelectedPeriod()));

  }
}
