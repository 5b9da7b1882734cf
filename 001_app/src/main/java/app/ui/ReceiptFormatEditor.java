/*
 * Edits receipt print formats in the FORRECIBOS table by overriding hooks of CompanyFormBase.
 * addFields binds the receipt columns, addEditors links the signature image through LOGOTIPOS,
 * setDefaults fills in captions, paper size and margins, and buildMainPanel arranges four tabs
 * under the base identity panel. Each overriding hook calls super first, so base columns, editors
 * and defaults are registered before the receipt ones. The constructor creates every field, clears
 * the base fields receipt formats lack, configures both amount-text panels and calls buildForm
 * last. Some defaults come from owner.model: the company name for the signature and the city for
 * the locality name.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.Holder;

class ReceiptFormatEditor extends CompanyFormBase {
   private CodeTextField receiptNumber;
   private CodeTextField locality;
   private CodeTextField localityName;
   private CodeTextField amount;
   private CodeTextField issueDate;
   private CodeTextField dueDate;
   private CodeTextField dateFormat;
   /**
    * These hold the amount wording for positive amounts and for negative ones, stored in IMPTXT
    * and IMPTXTN.
    */
   private MultiLineTextPanel amountTextPositive;
   private MultiLineTextPanel amountTextNegative;
   private CodeTextField domicile;
   private CodeTextField account;
   /**
    * These "Sí" checkboxes are stored in XCUENTA, XCLAUSULAS and XCLIENTE, and each is shown
    * beside its caption field.
    */
   private BoundCheckBox accountPrinted;
   private CodeTextField clauses;
   private CodeTextField clausesText;
   private BoundCheckBox clausesPrinted;
   private CodeTextField client;
   private BoundCheckBox clientPrinted;
   private CodeTextField signature;
   private CodeTextField signatureLogo;
   private CodeTextField signatureImage;
   private CodeTextField printer;
   private CodeTextField pageWidth;
   private CodeTextField pageHeight;
   private CodeTextField marginTop;
   private CodeTextField marginLeft;
   private CodeTextField marginBottom;
   private CodeTextField marginRight;
   private CodeTextField rowsPerPage;
   private CodeTextField rowSpacing;
   private BoundCheckBox duplex;
   private BoundCheckBox colorOriginals;
   private BoundCheckBox colorCopies;
   /**
    * setDefaults reads the company name and city from owner.model.
    */
   final ReceiptFormatsWindow owner;

   ReceiptFormatEditor(ReceiptFormatsWindow receiptFormatsWindow) {
      super(receiptFormatsWindow, "FORRECIBOS");
      this.receiptNumber = new CodeTextField(30);
      this.locality = new CodeTextField(30);
      this.localityName = new CodeTextField(40);
      this.amount = new CodeTextField(30);
      this.issueDate = new CodeTextField(30);
      this.dueDate = new CodeTextField(30);
      this.dateFormat = new CodeTextField(30);
      this.amountTextPositive = new MultiLineTextPanel(2, 40);
      this.amountTextNegative = new MultiLineTextPanel(2, 40);
      this.domicile = new CodeTextField(40);
      this.account = new CodeTextField(30);
      this.accountPrinted = new BoundCheckBox("Sí");
      this.clauses = new CodeTextField(30);
      this.clausesText = new CodeTextField(40);
      this.clausesPrinted = new BoundCheckBox("Sí");
      this.client = new CodeTextField(30);
      this.clientPrinted = new BoundCheckBox("Sí");
      this.signature = new CodeTextField(40);
      // Declared as CodeTextField but built as a NumberField. It is paired with signatureImage through// Declared as CodeTextField but built as a IntegerField. It is paired with signatureImage through
      // the LOGOTIPOS lookup in addEditors.
      this.signatureLogo = new IntegerField(2);
      this.signatureImage = new CodeTextField(40);
      this.printer = new CodeTextField(30);
      this.pageWidth = new IntegerField(3, false);
      this.pageHeight = new IntegerField(3, false);
      this.marginTop = new IntegerField(3, false);
      this.marginLeft = new IntegerField(3, false);
      this.marginBottom = new IntegerField(3, false);
      this.marginRight = new IntegerField(3, false);
      this.rowsPerPage = new IntegerField(3, false);
      this.rowSpacing = new IntegerField(3, false);
      this.duplex = new BoundCheckBox("Dúplex");
      this.colorOriginals = new BoundCheckBox("Originales en Color");
      this.colorCopies = new BoundCheckBox("Copias en Color");
      this.owner = receiptFormatsWindow;
      // Base form fields that receipt formats do not use
      this.ruledCheck = null;
      this.compactCheck = null;
      this.titleField = null;
      this.titleCheck = null;
      this.observationsArea = null;
      this.footer2Area = null;
      this.footer1Area = null;
      this.fontSizeCombo = null;
      // Both amount panels get the same three calls, and they are made before buildForm lays them
      // out.
      this.amountTextPositive.setSettingText(false);
      this.amountTextPositive.onToggle(true);
      this.amountTextPositive.onState(true);
      this.amountTextNegative.setSettingText(false);
      this.amountTextNegative.onToggle(true);
      this.amountTextNegative.onState(true);
      // buildForm runs last, so every field above and the cleared base fields are already set when
      // it runs.
      this.buildForm();
   }

   @Override
   protected void addFields(Row record) {
      // Calling super first registers the base columns ahead of the receipt ones.
      super.addFields(record);
      record.addColumn("DOCUMENTO", this.receiptNumber);
      record.addColumn("LOCALIDAD", this.locality);
      // LOCALIDADV is required, and its default is the company's city.
      record.addColumn("LOCALIDADV", this.localityName);
      record.addColumn("IMPORTE", this.amount);
      record.addColumn("FECHADOC", this.issueDate);
      record.addColumn("FECHAVEN", this.dueDate);
      record.addColumn("IMPTXT", this.amountTextPositive);
      record.addColumn("IMPTXTN", this.amountTextNegative);
      record.addColumn("DOMIPAGO", this.domicile);
      record.addColumn("CUENTA", this.account);
      record.addColumn("CLAUSULAS", this.clauses);
      record.addColumn("CLAUSULASV", this.clausesText);
      record.addColumn("CLIENTE", this.client);
      record.addColumn("XCUENTA", this.accountPrinted);
      record.addColumn("XCLAUSULAS", this.clausesPrinted);
      record.addColumn("XCLIENTE", this.clientPrinted);
      record.addColumn("FIRMA", this.signature);
      // Only the logo number is bound. signatureImage has no column of its own.
      record.addColumn("LOGOFIRMA", this.signatureLogo);
      record.addColumn("FFECHA", this.dateFormat);
      record.addColumn("IMPRESORA", this.printer);
      record.addColumn("DUPLEX", this.duplex);
      record.addColumn("PAGANCHURA", this.pageWidth);
      record.addColumn("PAGALTURA", this.pageHeight);
      record.addColumn("PAGMARSUP", this.marginTop);
      record.addColumn("PAGMARIZQ", this.marginLeft);
      record.addColumn("PAGMARINF", this.marginBottom);
      record.addColumn("PAGMARDER", this.marginRight);
      record.addColumn("PAGFILAS", this.rowsPerPage);
      record.addColumn("PAGSEPAR", this.rowSpacing);
      record.addColumn("COLORORG", this.colorOriginals);
      record.addColumn("COLORCOP", this.colorCopies);
   }

   @Override
   protected void addEditors() {
      super.addEditors();
      // The "Imagen Firma" label matches the row that buildOtherPanel shows for this pair.
      this.addCheckedKeyPair(this.signatureLogo, this.signatureImage, "LOGOTIPOS", "Imagen Firma");
   }

   @Override
   protected void setDefaults() {
      super.setDefaults();
      // Caption fields default to fixed label texts.
      this.addDefaultValue(this.receiptNumber, "Recibo Nº");
      this.addDefaultValue(this.locality, "Localidad de Expedición");
      this.addDefaultValue(this.amount, "Importe");
      this.addDefaultValue(this.issueDate, "Fecha de Expedición");
      this.addDefaultValue(this.dueDate, "Fecha de Vencimiento");
      this.addDefaultValue(this.dateFormat, "d \'de\' MMMMMMMMMM \'de\' yyyy");
      this.addDefaultValue(this.amountTextPositive, "Por este recibo pagará Vd. al vencimiento expresado la cantidad de");
      this.addDefaultValue(this.amountTextNegative, "Por este abono recibirá Vd. al vencimiento expresado la cantidad de");
      this.addDefaultValue(this.domicile, "En el domicilio de pago siguiente");
      this.addDefaultValue(this.account, "C.C.C.");
      this.addDefaultValue(this.clauses, "Cláusulas");
      this.addDefaultValue(this.client, "Cliente");
      // All three print flags default to on.
      this.addDefaultValue(this.accountPrinted, Boolean.TRUE);
      this.addDefaultValue(this.clausesPrinted, Boolean.TRUE);
      this.addDefaultValue(this.clientPrinted, Boolean.TRUE);
      // For a company name N, the default is "N P.P.". The casts select the addDefaultValue
      // overload that takes a Holder and an Object.
      this.addDefaultValue((Holder) this.signature, (Object) (this.owner.model.getCompanyName() + " P.P."));
      // The locality name is required and starts with the company's city.
      this.addRequiredDefault(this.localityName, this.owner.model.getCity(), "Nombre Localidad");
      Dimension pageSize = PrintLayout.getPageSize();
      this.addDefaultValue(this.pageWidth, Integer.valueOf(PrintLayout.toMillimetres(pageSize.width)));
      this.addDefaultValue(this.pageHeight, Integer.valueOf(PrintLayout.toMillimetres(pageSize.height)));
      // Unlike ChequeFormatEditor, which defaults margins to 0, the margins here come from
      // PrintLayout.getMargins, each converted to millimetres.
      Insets margins = PrintLayout.getMargins();
      this.addDefaultValue(this.marginTop, Integer.valueOf(PrintLayout.toMillimetres(margins.top)));
      this.addDefaultValue(this.marginLeft, Integer.valueOf(PrintLayout.toMillimetres(margins.left)));
      this.addDefaultValue(this.marginBottom, Integer.valueOf(PrintLayout.toMillimetres(margins.bottom)));
      this.addDefaultValue(this.marginRight, Integer.valueOf(PrintLayout.toMillimetres(margins.right)));
      this.addDefaultValue(this.rowsPerPage, Integer.valueOf(3));
      // By default there are three receipts per page, 15 mm apart.
      this.addDefaultValue(this.rowSpacing, Integer.valueOf(15));
      // The color flags use setDefaultValue, as decimalComma does in ChequeFormatEditor.
      this.setDefaultValue(this.colorOriginals, Boolean.TRUE);
      this.setDefaultValue(this.colorCopies, Boolean.TRUE);
   }

   /**
    * The clauses, account and client rows each pair a caption with the checkbox that controls
    * whether it prints.
    */
   private JPanel buildDataPanel() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledRow("Documento:", this.receiptNumber);
      formPanel.addLabeledRow("Localidad:", this.locality);
      formPanel.addLabeledRow("Importe:", this.amount);
      formPanel.addLabeledRow("Fecha Documento:", this.issueDate);
      formPanel.addLabeledRow("Fecha Vencimiento:", this.dueDate);
      formPanel.addLabeledRow("Domicilio Pago:", this.domicile);
      formPanel.addLabeledPair("Cláusulas:", this.clauses, this.clausesPrinted);
      formPanel.addLabeledPair("Cuenta:", this.account, this.accountPrinted);
      formPanel.addLabeledPair("Código Cliente:", this.client, this.clientPrinted);
      formPanel.addLabeledRow("Firma:", this.signature);
      return formPanel;
   }

   /**
    * Stacks the positive and negative wording panels, each with its label above its text.
    */
   private JPanel buildAmountPanel() {
      JPanel positivePanel = new JPanel(new BorderLayout());
      positivePanel.add(new JLabel("Texto Importe Positivo:"), "North");
      positivePanel.add(this.amountTextPositive, "Center");
      JPanel negativePanel = new JPanel(new BorderLayout());
      negativePanel.add(new JLabel("Texto Importe Negativo:"), "North");
      negativePanel.add(this.amountTextNegative, "Center");
      StackPanel splitPanel = new StackPanel(true);
      splitPanel.setBorder(new LabeledBorder());
      splitPanel.add(positivePanel, 1);
      splitPanel.add(negativePanel, 1);
      return splitPanel;
   }

   @Override
   protected GridFormPanel buildLocalePanel() {
      GridFormPanel formPanel = super.buildLocalePanel();
      formPanel.setBorder(new LabeledBorder("Localización"));
      formPanel.addLabeledRow("Formato Fechas:", this.dateFormat);
      return formPanel;
   }

   private JPanel buildColorPanel() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addComponentRow(this.colorOriginals);
      formPanel.addComponentRow(this.colorCopies);
      return formPanel;
   }

   /**
    * The logo and letterhead fields belong to the base class. The signature image row pairs the
    * logo number with its image name.
    */
   private JPanel buildOtherPanel() {
      FormPanel imagesPanel = new FormPanel();
      imagesPanel.setBorder(new LabeledBorder());
      imagesPanel.addLabeledPair("Logotipo:", this.logoField, this.logoNameField);
      imagesPanel.addLabeledPair("Membrete:", this.letterheadField, this.letterheadNameField);
      imagesPanel.addLabeledPair("Imagen Firma:", this.signatureLogo, this.signatureImage);
      FormPanel textsPanel = new FormPanel();
      textsPanel.setBorder(new LabeledBorder());
      textsPanel.addLabeledRow("Nombre Localidad:", this.localityName);
      textsPanel.addLabeledRow("Texto Cláusulas:", this.clausesText);
      StackPanel splitPanel = new StackPanel(true);
      splitPanel.add(imagesPanel);
      splitPanel.add(textsPanel);
      splitPanel.add(this.buildLocalePanel(), 1);
      return splitPanel;
   }

   /**
    * Follows the paper tab of ChequeFormatEditor, and adds a duplex option and a panel for the
    * color flags.
    */
   private JPanel buildPaperPanel() {
      FormPanel printerPanel = new FormPanel();
      printerPanel.setBorder(new LabeledBorder());
      printerPanel.addLabeledRow("Impresora por Defecto:", this.printer);
      printerPanel.addComponent(this.duplex);
      FormPanel pagePanel = new FormPanel();
      pagePanel.setBorder(new LabeledBorder());
      JLabel paperLabel = new JLabel("Configuración Papel (milímetros)");
      paperLabel.setFont(UiHelper.boldFont);
      pagePanel.addComponentRow(paperLabel);
      pagePanel.addLabeledPair("Anchura y Altura:", this.pageWidth, this.pageHeight);
      pagePanel.addLabeledPair("Márgenes Superior e Inferior:", this.marginTop, this.marginBottom);
      pagePanel.addLabeledPair("Márgenes Izquierdo y Derecho:", this.marginLeft, this.marginRight);
      pagePanel.addVerticalSpace(4);
      JLabel receiptsLabel = new JLabel("Configuración Recibos");
      receiptsLabel.setFont(UiHelper.boldFont);
      pagePanel.addComponentRow(receiptsLabel);
      pagePanel.addLabeledRow("Número de Recibos por Página:", this.rowsPerPage);
      pagePanel.addLabeledText("Separación entre Recibos:", this.rowSpacing, "mm");
      StackPanel splitPanel = new StackPanel(true);
      splitPanel.add(printerPanel);
      splitPanel.add(pagePanel);
      splitPanel.add(this.buildColorPanel(), 1);
      return splitPanel;
   }

   @Override
   protected JComponent buildMainPanel() {
      TabbedPanel tabs = new TabbedPanel();
      tabs.addTab("Datos", this.buildDataPanel());
      tabs.addTab("Texto Importe", this.buildAmountPanel());
      tabs.addTab("Otros datos", this.buildOtherPanel());
      tabs.addTab("Papel", this.buildPaperPanel());
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(this.buildIdentityPanel(), "North");
      mainPanel.add(tabs, "Center");
      return mainPanel;
   }
}
