/*
 * Edits one VAT output invoice format stored in FORIVAREP, building on the shared company format
 * form. addFields and setDefaults call the base version first and then add the invoice captions,
 * print toggles, date patterns, printer, margins and colour options. buildLocalePanel and
 * buildMainPanel shape the layout. The constructor clears two inherited check boxes and then calls
 * buildForm. The main panel sets header, body, footer and observation tabs beneath the base
 * identity panel.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

class VatOutputFormatForm extends CompanyFormBase {
    // Field labels
    private CodeTextField invoiceNumber = new CodeTextField(30);
    private CodeTextField invoiceDate = new CodeTextField(30);
    private CodeTextField taxId = new CodeTextField(30);
    private CodeTextField pageNumber = new CodeTextField(30);
    private CodeTextField rectifiedInvoices = new CodeTextField(30);
    private CodeTextField rectifyReason = new CodeTextField(30);
    private CodeTextField concept = new CodeTextField(30);
    private CodeTextField amount = new CodeTextField(30);
    private CodeTextField dueDate = new CodeTextField(30);
    private CodeTextField grossTotal = new CodeTextField(30);
    private CodeTextField earlyPaymentDiscount = new CodeTextField(30);
    private CodeTextField financialCharges = new CodeTextField(30);
    private CodeTextField paymentMethod = new CodeTextField(30);
    private CodeTextField fixedPaymentDays = new CodeTextField(30);
    private CodeTextField bankDomiciliation = new CodeTextField(30);
    private CodeTextField taxBase = new CodeTextField(30);
    private CodeTextField vatPercent = new CodeTextField(30);
    private CodeTextField vatAmount = new CodeTextField(30);
    private CodeTextField surchargePercent = new CodeTextField(30);
    private CodeTextField surchargeAmount = new CodeTextField(30);
    private CodeTextField invoiceTotal = new CodeTextField(30);
    private CodeTextField withholdingBase = new CodeTextField(30);
    private CodeTextField withholdingPercent = new CodeTextField(30);
    private CodeTextField withholdingAmount = new CodeTextField(30);
    private CodeTextField totalPayable = new CodeTextField(30);
    /**
     * Each Sí box is bound to the X-prefixed twin of a caption column, for example XDNICIF beside
     * DNICIF. It sits next to that caption in the layout and defaults to checked.
     */
    private BoundCheckBox printTaxId = new BoundCheckBox("Sí");
    private BoundCheckBox printDueDate = new BoundCheckBox("Sí");
    private BoundCheckBox printPaymentMethod = new BoundCheckBox("Sí");
    private BoundCheckBox printPaymentDays = new BoundCheckBox("Sí");
    private BoundCheckBox printBank = new BoundCheckBox("Sí");
    /**
     * Two date patterns: one for the invoice date and one for due dates.
     */
    private CodeTextField invoiceDateFormat = new CodeTextField(30);
    private CodeTextField dueDateFormat = new CodeTextField(30);
    private CodeTextField printer = new CodeTextField(30);
    /**
     * Margins are in millimetres, and their defaults come from the current print layout.
     */
    private CodeTextField marginTop = new IntegerField(3, false);
    private CodeTextField marginLeft = new IntegerField(3, false);
    private CodeTextField marginBottom = new IntegerField(3, false);
    private CodeTextField marginRight = new IntegerField(3, false);
    private BoundCheckBox duplex = new BoundCheckBox("Dúplex");
    /**
     * Separate colour switches for originals and copies, both on by default.
     */
    private BoundCheckBox colorOriginals = new BoundCheckBox("Originales en Color");
    private BoundCheckBox colorCopies = new BoundCheckBox("Copias en Color");

    /**
     * The base class is passed the same window.
     */
    final VatOutputFormatsWindow formatsWindow;

    VatOutputFormatForm(VatOutputFormatsWindow window) {
        super(window, "FORIVAREP");
        formatsWindow = window;

        // The inherited ruledCheck and compactCheck are cleared before buildForm runs, and none of
        // the overrides in this class refer to them.
        ruledCheck = null;
        compactCheck = null;

        buildForm();
    }

    /**
     * Adds VAT output-specific column bindings beyond the base fields.
     */
    @Override
    protected void addFields(Row record) {
        // Base columns are bound first, and then one invoice column is added per field below.
        super.addFields(record);
        record.addColumn("FACTURA", invoiceNumber);
        record.addColumn("FECHA", invoiceDate);
        record.addColumn("DNICIF", taxId);
        record.addColumn("PAGINA", pageNumber);
        record.addColumn("RECTIFD", rectifiedInvoices);
        record.addColumn("RECTIFM", rectifyReason);
        record.addColumn("CONCEPTO", concept);
        record.addColumn("IMPORTE", amount);
        record.addColumn("VENCIMIENTO", dueDate);
        record.addColumn("BRUTO", grossTotal);
        record.addColumn("DTOPPAG", earlyPaymentDiscount);
        record.addColumn("GASTOSF", financialCharges);
        record.addColumn("FORMAPAGO", paymentMethod);
        record.addColumn("DFPAGO", fixedPaymentDays);
        record.addColumn("BANCO", bankDomiciliation);
        record.addColumn("BASE", taxBase);
        record.addColumn("IVAPOR", vatPercent);
        record.addColumn("IVAIMP", vatAmount);
        record.addColumn("RECPOR", surchargePercent);
        record.addColumn("RECIMP", surchargeAmount);
        record.addColumn("TOTALF", invoiceTotal);
        record.addColumn("RETBASE", withholdingBase);
        record.addColumn("RETPOR", withholdingPercent);
        record.addColumn("RETIMP", withholdingAmount);
        record.addColumn("TOTPAG", totalPayable);
        record.addColumn("XDNICIF", printTaxId);
        record.addColumn("XVENCIMIENTO", printDueDate);
        record.addColumn("XFORMAPAGO", printPaymentMethod);
        record.addColumn("XDFPAGO", printPaymentDays);
        record.addColumn("XBANCO", printBank);
        record.addColumn("FFECHA", invoiceDateFormat);
        record.addColumn("FFECHAVTO", dueDateFormat);
        record.addColumn("IMPRESORA", printer);
        record.addColumn("DUPLEX", duplex);
        record.addColumn("PAGMARSUP", marginTop);
        record.addColumn("PAGMARIZQ", marginLeft);
        record.addColumn("PAGMARINF", marginBottom);
        record.addColumn("PAGMARDER", marginRight);
        record.addColumn("COLORORG", colorOriginals);
        record.addColumn("COLORCOP", colorCopies);
    }

    /**
     * Sets default labels and values for all VAT output format fields.
     */
    @Override
    protected void setDefaults() {
        super.setDefaults();
        // The inherited title field defaults to FACTURA; this is set after the base defaults.
        addDefaultValue(titleField, "FACTURA");
        addDefaultValue(invoiceNumber, "Nº Factura");
        addDefaultValue(invoiceDate, "Fecha Factura");
        addDefaultValue(taxId, "D.N.I. o C.I.F.");
        addDefaultValue(pageNumber, "Página");
        addDefaultValue(rectifiedInvoices, "Facturas Rectificadas");
        addDefaultValue(rectifyReason, "Motivo de la Rectificación");
        addDefaultValue(concept, "Concepto");
        addDefaultValue(amount, "Importe");
        addDefaultValue(vatPercent, "% IVA");
        addDefaultValue(dueDate, "Vencimiento");
        addDefaultValue(grossTotal, "Total Bruto");
        addDefaultValue(earlyPaymentDiscount, "Descuento por Pronto Pago");
        addDefaultValue(financialCharges, "Gastos Financieros");
        addDefaultValue(paymentMethod, "Forma de Pago");
        addDefaultValue(fixedPaymentDays, "Días Fijos de Pago");
        addDefaultValue(bankDomiciliation, "Domiciliación Bancaria");
        addDefaultValue(taxBase, "Base Imponible");
        addDefaultValue(vatAmount, "Importe IVA");
        addDefaultValue(surchargePercent, "% Rec");
        addDefaultValue(surchargeAmount, "Importe Rec");
        addDefaultValue(invoiceTotal, "Total Factura");
        addDefaultValue(withholdingBase, "Base Retención");
        addDefaultValue(withholdingPercent, "% Ret");
        addDefaultValue(withholdingAmount, "Importe Ret");
        addDefaultValue(totalPayable, "Total a Pagar");
        addDefaultValue(printTaxId, Boolean.valueOf(true));
        addDefaultValue(printDueDate, Boolean.valueOf(true));
        addDefaultValue(printPaymentMethod, Boolean.valueOf(true));
        addDefaultValue(printPaymentDays, Boolean.valueOf(true));
        addDefaultValue(printBank, Boolean.valueOf(true));
        // The invoice date uses the long spelled-out pattern, and due dates use the numeric
        // dd-MM-yyyy.
        addDefaultValue(invoiceDateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
        addDefaultValue(dueDateFormat, "dd-MM-yyyy");

        // Each inset of the current print layout is converted to millimetres to seed the margin
        // fields.
        Insets insets = PrintLayout.getMargins();
        addDefaultValue(marginTop, Integer.valueOf(PrintLayout.toMillimetres(insets.top)));
        addDefaultValue(marginLeft, Integer.valueOf(PrintLayout.toMillimetres(insets.left)));
        addDefaultValue(marginBottom, Integer.valueOf(PrintLayout.toMillimetres(insets.bottom)));
        addDefaultValue(marginRight, Integer.valueOf(PrintLayout.toMillimetres(insets.right)));

        addDefaultValue(colorOriginals, Boolean.valueOf(true));
        addDefaultValue(colorCopies, Boolean.valueOf(true));
    }

    /**
     * Shows the printer name with the duplex box below it.
     */
    private GridFormPanel createPrinterPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledRow("Impresora por Defecto:", printer);
        panel.addComponent(duplex);
        return panel;
    }

    /**
     * On screen the order is top, bottom, left, right.
     */
    private GridFormPanel createMarginsPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder("Márgenes (milímetros)"));
        panel.addLabeledField("Superior:", marginTop);
        panel.addLabeledField(" Inferior:", marginBottom);
        panel.addLabeledField(" Izquierdo:", marginLeft);
        panel.addLabeledField(" Derecho:", marginRight);
        return panel;
    }

    /**
     * Extends the base localisation panel with the two date pattern rows; createSettingsTab places
     * it through this override.
     */
    @Override
    protected GridFormPanel buildLocalePanel() {
        GridFormPanel panel = super.buildLocalePanel();
        panel.addLabeledRow("Formato Fecha Factura:", invoiceDateFormat);
        panel.addLabeledRow("Formato Fecha Vencimiento:", dueDateFormat);
        return panel;
    }

    private JPanel createColorPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addComponentRow(colorOriginals);
        panel.addComponentRow(colorCopies);
        return panel;
    }

    /**
     * Stacks the printer, margins, localisation and colour panels into the settings tab of the
     * header.
     */
    private JPanel createSettingsTab() {
        StackPanel stack = new StackPanel(true);
        stack.add(createPrinterPanel());
        stack.add(createMarginsPanel());
        stack.add(buildLocalePanel());
        stack.add(createColorPanel(), 1);
        return stack;
    }

    @Override
    protected JComponent buildMainPanel() {
        GridFormPanel identityPanel = new GridFormPanel();
        identityPanel.setBorder(new LabeledBorder());
        // The title, logo and letterhead fields and their partners are inherited from the base
        // form.
        identityPanel.addLabeledPair("Título:", titleField, titleCheck);
        identityPanel.addLabeledPair("Logotipo:", logoField, logoNameField);
        identityPanel.addLabeledPair("Membrete:", letterheadField, letterheadNameField);
        identityPanel.addVerticalSpace(4);
        identityPanel.addLabeledRow("Factura:", invoiceNumber);
        identityPanel.addLabeledRow("Fecha:", invoiceDate);
        // Each labeled pair with a Sí box puts the print toggle right after its caption.
        identityPanel.addLabeledPair("DNI o CIF:", taxId, printTaxId);
        identityPanel.addLabeledRow("Página:", pageNumber);

        GridFormPanel rectifyPanel = new GridFormPanel();
        rectifyPanel.setBorder(new LabeledBorder());
        rectifyPanel.addLabeledRow("Facturas Rectificadas:", rectifiedInvoices);
        rectifyPanel.addLabeledRow("Motivo de la Rectificación:", rectifyReason);

        // The identity captions sit on top, and the rectification captions fill the rest of the
        // Datos tab.
        JPanel headerTab = new JPanel(new BorderLayout());
        headerTab.add(identityPanel, BorderLayout.NORTH);
        headerTab.add(rectifyPanel, BorderLayout.CENTER);

        TabbedPanel dataTabs = new TabbedPanel();
        dataTabs.addTab("Datos", headerTab);
        dataTabs.addTab("Márgenes y Localización", createSettingsTab());

        GridFormPanel bodyPanel = new GridFormPanel();
        bodyPanel.setBorder(new LabeledBorder());
        bodyPanel.addLabeledRow("Concepto:", concept);
        bodyPanel.addLabeledRow("Importe:", amount);
        bodyPanel.addLabeledPair("Vencimiento:", dueDate, printDueDate);
        bodyPanel.addVerticalSpace(6);
        bodyPanel.addLabeledRow("Total Bruto:", grossTotal);
        bodyPanel.addLabeledRow("Gastos Financieros:", financialCharges);
        bodyPanel.addLabeledRow("Descuento Pronto Pago:", earlyPaymentDiscount);

        GridFormPanel withholdingPanel = new GridFormPanel();
        withholdingPanel.setBorder(new LabeledBorder());
        withholdingPanel.addLabeledRow("Base Retención:", withholdingBase);
        withholdingPanel.addLabeledRow("Porcentaje Retención:", withholdingPercent);
        withholdingPanel.addLabeledRow("Importe Retención:", withholdingAmount);
        withholdingPanel.addLabeledRow("Total a Pagar:", totalPayable);
        withholdingPanel.addVerticalSpace(6);
        withholdingPanel.addLabeledPair("Forma Pago:", paymentMethod, printPaymentMethod);
        withholdingPanel.addLabeledPair("Días Fijos de Pago:", fixedPaymentDays, printPaymentDays);
        withholdingPanel.addLabeledPair("Domiciliación Bancaria:", bankDomiciliation, printBank);

        GridFormPanel vatPanel = new GridFormPanel();
        vatPanel.setBorder(new LabeledBorder());
        vatPanel.addLabeledRow("Base Imponible:", taxBase);
        vatPanel.addLabeledRow("% IVA:", vatPercent);
        vatPanel.addLabeledRow("Importe de IVA:", vatAmount);
        vatPanel.addLabeledRow("% Recargo:", surchargePercent);
        vatPanel.addLabeledRow("Importe de Recargo:", surchargeAmount);
        vatPanel.addLabeledRow("Total Factura:", invoiceTotal);

        TabbedPanel vatTabs = new TabbedPanel();
        vatTabs.addTab("IVA y Recargo", vatPanel);
        vatTabs.addTab("Otros Datos", withholdingPanel);
        // The third footer tab reuses the base class's footer panel.
        vatTabs.addTab("Textos", buildFooterPanel());

        TabbedPanel mainTabs = new TabbedPanel();
        mainTabs.addTab("Cabecera", dataTabs);
        mainTabs.addTab("Cuerpo", bodyPanel);
        mainTabs.addTab("Pie ", vatTabs);
        mainTabs.addTab("Observaciones", buildObservationsPanel());

        JPanel root = new JPanel(new BorderLayout());
        // The base identity panel stays above all the tabs.
        root.add(buildIdentityPanel(), BorderLayout.NORTH);
        root.add(mainTabs, BorderLayout.CENTER);
        return root;
    }
}
