/*
 * Builds the parameter window whose values InvoiceReportPage and InvoiceRowSource read. The
 * constructor creates the fields, then fills the two combos and attaches their listeners, then
 * binds every field by column name and adds lookups and defaults, and finally lays out the grid.
 * TaxTypeListener and WithholdingSubjectTypeListener keep tax type and subject type consistent and
 * clear the dependent fields when either one changes.
 */
package app.ui;

import javax.swing.JComponent;

class ReportParamForm extends ReportFrame {

    final WithholdingReport owner;

    private DateField startDate = new DateField();
    private DateField endDate = new DateField();

    /**
     * Package-private so that the two listeners can read and set these fields.
     */
    CodeTextField subjectCode;
    CodeTextField subjectName;
    CodeTextField retentionType;
    CodeTextField retentionName;

    ChoiceGroup taxTypeCombo;
    ChoiceGroup subjectTypeCombo;

    private BoundCheckBox detailCheck;
    private BoundCheckBox selectionCheck;

    ReportParamForm(WithholdingReport report) {
        super(report);
        this.owner = report;
        subjectCode = new IntegerField(owner.reportData.getSummaryLevel());
        subjectName = new CodeTextField(40);
        retentionType = new IntegerField(2);
        retentionName = new CodeTextField(30);
        taxTypeCombo = new ChoiceGroup(false);
        subjectTypeCombo = new ChoiceGroup(false);
        detailCheck = new BoundCheckBox("Detallar Facturas");
        selectionCheck = new BoundCheckBox("Incluir Seleccion en Listado");
        // Runs before applyLinks so that the tax combo already holds the IVASOP item when
        // addDefault names it.
        syncBorder();
        applyLinks();
        layoutPanel();
    }

    private void syncBorder() {
        taxTypeCombo.finishInit();
        taxTypeCombo.addItem("Repercutido", "IVAREP");
        taxTypeCombo.addItem("Soportado", "IVASOP");
        subjectTypeCombo.addItem("Clientes", "C");
        subjectTypeCombo.addItem("Proveedores", "P");
        subjectTypeCombo.addItem("Acreedores", "A");
        // Each listener sets the other combo only when the pair is inconsistent, and always to a
        // value that makes it consistent, so one change settles after at most one change of the
        // other.
        taxTypeCombo.addChangeListener(new TaxTypeListener(this));
        subjectTypeCombo.addChangeListener(new WithholdingSubjectTypeListener(this));
        // The code stays disabled until WithholdingSubjectTypeListener sees a subject type chosen.
        subjectCode.setEnabled(false);
    }

    private void applyLinks() {

        Row params = getBindings();
        // These are the names the page and the row source read; S.NOMBRE and T.NOMBRE carry the
        // looked-up names printed in the selection lines.
        params.addColumn("TIPOIVA", taxTypeCombo);
        params.addColumn("FACTURAS", detailCheck);
        params.addColumn("FECHAINI", startDate);
        params.addColumn("FECHAFIN", endDate);
        params.addColumn("CONTIP", subjectTypeCombo);
        params.addColumn("CONCOD", subjectCode);
        params.addColumn("TIPORET", retentionType);
        params.addColumn("SELECCION", selectionCheck);
        params.addColumn("S.NOMBRE", subjectName);
        params.addColumn("T.NOMBRE", retentionName);

        // A second row maps the subject fields onto the CONTACTOS columns, checked as one key made
        // of type and code.
        Row contactParams = new Row();
        contactParams.addColumn("TIPO", subjectTypeCombo);
        contactParams.addColumn("CODIGO", subjectCode);
        contactParams.addColumn("NOMBREF", subjectName);
        addForeignKeyWithCheck("TIPO,CODIGO", contactParams, "CONTACTOS", "Sujeto Pasivo");
        showError("CODIGO", contactParams, "ContactosPorTipo");

        addUniqueKey(retentionType, retentionName, "TIPOSRET", "Tipo Retención");

        addDefault(taxTypeCombo, "IVASOP");
        VatBookReport.setYearRange(this, startDate, endDate);

    }

    @Override
    public JComponent getFirstField() {
        // Returns the start date, which layoutPanel also places first.
        return startDate;
    }

    private void layoutPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.addLabeledRow("Fecha Inicio:", startDate);
        panel.addText(" Fin");
        panel.addComponent(endDate);
        panel.addLabeledRow("Tipo IVA:", taxTypeCombo);
        panel.addLabeledRow("Tipo Sujeto:", subjectTypeCombo);
        panel.addLabeledPair("Sujeto Pasivo:", subjectCode, subjectName);
        panel.addLabeledPair("Tipo Retención:", retentionType, retentionName);
        panel.addLabeledRow("", detailCheck);
        panel.addLabeledRow("", selectionCheck);
        panel.addLabeledRow("Destino:", owner.buildDestinationChooser(true));
        getContentPane().add(panel);
    }

}
