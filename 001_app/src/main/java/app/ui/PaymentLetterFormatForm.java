/*
 * Edits one payment-letter format row of FORCOBROSCARTA. A row holds the captions printed beside
 * each letter value and document line, the logo and letterhead, language and date formats, the
 * decimal mark, body and footer texts, and printer, margin and colour settings. The constructor
 * first binds every field to a column, then sets the key, lookups and checks, then the defaults,
 * and last adds the panel to the parent window. The later steps therefore work on fields that are
 * already columns. Code and name sit above four tabs: data, margins and localisation, footers, and
 * text.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PaymentLetterFormatForm extends DataForm {
    // Header fields (outside tabs)
    private CodeTextField code = new IntegerField(2);
    private CodeTextField name = new CodeTextField(40);

    // Logo and letterhead
    private CodeTextField logoCode = new IntegerField(2);
    /**
     * The two name fields are not bound to columns; addCheckedKeyPair pairs them with their code
     * fields.
     */
    private CodeTextField logoName = new CodeTextField(40);
    private CodeTextField letterheadCode = new IntegerField(2);
    private CodeTextField letterheadName = new CodeTextField(40);

    // Field labels
    private CodeTextField date = new CodeTextField(30);
    private CodeTextField locality = new CodeTextField(30);
    private CodeTextField total = new CodeTextField(30);
    private CodeTextField pageNumber = new CodeTextField(30);

    // Document line labels
    private CodeTextField document = new CodeTextField(30);
    private CodeTextField documentDate = new CodeTextField(30);
    private CodeTextField dueDate = new CodeTextField(30);
    private CodeTextField amount = new CodeTextField(30);
    private CodeTextField situation = new CodeTextField(30);

    // Language, formats and texts
    private CodeTextField language = new CodeTextField(2);
    private CodeTextField dateFormat = new CodeTextField(30);
    private CodeTextField effectDateFormat = new CodeTextField(30);
    private MultiLineTextPanel text = new MultiLineTextPanel();
    private MultiLineTextPanel footer1 = new MultiLineTextPanel();
    private MultiLineTextPanel footer2 = new MultiLineTextPanel();
    private ChoiceGroup commaDecimal = new ChoiceGroup(false);

    // Printing settings
    private CodeTextField printer = new CodeTextField(30);
    /**
     * Margins are entered in millimetres, as the margins border states; their defaults come from
     * the current print layout.
     */
    private CodeTextField marginTop = new IntegerField(3, false);
    private CodeTextField marginLeft = new IntegerField(3, false);
    private CodeTextField marginBottom = new IntegerField(3, false);
    private CodeTextField marginRight = new IntegerField(3, false);
    private BoundCheckBox duplex = new BoundCheckBox("Dúplex");
    private BoundCheckBox colorLogo = new BoundCheckBox("Logotipo en Color");

    final PaymentLetterFormatsWindow parent;

    PaymentLetterFormatForm(PaymentLetterFormatsWindow window) {
        super(window, "FORCOBROSCARTA", "Formatos de Cartas de Cobros");
        parent = window;

        // Both choices are added after finishInit; Coma stores true in COMADECIMAL and Punto
        // stores false.
        commaDecimal.finishInit();
        commaDecimal.addItem("Coma", Boolean.valueOf(true));
        commaDecimal.addItem("Punto", Boolean.valueOf(false));

        // Columns are bound before the checks and defaults that refer to the same fields, and the
        // panel is built last.
        bindColumns(getRecord());
        setupFieldLabels();
        setupDefaults();
        parent.getContentPane().add(createMainPanel());
    }

    /**
     * Every field except the two lookup names maps to one column of the same row.
     */
    private void bindColumns(Row record) {
        record.addColumn("CODIGO", code);
        record.addColumn("NOMBRE", name);
        record.addColumn("FECHA", date);
        record.addColumn("LOCALIDAD", locality);
        record.addColumn("TOTAL", total);
        record.addColumn("PAGINA", pageNumber);
        record.addColumn("TEXTO", text);
        record.addColumn("DOCUMENTO", document);
        record.addColumn("FECHADOC", documentDate);
        record.addColumn("FECHAVEN", dueDate);
        record.addColumn("IMPORTE", amount);
        record.addColumn("SITUACION", situation);
        record.addColumn("LOGOTIPO", logoCode);
        record.addColumn("MEMBRETE", letterheadCode);
        record.addColumn("LENGUAJE", language);
        record.addColumn("FFECHA", dateFormat);
        record.addColumn("FFECHAEF", effectDateFormat);
        record.addColumn("COMADECIMAL", commaDecimal);
        record.addColumn("PIE1", footer1);
        record.addColumn("PIE2", footer2);
        record.addColumn("IMPRESORA", printer);
        record.addColumn("DUPLEX", duplex);
        record.addColumn("PAGMARSUP", marginTop);
        record.addColumn("PAGMARIZQ", marginLeft);
        record.addColumn("PAGMARINF", marginBottom);
        record.addColumn("PAGMARDER", marginRight);
        record.addColumn("COLORORG", colorLogo);
    }

    /**
     * Despite its name, this sets the key, the lookups and the required checks; it runs after
     * bindColumns.
     */
    private void setupFieldLabels() {
        setKeyColumns("CODIGO");

        // Records can be looked up by code or by name.
        addTableLookup("CODIGO");
        addTableLookup("NOMBRE");

        // Ties the logo and letterhead codes to LOGOTIPOS and MEMBRETES, each paired with its name
        // field.
        addCheckedKeyPair(logoCode, logoName, "LOGOTIPOS",
                "Logotipo");
        addCheckedKeyPair(letterheadCode, letterheadName, "MEMBRETES",
                "Membrete");
        // Locality is required, yet unlike the other captions it gets no default, so a new format
        // needs it typed in.
        addRequiredCheck(name, "Nombre");
        addRequiredCheck(locality, "Localidad");
        addRequiredCheck(text, "Texto");
    }

    private void setupDefaults() {
        // Default captions are the Spanish words printed beside each value.
        addDefaultValue(date, "Fecha");
        addDefaultValue(total, "Total");
        addDefaultValue(pageNumber, "Página");
        addDefaultValue(document, "Documento");
        addDefaultValue(documentDate, "Fecha de Documento");
        addDefaultValue(dueDate, "Fecha de Vencimiento");
        addDefaultValue(amount, "Importe");
        addDefaultValue(situation, "Situación");

        // Language defaults to es, the long date pattern spells out the month, and effect dates
        // use the numeric dd-MM-yyyy.
        addDefaultValue(language, "es");
        addDefaultValue(dateFormat,
                "d 'de' MMMMMMMMMM 'de' yyyy");
        addDefaultValue(effectDateFormat, "dd-MM-yyyy");
        // True selects the Coma choice, so decimals default to a comma.
        addDefaultValue(commaDecimal, Boolean.valueOf(true));

        // Each inset of the current print layout is converted to millimetres, the unit the margin
        // fields use.
        Insets insets = PrintLayout.getMargins();
        addDefaultValue(marginTop, Integer.valueOf(PrintLayout.toMillimetres(insets.top)));
        addDefaultValue(marginLeft, Integer.valueOf(PrintLayout.toMillimetres(insets.left)));
        addDefaultValue(marginBottom, Integer.valueOf(PrintLayout.toMillimetres(insets.bottom)));
        addDefaultValue(marginRight, Integer.valueOf(PrintLayout.toMillimetres(insets.right)));

        addDefaultValue(colorLogo, Boolean.valueOf(true));
    }

    private GridFormPanel createHeaderPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledField("Código:", code);
        panel.addLabeledField("  Nombre:", name);
        return panel;
    }

    private GridFormPanel createDataPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledPair("Logotipo:", logoCode, logoName);
        panel.addLabeledPair("Membrete:", letterheadCode, letterheadName);
        panel.addVerticalSpace(4);
        panel.addLabeledRow("Fecha:", date);
        panel.addLabeledRow("Localidad:", locality);
        panel.addLabeledRow("Total:", total);
        panel.addLabeledRow("Página:", pageNumber);
        panel.addVerticalSpace(4);
        panel.addLabeledRow("Documento:", document);
        panel.addLabeledRow("Fecha Documento:", documentDate);
        panel.addLabeledRow("Fecha Vencimiento:", dueDate);
        panel.addLabeledRow("Importe:", amount);
        panel.addLabeledRow("Situación:", situation);
        return panel;
    }

    /**
     * Builds the whole second tab, not only the margins: printer and duplex, the four margins,
     * localisation and the colour logo switch, stacked top to bottom.
     */
    private JPanel createMarginsPanel() {
        GridFormPanel printerPanel = new GridFormPanel();
        printerPanel.setBorder(new LabeledBorder());
        printerPanel.addLabeledRow("Impresora por Defecto:", printer);
        printerPanel.addComponent(duplex);

        GridFormPanel marginsPanel = new GridFormPanel();
        marginsPanel.setBorder(new LabeledBorder("Márgenes (milímetros)"));
        // On screen the order is top, bottom, left, right, not the declaration order.
        marginsPanel.addLabeledField("Superior:", marginTop);
        marginsPanel.addLabeledField(" Inferior:", marginBottom);
        marginsPanel.addLabeledField(" Izquierdo:", marginLeft);
        marginsPanel.addLabeledField(" Derecho:", marginRight);

        GridFormPanel localePanel = new GridFormPanel();
        localePanel.setBorder(new LabeledBorder("Localización"));
        localePanel.addLabeledRow("Lenguaje:", language);
        localePanel.addLabeledRow("Formato Fecha:", dateFormat);
        localePanel.addLabeledRow("Formato Fecha Efectos:", effectDateFormat);
        localePanel.addLabeledRow("Coma Decimal:", commaDecimal);

        GridFormPanel colorPanel = new GridFormPanel();
        colorPanel.setBorder(new LabeledBorder());
        colorPanel.addComponentRow(colorLogo);

        StackPanel stack = new StackPanel(true);
        stack.add(printerPanel);
        stack.add(marginsPanel);
        stack.add(localePanel);
        stack.add(colorPanel, 1);
        return stack;
    }

    /**
     * Each footer gets its own caption and bordered panel, and the two share one split pane.
     */
    private JComponent createFootersPanel() {
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(new LabeledBorder());
        top.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
        top.add(footer1, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(new LabeledBorder());
        bottom.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
        bottom.add(footer2, BorderLayout.CENTER);

        SplitPane splitPane = new SplitPane(true, top, bottom);
        splitPane.setResizeWeight(0.5);
        return splitPane;
    }

    /**
     * The code and name header stays above whichever tab is open; the body text takes a whole tab
     * of its own.
     */
    private JComponent createMainPanel() {
        TabbedPanel tabs = new TabbedPanel();
        tabs.addTab("Datos", createDataPanel());
        tabs.addTab("Márgenes y Localización", createMarginsPanel());
        tabs.addTab("Pies", createFootersPanel());
        tabs.addTab("Texto", text);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        mainPanel.add(tabs, BorderLayout.CENTER);
        return mainPanel;
    }
}
