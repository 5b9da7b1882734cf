/*
 * Edits cheque and promissory-note print formats kept in the FORTALONARIO table. The constructor
 * first creates every input field and fills the decimal-comma choice. It then binds each field to
 * a column of the form's record and registers the key, the lookups, the required check and the
 * defaults. Only after that does it build the tabbed layout and add it to the owning window's
 * content pane. The binding, default and layout methods all share the same fields, so those fields
 * must exist before bindFields runs. Positions, widths and paper sizes are integer millimetre
 * values.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Each printed item has an X, Y and width field. The issue and due dates each add two more fields,
 * and the layout labels them month and year.
 */
class ChequeFormatEditor extends DataForm {
   private CodeTextField code;
   private CodeTextField name;
   private CodeTextField subjectX;
   private CodeTextField subjectY;
   private CodeTextField subjectW;
   private CodeTextField amountX;
   private CodeTextField amountY;
   private CodeTextField amountW;
   private CodeTextField textX;
   private CodeTextField textY;
   private CodeTextField textW;
   private CodeTextField dateIssueX;
   private CodeTextField dateIssueY;
   private CodeTextField dateIssueW;
   private CodeTextField dateIssueM;
   private CodeTextField dateIssueA;
   private CodeTextField dueDateX;
   private CodeTextField dueDateY;
   private CodeTextField dueDateW;
   private CodeTextField dueDateM;
   private CodeTextField dueDateA;
   private CodeTextField location;
   private CodeTextField language;
   private CodeTextField dateFormat;
   /**
    * Holds Boolean.TRUE for "Coma" and Boolean.FALSE for "Punto", and the chosen value is stored
    * in COMADECIMAL.
    */
   private ChoiceGroup decimalComma;
   private CodeTextField printer;
   private CodeTextField pageWidth;
   private CodeTextField pageHeight;
   private CodeTextField marginTop;
   private CodeTextField marginLeft;
   private CodeTextField marginBottom;
   private CodeTextField marginRight;
   private CodeTextField rowsPerPage;
   private CodeTextField rowSpacing;
   /**
    * This is the window that receives the built layout.
    */
   final ChequeFormatsWindow owner;

   ChequeFormatEditor(ChequeFormatsWindow chequeFormatsWindow) {
      // The table name passed here must match the one createDescriptor in ChequeFormatsWindow uses
      // for its lookup.
      super(chequeFormatsWindow, "FORTALONARIO", "Formatos de Cheques y Pagarés");
      // CODIGO is the only key column, so this field identifies the row.
      this.code = new IntegerField(2);
      this.name = new CodeTextField(40);
      this.subjectX = new IntegerField(3);
      this.subjectY = new IntegerField(3);
      this.subjectW = new IntegerField(3);
      this.amountX = new IntegerField(3);
      this.amountY = new IntegerField(3);
      this.amountW = new IntegerField(3);
      this.textX = new IntegerField(3);
      this.textY = new IntegerField(3);
      this.textW = new IntegerField(3);
      this.dateIssueX = new IntegerField(3);
      this.dateIssueY = new IntegerField(3);
      this.dateIssueW = new IntegerField(3);
      this.dateIssueM = new IntegerField(3);
      this.dateIssueA = new IntegerField(3);
      this.dueDateX = new IntegerField(3);
      this.dueDateY = new IntegerField(3);
      this.dueDateW = new IntegerField(3);
      this.dueDateM = new IntegerField(3);
      this.dueDateA = new IntegerField(3);
      this.location = new CodeTextField(40);
      this.language = new CodeTextField(2);
      this.dateFormat = new CodeTextField(30);
      this.decimalComma = new ChoiceGroup(false);
      this.printer = new CodeTextField(30);
      // The paper and layout fields are built with an extra false argument, which the
      // item-position fields above do not get.
      this.pageWidth = new IntegerField(3, false);
      this.pageHeight = new IntegerField(3, false);
      this.marginTop = new IntegerField(3, false);
      this.marginLeft = new IntegerField(3, false);
      this.marginBottom = new IntegerField(3, false);
      this.marginRight = new IntegerField(3, false);
      this.rowsPerPage = new IntegerField(3, false);
      this.rowSpacing = new IntegerField(3, false);
      this.owner = chequeFormatsWindow;
      // finishInit runs before the items are added, the same order PaymentMethodForm.fillTypes
      // uses.
      this.decimalComma.finishInit();
      this.decimalComma.addItem("Coma", Boolean.TRUE);
      this.decimalComma.addItem("Punto", Boolean.FALSE);
      // Binding comes before initDefaults because the key, lookup and default calls refer to
      // columns and fields that bindFields registers by name.
      this.bindFields(this.getRecord());
      this.initDefaults();
      // The layout goes into the window passed in, so the caller does not need to keep a reference
      // to this editor.
      chequeFormatsWindow.getContentPane().add(this.buildTabs());
   }

