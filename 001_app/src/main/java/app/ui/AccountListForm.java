/*
 * Builds the parameter form for the accounts listing: a start and an end account code, each with a
 * name field beside it, a level field and two check boxes. They sit in two bordered grids stacked
 * vertically. The constructor creates every field before laying out and binding them, because both
 * syncBorder and applyLinks read the fields. Only the bound names DESDE, HASTA, NIVEL, ALFABETICO
 * and GRUPOPAG reach the report. AccountListReport.buildQuery reads them to filter and sort, and
 * AccountListPage reads GRUPOPAG to break pages.
 */
package app.ui;

/**
 *  Provides a form to choose accounts listing parameters
 */
class AccountListForm extends ReportFrame {
    private CodeTextField desde, desdeNombre, hasta, hastaNombre, nivel;
    private BoundCheckBox alfabetico, grupoPag;

    final AccountListReport accountListReport;

    AccountListForm (AccountListReport report) {
        super(report);
        accountListReport = report;

        // The code fields are padded to the report's level. The report sets that level before it
        // creates this form, so the width is already known here.
        desde = new ZeroPaddedField(accountListReport.level);
        desdeNombre = new CodeTextField(40);
        hasta = new ZeroPaddedField(accountListReport.level);
        hastaNombre = new CodeTextField(40);
        nivel = new IntegerField(2);

        alfabetico = new BoundCheckBox("Listado Alfabético");
        grupoPag = new BoundCheckBox("Separar páginas por grupo");

        syncBorder();
        applyLinks();
    }

    /**
     * The first bordered grid holds the range and level rows, and the second holds the two
     * options; the StackPanel places them one above the other.
     */
    private void syncBorder() {
        StackPanel stackPanel;
        GridFormPanel borderHolder, innerHolder;

        stackPanel = new StackPanel(true);
        stackPanel.add(borderHolder = new GridFormPanel());
        stackPanel.add(innerHolder = new GridFormPanel());

        borderHolder.setBorder(new LabeledBorder());
        borderHolder.addLabeledPair("Inicio:", desde, desdeNombre);
        borderHolder.addLabeledPair("Fin:", hasta, hastaNombre);
        borderHolder.addLabeledRow("Nivel:", nivel);

        innerHolder.setBorder(new LabeledBorder());
        innerHolder.addComponentRow(alfabetico);
        innerHolder.addComponentRow(grupoPag);

        getContentPane().add(stackPanel);
    }

    /**
     * Only the code, level and option fields are bound as parameters. The name fields are not
     * bound and reach the report only through the key links below.
     */
    private void applyLinks() {
        Row parent = getBindings();

        parent.addColumn("DESDE", desde);
        parent.addColumn("HASTA", hasta);
        parent.addColumn("NIVEL", nivel);
        parent.addColumn("ALFABETICO", alfabetico);
        parent.addColumn("GRUPOPAG", grupoPag);
        // Each range end is paired with its name field and looked up in the CUENTAS table, so
        // start and end share one lookup table.
        addUniqueKey(desde, desdeNombre, "CUENTAS");
        addUniqueKey(hasta, hastaNombre, "CUENTAS");

    }
}
