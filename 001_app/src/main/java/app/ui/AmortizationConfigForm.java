/*
 * Edits the amortization settings row in PARAMOR: a diary code and an accounting concept code.
 * Each is checked against TDIARIOS or CONCONT, with its description shown beside it, and both are
 * required.
 */
package app.ui;

public class AmortizationConfigForm extends FormWindow {
    private CodeTextField diaryField = new IntegerField(2);
    private CodeTextField diaryDescriptionField = new CodeTextField(30);
    private CodeTextField conceptField = new IntegerField(3);
    private CodeTextField conceptDescriptionField = new CodeTextField(15);

    public AmortizationConfigForm(Application mainFrame) {
        super(mainFrame);
        initialize();
        // initialize binds the fields before buildLayout places them; the fields are created at
        // declaration, so both methods see them.
        buildLayout();
    }

    private void initialize() {
        // The CODIGO key column has no component and is not shown; DIARIO and CONCEPTO are bound
        // to the two code fields.
        ConfigForm queryFrame = new ConfigForm(this, "PARAMOR", "Configuración Amortizaciones");

        Row row = queryFrame.getRecord();
        row.addColumn("CODIGO");
        row.addColumn("DIARIO", diaryField);
        row.addColumn("CONCEPTO", conceptField);
        queryFrame.setKeyColumns("CODIGO");

        String diaryLabel = "Diario";
        queryFrame.addCheckedKeyPair(diaryField, diaryDescriptionField,
                "TDIARIOS", diaryLabel);
        queryFrame.addRequiredCheck(diaryField, diaryLabel);

        String conceptLabel = "Concepto";
        queryFrame.addCheckedKeyPair(conceptField, conceptDescriptionField,
                "CONCONT", conceptLabel);
        queryFrame.addRequiredCheck(conceptField, conceptLabel);
    }

    private void buildLayout() {
        GridFormPanel mainPanel = new GridFormPanel();
        mainPanel.addLabeledPair("Diario:",
                diaryField, diaryDescriptionField);
        mainPanel.addLabeledPair("Concepto:",
                conceptField, conceptDescriptionField);
        getContentPane().add(mainPanel);
    }
}