   /**
    * Pairs each column name with the field that holds its value. CODIGO and NOMBRE are also used
    * by name in initDefaults.
    */
   private void bindFields(Row record) {
      record.addColumn("CODIGO", this.code);
      record.addColumn("NOMBRE", this.name);
      record.addColumn("SUJETOX", this.subjectX);
      record.addColumn("SUJETOY", this.subjectY);
      record.addColumn("SUJETOW", this.subjectW);
      record.addColumn("IMPORTEX", this.amountX);
      record.addColumn("IMPORTEY", this.amountY);
      record.addColumn("IMPORTEW", this.amountW);
      record.addColumn("TEXTOX", this.textX);
      record.addColumn("TEXTOY", this.textY);
      record.addColumn("TEXTOW", this.textW);
      record.addColumn("FECHAEX", this.dateIssueX);
      record.addColumn("FECHAEY", this.dateIssueY);
      record.addColumn("FECHAEW", this.dateIssueW);
      record.addColumn("FECHAEM", this.dateIssueM);
      record.addColumn("FECHAEA", this.dateIssueA);
      record.addColumn("FECHAVX", this.dueDateX);
      record.addColumn("FECHAVY", this.dueDateY);
      record.addColumn("FECHAVW", this.dueDateW);
      record.addColumn("FECHAVM", this.dueDateM);
      record.addColumn("FECHAVA", this.dueDateA);
      record.addColumn("LOCALIDAD", this.location);
      record.addColumn("LENGUAJE", this.language);
      record.addColumn("FFECHA", this.dateFormat);
      record.addColumn("COMADECIMAL", this.decimalComma);
      record.addColumn("IMPRESORA", this.printer);
      record.addColumn("PAGANCHURA", this.pageWidth);
      record.addColumn("PAGALTURA", this.pageHeight);
      record.addColumn("PAGMARSUP", this.marginTop);
      record.addColumn("PAGMARIZQ", this.marginLeft);
      record.addColumn("PAGMARINF", this.marginBottom);
      record.addColumn("PAGMARDER", this.marginRight);
      record.addColumn("PAGFILAS", this.rowsPerPage);
      record.addColumn("PAGSEPAR", this.rowSpacing);
   }

   /**
    * Makes CODIGO the key, allows lookup by code or name, requires a name (reported as "Nombre"),
    * and sets every item position and size to 0 by default.
    */
   private void initDefaults() {
      this.setKeyColumns("CODIGO");
      this.addTableLookup("CODIGO");
      this.addTableLookup("NOMBRE");
      this.addRequiredCheck(this.name, "Nombre");
      this.addDefaultValue(this.subjectX, Integer.valueOf(0));
      this.addDefaultValue(this.subjectY, Integer.valueOf(0));
      this.addDefaultValue(this.subjectW, Integer.valueOf(0));
      this.addDefaultValue(this.amountX, Integer.valueOf(0));
      this.addDefaultValue(this.amountY, Integer.valueOf(0));
      this.addDefaultValue(this.amountW, Integer.valueOf(0));
      this.addDefaultValue(this.textX, Integer.valueOf(0));
      this.addDefaultValue(this.textY, Integer.valueOf(0));
      this.addDefaultValue(this.textW, Integer.valueOf(0));
      this.addDefaultValue(this.dateIssueX, Integer.valueOf(0));
      this.addDefaultValue(this.dateIssueY, Integer.valueOf(0));
      this.addDefaultValue(this.dateIssueW, Integer.valueOf(0));
      this.addDefaultValue(this.dateIssueM, Integer.valueOf(0));
      this.addDefaultValue(this.dateIssueA, Integer.valueOf(0));
      this.addDefaultValue(this.dueDateX, Integer.valueOf(0));
      this.addDefaultValue(this.dueDateY, Integer.valueOf(0));
      this.addDefaultValue(this.dueDateW, Integer.valueOf(0));
      this.addDefaultValue(this.dueDateM, Integer.valueOf(0));
      this.addDefaultValue(this.dueDateA, Integer.valueOf(0));
      this.addDefaultValue(this.language, "es");
      this.addDefaultValue(this.dateFormat, "d \'de\' MMMMMMMMMM \'de\' yyyy");
      // The default uses setDefaultValue rather than addDefaultValue, and TRUE selects the "Coma"
      // item.
      this.setDefaultValue(this.decimalComma, Boolean.TRUE);
      // The default paper size follows what PrintLayout reports when the form is built, converted
      // to millimetres for both width and height.
      Dimension pageSize = PrintLayout.getPageSize();
      this.addDefaultValue(this.pageWidth, Integer.valueOf(PrintLayout.toMillimetres(pageSize.width)));
      this.addDefaultValue(this.pageHeight, Integer.valueOf(PrintLayout.toMillimetres(pageSize.height)));
      this.addDefaultValue(this.marginTop, Integer.valueOf(0));
      this.addDefaultValue(this.marginLeft, Integer.valueOf(0));
      this.addDefaultValue(this.marginBottom, Integer.valueOf(0));
      this.addDefaultValue(this.marginRight, Integer.valueOf(0));
      // By default there are three cheques per page, with no margins and no spacing between them.
      this.addDefaultValue(this.rowsPerPage, Integer.valueOf(3));
      this.addDefaultValue(this.rowSpacing, Integer.valueOf(0));
   }

