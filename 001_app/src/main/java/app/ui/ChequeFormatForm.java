/*
 * Edits one record of cheque and promissory-note letter formats, keyed by CODIGO. It binds about
 * fifty widgets to named columns of the form's record, checks the logo and letterhead codes
 * against their own tables, and fills defaults for captions, coordinates, locale and page margins.
 * The constructor needs a fixed order: the two choice groups get their items, then the columns are
 * registered, then the key, lookups and defaults that name those columns are set up. Only then is
 * the tabbed layout built and added to the owner window's content pane. The form therefore
 * installs itself in that window as it is constructed.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class ChequeFormatForm extends DataForm
{
    private CodeTextField accountCode = new IntegerField(2);
    private CodeTextField accountName = new CodeTextField(40);
    /**
     * Only the code of each logo and letterhead pair is stored, as LOGOTIPO and MEMBRETE; the name
     * fields are shown beside the codes but are never registered as columns.
     */
    private CodeTextField logoCode = new IntegerField(2);
    private CodeTextField logoName = new CodeTextField(40);
    private CodeTextField letterheadCode = new IntegerField(2);
    private CodeTextField letterheadName = new CodeTextField(40);
    private CodeTextField titleText = new CodeTextField(30);
    private CodeTextField dateText = new CodeTextField(30);
    private CodeTextField totalText = new CodeTextField(30);
    private CodeTextField pageText = new CodeTextField(30);
    private CodeTextField documentText = new CodeTextField(30);
    private CodeTextField documentDate = new CodeTextField(30);
    private CodeTextField dueDate = new CodeTextField(30);
    private CodeTextField amountText = new CodeTextField(30);
    private BoundCheckBox printStubCheckbox =
	new BoundCheckBox("Imprimir Cheque / Pagaré");
    /**
     * The position fields below are in millimetres, according to their on-screen labels, and each
     * one defaults to zero.
     */
    private CodeTextField chequeHeight = new IntegerField(3);
    private CodeTextField chequeSpacing = new IntegerField(3);
    private CodeTextField subjectX = new IntegerField(3);
    private CodeTextField subjectY = new IntegerField(3);
    private CodeTextField subjectWidth = new IntegerField(3);
    private CodeTextField amountX = new IntegerField(3);
    private CodeTextField amountY = new IntegerField(3);
    private CodeTextField amountWidth = new IntegerField(3);
    private CodeTextField textX = new IntegerField(3);
    private CodeTextField textY = new IntegerField(3);
    private CodeTextField textWidth = new IntegerField(3);
    private CodeTextField issueDateX = new IntegerField(3);
    private CodeTextField issueDateY = new IntegerField(3);
    private CodeTextField issueDateWidth = new IntegerField(3);
    private CodeTextField issueDateMonth = new IntegerField(3);
    private CodeTextField issueDateYear = new IntegerField(3);
    private CodeTextField dueDateX = new IntegerField(3);
    private CodeTextField dueDateY = new IntegerField(3);
    private CodeTextField dueDateWidth = new IntegerField(3);
    private CodeTextField dueDateMonth = new IntegerField(3);
    private CodeTextField dueDateYear = new IntegerField(3);
    private CodeTextField locality = new CodeTextField(40);
    private CodeTextField language = new CodeTextField(2);
    private CodeTextField dateFormat = new CodeTextField(30);
    private CodeTextField effectDateFormat = new CodeTextField(30);
    private MultiLineTextPanel letterText = new MultiLineTextPanel();
    private MultiLineTextPanel footer1 = new MultiLineTextPanel();
    private MultiLineTextPanel footer2 = new MultiLineTextPanel();
    private ChoiceGroup typeSelector = new ChoiceGroup(false);
    private ChoiceGroup commaDecimal = new ChoiceGroup(false);
    private CodeTextField printer = new CodeTextField(30);
    private CodeTextField marginTop = new IntegerField(3, false);
    private CodeTextField marginLeft = new IntegerField(3, false);
    private CodeTextField marginBottom = new IntegerField(3, false);
    private CodeTextField marginRight = new IntegerField(3, false);
    private BoundCheckBox duplex = new BoundCheckBox("Dúplex");
    private BoundCheckBox colorLogo = new BoundCheckBox("Logotipo en Color");

    ChequeFormatForm(ChequeLetterFormatsWindow owner)
    {
	super(owner, "FORTALONCARTA", "Formatos de Cartas de Cheques " +
	      "y Pagarés");

	// Each choice group pairs a visible label with the value stored in the column: TIPO gets N or
	// R here.
	typeSelector.finishInit();
	typeSelector.addItem("Normal (A4)", "N");
	typeSelector.addItem("Reducido (A5)", "R");

	// COMADECIMAL holds a Boolean: true means a comma is the decimal separator, false means a
	// point.
	commaDecimal.finishInit();
	commaDecimal.addItem("Coma", true);
	commaDecimal.addItem("Punto", false);

	// Columns are registered before the lookups and defaults because those later calls refer to
	// the same column names and widgets.
	Row record = getRecord();
	registerFields(record);
	configureLookups();
	configureDefaults();

	// The layout is built last, after every widget is bound, and is placed straight into the
	// owner's content pane.
	Container content = owner.getContentPane();
	content.add(buildContent());
    }

    /**
     * Each widget is bound to the column it reads and writes, so a typo in a name here cuts the
     * widget off from storage. Labels and widget names do not always match their column names:
     * chequeSpacing is MARGEN, the gap between the cheque and the letter, while the page margins
     * are PAGMAR*.
     */
    private void registerFields(Row record)
    {
	record.addColumn("CODIGO", accountCode);
	record.addColumn("NOMBRE", accountName);
	record.addColumn("TIPO", typeSelector);
	record.addColumn("TITULO", titleText);
	record.addColumn("FECHA", dateText);
	record.addColumn("TOTAL", totalText);
	record.addColumn("PAGINA", pageText);
	record.addColumn("TEXTO", letterText);
	record.addColumn("DOCUMENTO", documentText);
	record.addColumn("FECHADOC", documentDate);
	record.addColumn("FECHAVEN", dueDate);
	record.addColumn("IMPORTE", amountText);
	record.addColumn("TALONARIO", printStubCheckbox);
	record.addColumn("ALTURA", chequeHeight);
	record.addColumn("MARGEN", chequeSpacing);
	record.addColumn("SUJETOX", subjectX);
	record.addColumn("SUJETOY", subjectY);
	record.addColumn("SUJETOW", subjectWidth);
	record.addColumn("IMPORTEX", amountX);
	record.addColumn("IMPORTEY", amountY);
	record.addColumn("IMPORTEW", amountWidth);
	record.addColumn("TEXTOX", textX);
	record.addColumn("TEXTOY", textY);
	record.addColumn("TEXTOW", textWidth);
	record.addColumn("FECHAEX", issueDateX);
	record.addColumn("FECHAEY", issueDateY);
	record.addColumn("FECHAEW", issueDateWidth);
	record.addColumn("FECHAEM", issueDateMonth);
	record.addColumn("FECHAEA", issueDateYear);
	record.addColumn("FECHAVX", dueDateX);
	record.addColumn("FECHAVY", dueDateY);
	record.addColumn("FECHAVW", dueDateWidth);
	record.addColumn("FECHAVM", dueDateMonth);
	record.addColumn("FECHAVA", dueDateYear);
	record.addColumn("LOCALIDAD", locality);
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
     * CODIGO is the only key column, and lookups are available on both the code and the name. Logo
     * and letterhead codes are validated against LOGOTIPOS and MEMBRETES, and each table's display
     * label is used in messages.
     */
    private void configureLookups()
    {
	setKeyColumns("CODIGO");
	addTableLookup("CODIGO");
	addTableLookup("NOMBRE");
	addCheckedKeyPair(logoCode, logoName, "LOGOTIPOS", "Logotipo");
	addCheckedKeyPair(letterheadCode, letterheadName, "MEMBRETES", "Membrete");
	addDefaultValue(accountName, "Nombre");
    }

    /**
     * The defaults give a new format usable Spanish captions, zero for every coordinate, Spanish
     * locale settings and the printer's current margins.
     */
    private void configureDefaults()
    {
	setDefaultValue(typeSelector, "N");
	setDefaultValue(titleText, "Orden de Pago");
	setDefaultValue(dateText, "Fecha");
	setDefaultValue(totalText, "Total");
	setDefaultValue(pageText, "Página");
	setDefaultValue(documentText, "Documento");
	setDefaultValue(documentDate, "Fecha de Documento");
	setDefaultValue(dueDate, "Fecha de Vencimiento");
	setDefaultValue(amountText, "Importe");
	// All 21 coordinate and size fields of the cheque tab start at zero.
	for (CodeTextField field : new CodeTextField[] {
	      chequeHeight, chequeSpacing, subjectX, subjectY, subjectWidth,
	      amountX, amountY, amountWidth, textX, textY, textWidth,
	      issueDateX, issueDateY, issueDateWidth, issueDateMonth,
	      issueDateYear, dueDateX, dueDateY, dueDateWidth, dueDateMonth,
	      dueDateYear })
	    setDefaultValue(field, 0);
	setDefaultValue(language, "es");
	// Both formats use SimpleDateFormat pattern syntax: the quoted 'de' is literal text, four or
	// more M letters produce the full month name, and dd-MM-yyyy gives two-digit day and month.
	setDefaultValue(dateFormat, "d 'de' MMMMMMMMMM 'de' yyyy");
	setDefaultValue(effectDateFormat, "dd-MM-yyyy");
	addDefaultValue(commaDecimal, true);
	// The printer layout's margins are converted to millimetres because the margin fields are
	// entered in millimetres.
	Insets margins = PrintLayout.getMargins();
	setDefaultValue(marginTop, PrintLayout.toMillimetres(margins.top));
	setDefaultValue(marginLeft, PrintLayout.toMillimetres(margins.left));
	setDefaultValue(marginBottom, PrintLayout.toMillimetres(margins.bottom));
	setDefaultValue(marginRight, PrintLayout.toMillimetres(margins.right));
	addDefaultValue(colorLogo, true);
	// The default letter body uses \n to break paragraphs and \t to indent each one.
	setDefaultValue(letterText, "Muy Sr/s nuestro/s:\n\tAdjunto a la " +
			"presente remitimos cheque/pagaré a su favor el cual " +
			"cancela las facturas abajo indicadas.\n\tConfiando " +
			"merezca su conformidad y pendientes de recibir el " +
			"correspondiente recibo acreditativo del pago, " +
			"reciban un cordial saludo.");
    }

    /**
     * The header with code and name stays above every tab, so the key remains visible while any
     * part of the format is edited.
     */
    private FormPanel buildHeaderPanel()
    {
	FormPanel panel = new FormPanel();
	panel.setBorder(new LabeledBorder());
	panel.addLabeledField("Código:", accountCode);
	panel.addLabeledField("  Nombre:", accountName);
	return panel;
    }

    /**
     * The letter captions and the cheque positions share one inner tab pane, which becomes the
     * Datos tab.
     */
    private JComponent buildTabs()
    {
	TabbedPanel tabs = new TabbedPanel();
	tabs.addTab(" Carta ", buildLetterTab());
	tabs.addTab("Cheque / Pagaré", buildChequeTab());
	return tabs;
    }

    private JComponent buildLetterTab()
    {
	FormPanel panel = new FormPanel();
	panel.setBorder(new LabeledBorder());
	panel.addRow("Tipo:", typeSelector);
	panel.addRow("Titulo:", titleText);
	panel.addLabeledPair("Logotipo:", logoCode, logoName);
	panel.addLabeledPair("Membrete:", letterheadCode, letterheadName);
	panel.addVerticalSpace(4);
	panel.addRow("Fecha:", dateText);
	panel.addRow("Total:", totalText);
	panel.addRow("Página:", pageText);
	panel.addVerticalSpace(4);
	panel.addRow("Documento:", documentText);
	panel.addRow("Fecha Documento:", documentDate);
	panel.addRow("Fecha Vencimiento:", dueDate);
	panel.addRow("Importe:", amountText);
	return panel;
    }

    /**
     * Each position row holds X and Y from the labelled pair, then further fields appended to the
     * same row, then a unit hint. Rows whose hint is only '' repeat the unit text of the row
     * above.
     */
    private JComponent buildChequeTab()
    {
	FormPanel panel = new FormPanel();
	panel.setBorder(new LabeledBorder());
	panel.addRow("", printStubCheckbox);
	panel.addVerticalSpace(4);
	panel.addLabeledText("Altura:", chequeHeight, "mm  (del cheque / pagaré)");
	panel.addLabeledText("Separación:", chequeSpacing, "mm  (con la carta)");
	panel.addVerticalSpace(4);
	panel.addLabeledPair("Sujeto:", subjectX, subjectY);
	panel.addComponent(subjectWidth);
	panel.addText(" X, Y, anchura (mil\u00EDmetros)");
	panel.addLabeledPair("Importe:", amountX, amountY);
	panel.addComponent(amountWidth);
	panel.addText("  ''");
	panel.addLabeledPair("Texto Importe:", textX, textY);
	panel.addComponent(textWidth);
	panel.addText("  ''");
	panel.addVerticalSpace(4);
	panel.addRow("Localidad:", locality);
	panel.addLabeledPair("Fecha Emisión:", issueDateX, issueDateY);
	panel.addComponent(issueDateWidth);
	panel.addComponent(issueDateMonth);
	panel.addComponent(issueDateYear);
	panel.addText(" X, Y, anchura, mes, año (mm)");
	panel.addLabeledPair("Fecha Vencimiento:", dueDateX, dueDateY);
	panel.addComponent(dueDateWidth);
	panel.addComponent(dueDateMonth);
	panel.addComponent(dueDateYear);
	panel.addText("  ''");
	return panel;
    }

    /**
     * Printer, margins, localisation and the colour-logo option are stacked into one tab.
     */
    private JPanel buildSettingsTab()
    {
	FormPanel printPanel = new FormPanel();
	printPanel.setBorder(new LabeledBorder());
	printPanel.addRow("Impresora por Defecto:", printer);
	printPanel.addComponent(duplex);
	FormPanel marginPanel = new FormPanel();
	marginPanel.setBorder(new LabeledBorder("Márgenes (mil\u00EDmetros)"));
	marginPanel.addLabeledField("Superior:", marginTop);
	marginPanel.addLabeledField(" Inferior:", marginBottom);
	marginPanel.addLabeledField(" Izquierdo:", marginLeft);
	marginPanel.addLabeledField(" Derecho:", marginRight);
	FormPanel localePanel = new FormPanel();
	localePanel.setBorder(new LabeledBorder("Localización"));
	localePanel.addRow("Lenguaje:", language);
	localePanel.addRow("Formato Fecha:", dateFormat);
	localePanel.addRow("Formato Fecha Efectos:", effectDateFormat);
	localePanel.addRow("Coma Decimal:", commaDecimal);
	FormPanel logoPanel = new FormPanel();
	logoPanel.setBorder(new LabeledBorder());
	logoPanel.addComponentRow(colorLogo);
	StackPanel result = new StackPanel(true);
	result.add(printPanel);
	result.add(marginPanel);
	result.add(localePanel);
	result.add(logoPanel, 1);
	return result;
    }

    /**
     * The two footer editors sit in one split pane. A resize weight of 0.5 shares any extra space
     * equally between them.
     */
    private JComponent buildFootersTab()
    {
	JPanel footer1Panel = new JPanel(new BorderLayout());
	footer1Panel.setBorder(new LabeledBorder());
	footer1Panel.add(new JLabel("Pie 1:"), BorderLayout.NORTH);
	footer1Panel.add(footer1, BorderLayout.CENTER);

	JPanel footer2Panel = new JPanel(new BorderLayout());
	footer2Panel.setBorder(new LabeledBorder());
	footer2Panel.add(new JLabel("Pie 2:"), BorderLayout.NORTH);
	footer2Panel.add(footer2, BorderLayout.CENTER);

	SplitPane panel = new SplitPane(true, footer1Panel, footer2Panel);
	panel.setResizeWeight(0.5);
	return panel;
    }

    /**
     * The letter body editor is used directly as the Texto tab, with no wrapper panel, while the
     * header sits north of all four tabs.
     */
    private JComponent buildContent()
    {
	TabbedPanel detailTabs = new TabbedPanel();
	detailTabs.addTab("Datos", buildTabs());
	detailTabs.addTab("Márgenes y Localización", buildSettingsTab());
	detailTabs.addTab("Pies", buildFootersTab());
	detailTabs.addTab("Texto", letterText);

	JPanel content = new JPanel(new BorderLayout());
	content.add(buildHeaderPanel(), BorderLayout.NORTH);
	content.add(detailTabs, BorderLayout.CENTER);
	return content;
    }
}
