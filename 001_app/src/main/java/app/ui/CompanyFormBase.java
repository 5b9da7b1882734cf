/*
 * Shared base for the company-level report format forms: it binds a fixed set of widgets to the
 * report table's columns, adds lookups and checks, sets defaults, and leaves the main layout to
 * subclasses. buildForm must be called by a subclass once its fields are set, because it runs
 * addFields, addEditors and setDefaults in that order and then puts buildMainPanel's result into
 * the parent window. Optional sections (copy watermark, title, footers, font size, observations,
 * ruled, compact) are bound, defaulted and laid out only when their field is non-null, so a field
 * left null drops that column from every step.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class CompanyFormBase extends DataForm {
    
    protected CodeTextField codeField = new IntegerField(2);
    protected CodeTextField nameField = new CodeTextField(40);
    protected CodeTextField titleField = new CodeTextField(30);
    protected CodeTextField copyField = new CodeTextField(30);
    protected CodeTextField languageField = new CodeTextField(2);
    protected CodeTextField logoField = new IntegerField(2);
    protected CodeTextField logoNameField = new CodeTextField(40);
    protected CodeTextField letterheadField = new IntegerField(2);
    protected CodeTextField letterheadNameField = new CodeTextField(40);
    protected BoundCheckBox titleCheck = new BoundCheckBox("Sí");
    protected BoundCheckBox ruledCheck = new BoundCheckBox("Pautado");
    protected BoundCheckBox compactCheck = new BoundCheckBox("Ahorrar Espacio");
    protected ChoiceGroup decimalComma = new ChoiceGroup(false);
    protected KeyboardComboBox fontSizeCombo = new KeyboardComboBox();
    protected MultiLineTextPanel footer1Area = new MultiLineTextPanel();
    protected MultiLineTextPanel footer2Area = new MultiLineTextPanel();
    protected MultiLineTextPanel observationsArea = new MultiLineTextPanel();
    
    /**
     * Gives the report name used as the form title and the window whose content pane receives the
     * main panel.
     */
    final ReportFormatsWindow parent;
    
    protected abstract JComponent buildMainPanel();
    
    public CompanyFormBase(ReportFormatsWindow parent, final String editorName) {
        super(parent, editorName, parent.reportName);
        this.parent = parent;
        // The code is typed by the user instead of being generated.
        setKeyGenerated(false);
        decimalComma.finishInit();
        decimalComma.addItem("Coma", Boolean.valueOf(true));
        decimalComma.addItem("Punto", Boolean.valueOf(false));
        
        // Values must stay within "0".."7", the range ReportFormatsWindow.sizeFromCode accepts. Any other
        // value throws AssertionError when converted.
        fontSizeCombo.addValueItem("Normal", "0");
        fontSizeCombo.addValueItem("Normal Comprimido", "1");
        fontSizeCombo.addValueItem("Normal Comprimido 1", "2");
        fontSizeCombo.addValueItem("Normal Comprimido 2", "3");
        fontSizeCombo.addValueItem("Pequeño", "4");
        fontSizeCombo.addValueItem("Pequeño Comprimido", "5");
        fontSizeCombo.addValueItem("Pequeño Comprimido 1", "6");
        fontSizeCombo.addValueItem("Pequeño Comprimido 2", "7");
    }
    
    protected void buildForm() {
        final Row record = getRecord();
        addFields(record);
        addEditors();
        setDefaults();
        parent.getContentPane().add(buildMainPanel());
    }
    
    /**
     * Columns are only registered here; a field set to null is skipped, so its column is neither
     * read nor written.
     */
    protected void addFields(Row record) {
        record.addColumn("CODIGO", codeField);
        record.addColumn("NOMBRE", nameField);
        record.addColumn("LOGOTIPO", logoField);
        record.addColumn("MEMBRETE", letterheadField);
        record.addColumn("LENGUAJE", languageField);
        record.addColumn("COMADECIMAL", decimalComma);
        if (copyField != null)
            record.addColumn("COPIA", copyField);
        if (titleField != null) {
            record.addColumn("TITULO", titleField);
            record.addColumn("XTITULO", titleCheck);
        }
        if (footer1Area != null) {
            record.addColumn("PIE1", footer1Area);
            record.addColumn("PIE2", footer2Area);
        }
        if (fontSizeCombo != null)
            record.addColumn("FONTOBSERV", fontSizeCombo);
        if (observationsArea != null)
            record.addColumn("OBSERV", observationsArea);
        if (ruledCheck != null)
            record.addColumn("PAUTADO", ruledCheck);
        if (compactCheck != null)
            record.addColumn("AHORRAR", compactCheck);
    }
    
    /**
     * The logo and letterhead codes are checked against LOGOTIPOS and MEMBRETES, which also fills
     * their name fields; a name is required before saving.
     */
    protected void addEditors() {
        setKeyColumns("CODIGO");
        addTableLookup("CODIGO");
        addTableLookup("NOMBRE");
        addCheckedKeyPair(logoField, logoNameField, "LOGOTIPOS", "Logotipo");
        addCheckedKeyPair(letterheadField, letterheadNameField, "MEMBRETES", "Membrete");
        addRequiredCheck(nameField, "Nombre");
    }
    
    /**
     * Defaults apply only to new records: Spanish language, decimal comma, title shown, font code
     * "1" and ruled paper on.
     */
    protected void setDefaults() {
        if (copyField != null)
            addDefaultValue(copyField, "COPIA");
        addDefaultValue(languageField, "es");
        addDefaultValue(decimalComma, Boolean.valueOf(true));
        if (titleCheck != null)
            addDefaultValue(titleCheck, Boolean.valueOf(true));
        if (fontSizeCombo != null)
            addDefaultValue(fontSizeCombo, "1");
        if (ruledCheck != null)
            addDefaultValue(ruledCheck, Boolean.valueOf(true));
    }

    /**
     * Helper panels for subclasses to compose in buildMainPanel; each wraps its fields in a
     * labeled border.
     */
    protected GridFormPanel buildIdentityPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledField("Código:", codeField);
        panel.addLabeledField("  Nombre:", nameField);
        return panel;
    }
    
    protected GridFormPanel buildLocalePanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
    
        panel.addLabeledRow("Lenguaje:", languageField);
        panel.addLabeledRow("Decimales:", decimalComma);
        if (copyField != null)
            panel.addLabeledRow("Filigrana Copia:", copyField);
    
        return panel;
    }
    
    /**
     * The two footers share a vertical split, and resize weight 0.5 gives each half of any extra
     * space.
     */
    protected JComponent buildFooterPanel() {
        JPanel footer1 = new JPanel(new BorderLayout());
        footer1.setBorder(new LabeledBorder());
        footer1.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
        footer1.add(footer1Area, BorderLayout.CENTER);
        
        JPanel footer2 = new JPanel(new BorderLayout());
        footer2.setBorder(new LabeledBorder());
        footer2.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
        footer2.add(footer2Area, BorderLayout.CENTER);
        
        SplitPane split = new SplitPane(true, footer1, footer2);
        split.setResizeWeight(0.5);
        return split;
    }
    
    /**
     * Without the font size selector only the bare text area is returned; otherwise the selector
     * sits above the area.
     */
    protected JComponent buildObservationsPanel() {
        if (fontSizeCombo == null)
            return observationsArea;
        
        GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        form.addLabeledRow("Tamaño del texto:", fontSizeCombo);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.NORTH);
        panel.add(observationsArea, BorderLayout.CENTER);
        return panel;
    }
}