   /**
    * Code and name sit above the tabs, so the key stays visible whichever tab is open.
    */
   private FormPanel buildHeader() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledField("Código:", this.code);
      formPanel.addLabeledField("  Nombre:", this.name);
      return formPanel;
   }

   /**
    * Each item row holds a label with its X and Y pair, then the width. The quoted text under a
    * row repeats the unit note of the row above it.
    */
   private FormPanel buildDataTab() {
      FormPanel formPanel = new FormPanel();
      formPanel.setBorder(new LabeledBorder());
      formPanel.addLabeledPair("Sujeto:", this.subjectX, this.subjectY);
      formPanel.addComponent(this.subjectW);
      formPanel.addText(" X, Y, anchura (milímetros)");
      formPanel.addLabeledPair("Importe:", this.amountX, this.amountY);
      formPanel.addComponent(this.amountW);
      formPanel.addText("  \'\'");
      formPanel.addLabeledPair("Texto Importe:", this.textX, this.textY);
      formPanel.addComponent(this.textW);
      formPanel.addText("  \'\'");
      formPanel.addVerticalSpace(4);
      formPanel.addLabeledRow("Localidad:", this.location);
      // The location field comes just before the issue-date row it belongs with on the printed
      // cheque.
      formPanel.addLabeledPair("Fecha Emisión:", this.dateIssueX, this.dateIssueY);
      formPanel.addComponent(this.dateIssueW);
      formPanel.addComponent(this.dateIssueM);
      formPanel.addComponent(this.dateIssueA);
      formPanel.addText(" X, Y, anchura, mes, año (mm)");
      formPanel.addLabeledPair("Fecha Vencimiento:", this.dueDateX, this.dueDateY);
      formPanel.addComponent(this.dueDateW);
      formPanel.addComponent(this.dueDateM);
      formPanel.addComponent(this.dueDateA);
      formPanel.addText("  \'\'");
      formPanel.addVerticalSpace(4);
      formPanel.addLabeledRow("Lenguaje:", this.language);
      formPanel.addLabeledRow("Coma Decimal:", this.decimalComma);
      formPanel.addLabeledRow("Formato Fechas:", this.dateFormat);
      return formPanel;
   }

   /**
    * The printer row sits at the top, and the page panel fills the remaining space.
    */
   private JPanel buildPaperTab() {
      FormPanel printerPanel = new FormPanel();
      printerPanel.setBorder(new LabeledBorder());
      printerPanel.addLabeledRow("Impresora por Defecto:", this.printer);
      FormPanel pagePanel = new FormPanel();
      pagePanel.setBorder(new LabeledBorder());
      JLabel paperLabel = new JLabel("Configuración Papel (milímetros)");
      paperLabel.setFont(UiHelper.boldFont);
      pagePanel.addComponentRow(paperLabel);
      pagePanel.addLabeledPair("Anchura y Altura:", this.pageWidth, this.pageHeight);
      pagePanel.addLabeledPair("Márgenes Superior e Inferior:", this.marginTop, this.marginBottom);
      pagePanel.addLabeledPair("Márgenes Izquierdo y Derecho:", this.marginLeft, this.marginRight);
      pagePanel.addVerticalSpace(4);
      JLabel chequesLabel = new JLabel("Configuración Cheques / Pagarés");
      chequesLabel.setFont(UiHelper.boldFont);
      pagePanel.addComponentRow(chequesLabel);
      pagePanel.addLabeledRow("Número de Cheques / Pagarés por Página:", this.rowsPerPage);
      // The spacing field is followed by an "mm" unit label.
      pagePanel.addLabeledText("Separación entre Cheques / Pagarés:", this.rowSpacing, "mm");
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(printerPanel, "North");
      mainPanel.add(pagePanel, "Center");
      return mainPanel;
   }

   /**
    * Puts the header at the top and the two tabs in the centre, and returns the panel that the
    * constructor adds to the window.
    */
   private JComponent buildTabs() {
      TabbedPanel tabs = new TabbedPanel();
      tabs.addTab("Datos", this.buildDataTab());
      tabs.addTab("Papel", this.buildPaperTab());
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(this.buildHeader(), "North");
      mainPanel.add(tabs, "Center");
      return mainPanel;
   }
}
