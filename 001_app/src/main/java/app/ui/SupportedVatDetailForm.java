/*
 * Detail form for the input-VAT register (IVASOP). It extends the shared register form with a
 * cash-criterion flag, a link to a DUA import record, an exempt DUA base with three DUA tax rows,
 * and investment-asset fields. The constructor sets up the supplier/creditor type choice, assigns
 * the inherited fields it needs and then calls configure, which wires lookups, defaults and
 * per-field actions. buildFields and cellValue bind contact data from CONTACTOS and from
 * PROVEEDORES or ACREEDORES. fillSaveArgs lists the extra stored columns, and the build methods
 * place the extra fields into the inherited layout.
 */
package app.ui;

import apl.cont.call.CTES;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.XDate;

class SupportedVatDetailForm extends VatRegisterForm {

   private BoundCheckBox cashCriterion = new BoundCheckBox("R.E. Criterio Caja");
   /**
    * Receives TIPORET from the PROVEEDORES or ACREEDORES lookup built in cellValue.
    * DuaFieldsUpdater enables the retention fields only while it holds a non-null value.
    */
   SimpleHolder taxTypeList = new SimpleHolder();
   /**
    * Bound in configure to DUAFECHAREG of the linked DUA record. It wraps a SimpleHolder preset to
    * a fixed date.
    */
   private FallbackHolder dateLimit;
   private DateField startDate = new DateField();
   /**
    * Package-visible so that InvestmentIdValidator can read it. It must be filled when the
    * register type is B.
    */
   CodeTextField investmentId = new CodeTextField(17);
   /**
    * Exempt DUA base, followed by three rows of base, percent and amount stored as DUABIM, DUAPOR
    * and DUAIMP with suffixes 1 to 3.
    */
   private CodeTextField duaBaseEx = new DecimalField(9, 2);
   private CodeTextField duaBim1 = new DecimalField(9, 2);
   private CodeTextField duaPor1 = new DecimalField(4, 2, false);
   private CodeTextField duaImp1 = new DecimalField(9, 2);
   private CodeTextField duaBim2 = new DecimalField(9, 2);
   private CodeTextField duaPor2 = new DecimalField(4, 2, false);
   private CodeTextField duaImp2 = new DecimalField(9, 2);
   private CodeTextField duaBim3 = new DecimalField(9, 2);
   private CodeTextField duaPor3 = new DecimalField(4, 2, false);
   private CodeTextField duaImp3 = new DecimalField(9, 2);
   final SupportedVatForm owner;


   SupportedVatDetailForm(SupportedVatForm owner) {
      super(owner, "IVASOP", "Registro de IVA Soportado", "Pagos");
      this.owner = owner;

      // The choice offers Proveedor (P) and Acreedor (A). It becomes contipHolder, which every
      // contact lookup in buildFields and cellValue uses as TIPO.
      ChoiceGroup typeCombo = new ChoiceGroup(false);
      contipHolder = typeCombo;
      typeCombo.finishInit();
      typeCombo.addItem("Proveedor", "P");
      typeCombo.addItem("Acreedor", "A");

      // These inherited fields must be created before configure(), which wires forwarderName,
      // dateLimit and the linked fields.
      duaRegisterDate = new DateField();
      forwarderName = new IntegerField(4);
      forwarderSeries = new CodeTextField(2);
      forwarderNumber = new IntegerField(6);
      dateLimit = new FallbackHolder(new SimpleHolder(new XDate("31-12-2500")));
      // unusedText1 to unusedText3 are disabled and default to null in configure. setDuaEnabled
      // reads unusedText1 when it decides whether the DUA fields can be edited.
      unusedText1 = new IntegerField(4);
      unusedText2 = new CodeTextField(2);
      unusedText3 = new IntegerField(6);
      // setDuaEnabled unboxes this value whenever readOnly is true and unusedText1 is empty. It
      // must hold a Boolean by then.
      duaHolder = new SimpleHolder();
      configure();
   }


   @Override
   protected void clearCalcTotals() {
      super.clearCalcTotals();

      // The loop adds nine columns to originalRow after the base reset: i = 1 gives DUABIM1,
      // DUAPOR1 and DUAIMP1, and so on up to DUAIMP3. No component is bound to them.
      for(int i = 1; i <= 3; ++i) {
         originalRow.addColumn("DUABIM" + i);
         originalRow.addColumn("DUAPOR" + i);
         originalRow.addColumn("DUAIMP" + i);
      }
   }


   @Override
   protected void fillSaveArgs(Row saveArgs) {
      // These columns are added after the base class's columns. They cover the cash flag, the
      // linked DUA record's year, series and number (TRDU columns), the DUA register date, the
      // exempt base and three tax rows, and the investment start date and key.
      super.fillSaveArgs(saveArgs);
      saveArgs.addColumn("RECC", cashCriterion);
      saveArgs.addColumn("TRDUANYO", forwarderName);
      saveArgs.addColumn("TRDUSERIE", forwarderSeries);
      saveArgs.addColumn("TRDUNUMERO", forwarderNumber);
      saveArgs.addColumn("DUAFECHAREG", duaRegisterDate);
      saveArgs.addColumn("DUABASEEX", duaBaseEx);
      saveArgs.addColumn("DUABIM1", duaBim1);
      saveArgs.addColumn("DUAPOR1", duaPor1);
      saveArgs.addColumn("DUAIMP1", duaImp1);
      saveArgs.addColumn("DUABIM2", duaBim2);
      saveArgs.addColumn("DUAPOR2", duaPor2);
      saveArgs.addColumn("DUAIMP2", duaImp2);
      saveArgs.addColumn("DUABIM3", duaBim3);
      saveArgs.addColumn("DUAPOR3", duaPor3);
      saveArgs.addColumn("DUAIMP3", duaImp3);
      saveArgs.addColumn("BIENFECHA", startDate);
      saveArgs.addColumn("BIENCLAVE", investmentId);
   }


   @Override
   public void configure() {
      super.configure();
      // transitRef refers to another IVASOP record by year, series and number, which is the DUA
      // record entered in the forwarder fields. That record's DUAFECHAREG is routed into
      // dateLimit.
      Row transitRef = new Row();
      transitRef.addColumn("ANYO", forwarderName);
      transitRef.addColumn("SERIE", forwarderSeries);
      transitRef.addColumn("NUMERO", forwarderNumber);
      transitRef.addColumn("DUAFECHAREG", dateLimit);
      showError("ANYO,SERIE,NUMERO", transitRef, "IVASOP");
      addLinkedFieldByName("ANYO,SERIE,NUMERO", transitRef, "IvaSopDua", false);
      markPending(contipHolder);
      addRequiredCheck(conceptCode, "Sujeto Pasivo");
      setDefaultValue(retentionPercent, CTES.CERO);
      // The default is the registerDate field itself, not a constant, so a new document date takes
      // whatever register date the form holds.
      setDefaultValue(documentDate, registerDate);
      // Changing the contact code re-evaluates whether the retention fields are enabled. The save
      // does it again once the subject's retention type is read: a subject left with Tab runs no
      // check.
      DuaFieldsUpdater retentionFields = new DuaFieldsUpdater(this, this);
      addAfterAction(conceptCode, retentionFields);
      showResult(retentionFields);
      // The exempt base and the nine DUA columns default to zero, the same nine names that
      // clearCalcTotals adds to originalRow.
      setDefaultValue(duaBaseEx, CTES.CERO);

      for(int i = 1; i <= 3; ++i) {
         addDefaultValue("DUABIM" + i, CTES.CERO);
         addDefaultValue("DUAPOR" + i, CTES.CERO);
         addDefaultValue("DUAIMP" + i, CTES.CERO);
      }

      // The three unusedText fields can never be typed into and start empty. Because setDuaEnabled
      // tests unusedText1 for null, keeping it empty leaves the DUA fields eligible for editing.
      setComponentEnabled(unusedText1, false);
      setComponentEnabled(unusedText2, false);
      setComponentEnabled(unusedText3, false);
      addDefaultValue((Holder)unusedText1, (Object)null);
      addDefaultValue((Holder)unusedText2, (Object)null);
      addDefaultValue((Holder)unusedText3, (Object)null);
      // InvestmentIdValidator is attached to investmentId and may reject the record.
      // DuaDateUpdater is attached to duaRegisterDate and only fills that date when it is empty.
      showResultFor(investmentId, new InvestmentIdValidator(this, this));
      showResultFor(duaRegisterDate, new DuaDateUpdater(this, this));
   }


   @Override
   protected void buildFields() {
      // vatRef looks up the contact in CONTACTOS by TIPO (the type choice) and CODIGO
      // (conceptCode). It fills the subject's name from NOMBREF and the account holder from
      // CUENTA.
      addTableLookup("CONTIP");
      Row vatRef = new Row();
      vatRef.addColumn("TIPO", contipHolder);
      vatRef.addColumn("CODIGO", conceptCode);
      vatRef.addColumn("NOMBREF", subjectName);
      vatRef.addColumn("CUENTA", subjectHolder);
      showErrorWithOption("TIPO,CODIGO", vatRef, "CONTACTOS", "Sujeto Pasivo");
      addLinkedForeignKey("CODIGO", vatRef, "ContactosPorTipo", "CONCOD");
      // The same form fields are wired twice, once against PROVEEDORES and once against
      // ACREEDORES. Each call builds its own lookup row and its own wrappers.
      cellValue("PROVEEDORES");
      cellValue("ACREEDORES");
   }


   /**
    * Builds the lookup into tbl. PROVEEDORES passes no second holder for DFPAGO1, DFPAGO2 and
    * TIPORET, and falls back to counterpartHolder for CONTRAP. ACREEDORES passes each field again
    * instead.
    */
   void cellValue(String tbl) {
      // These three wrappers are also passed to the addKeyPair calls at the end. As a result, the
      // contact lookup and the currency, payment-form and account name lookups act on the same
      // holders.
      FallbackHolder paymentForm = new FallbackHolder(paymentMethod);
      FallbackHolder currency = new FallbackHolder(currencyCode);
      FallbackHolder counterpart = new FallbackHolder(this.counterpart);
      // The test uses equals, so only the exact name PROVEEDORES takes the supplier branches. Any
      // other table name, ACREEDORES included, takes the other branches.
      boolean isProveedores = tbl.equals("PROVEEDORES");
      Row saveArgs = new Row();
      saveArgs.addColumn("TIPO", contipHolder);
      saveArgs.addColumn("CODIGO", conceptCode);
      saveArgs.addColumn("MONEDA", currency);
      saveArgs.addColumn("RECC", new DefaultFallbackHolder(cashCriterion));
      saveArgs.addColumn("FORMAPAGO", new DefaultFallbackHolder(paymentForm));
      saveArgs.addColumn("DFPAGO1", new DefaultFallbackHolder(fixedDay1, isProveedores ? null : fixedDay1));
      saveArgs.addColumn("DFPAGO2", new DefaultFallbackHolder(fixedDay2, isProveedores ? null : fixedDay2));
      saveArgs.addColumn("TIPORET", new FallbackHolder(taxTypeList, isProveedores ? null : taxTypeList));
      saveArgs.addColumn("RETENCION", new DefaultFallbackHolder(retentionPercent));
      if (isProveedores) {
         saveArgs.addColumn("CONTRAP", new DefaultFallbackHolder(counterpart, counterpartHolder));
      } else {
         saveArgs.addColumn("CONTRAP", new DefaultFallbackHolder(counterpart));
      }

      // The IVA value is routed through TipoChangeListener into vatToggle and receiptToggle.
      saveArgs.addColumn("IVA", new TipoChangeListener(this));
      // The row is registered against tbl with TIPO,CODIGO as its key columns, after all of its
      // columns are in place.
      showError("TIPO,CODIGO", saveArgs, tbl);
      addKeyPair(currency, new FallbackHolder(currencyName), "MONEDAS");
      addKeyPair(paymentForm, new FallbackHolder(paymentMethodText), "FORMASPAGO");
      addKeyPair(counterpart, new FallbackHolder(this.counterpartName), "CUENTAS");
   }


   @Override
   protected void buildExtraTab() {
      // Requires owner.paymentsPanel to be non-null. SupportedVatForm creates it before it calls
      // detailPanel.buildLayout().
      owner.tabs.addTab(" Pagos ", owner.paymentsPanel.buildPanel());
   }


   /**
    * Transit fields are enabled exactly when readOnly is false. DUA fields also need readOnly
    * true, an empty unusedText1 and duaHolder TRUE, so the two groups are never enabled together.
    */
   @Override
   protected void setDuaEnabled(boolean readOnly) {
      setComponentEnabled(forwarderName, !readOnly);
      setComponentEnabled(forwarderSeries, !readOnly);
      setComponentEnabled(forwarderNumber, !readOnly);
      // When readOnly is false, the && stops at the first term, so duaHolder is never read and
      // editable is false. Example: readOnly true, unusedText1 empty and duaHolder TRUE give true.
      // A non-empty unusedText1 gives false.
      boolean editable = readOnly && unusedText1.get() == null && (Boolean)duaHolder.get();
      setComponentEnabled(duaNumber, editable);
      setComponentEnabled(duaDate, editable);
      setComponentEnabled(duaRegisterDate, editable);
      setComponentEnabled(duaBaseEx, editable);
      setComponentEnabled(duaBim1, editable);
      setComponentEnabled(duaPor1, editable);
      setComponentEnabled(duaImp1, editable);
      setComponentEnabled(duaBim2, editable);
      setComponentEnabled(duaPor2, editable);
      setComponentEnabled(duaImp2, editable);
      setComponentEnabled(duaBim3, editable);
      setComponentEnabled(duaPor3, editable);
      setComponentEnabled(duaImp3, editable);
   }


   @Override
   protected void addDocumentFields(FormPanel formPanel) {
      // The cash-criterion checkbox goes in an unlabeled row before the inherited document fields.
      formPanel.addLabeledRow("", cashCriterion);
      super.addDocumentFields(formPanel);
   }


   @Override
   protected FormPanel buildDatesPanel() {
      // Below the inherited dates come the DUA year, series and number on one row, then an 8-unit
      // gap, a spanned caption, and the investment start date and identification.
      FormPanel datesPanel = super.buildDatesPanel();
      datesPanel.addLabeledRow("DUA Importación:", forwarderName);
      datesPanel.addComponent(forwarderSeries);
      datesPanel.addComponent(forwarderNumber);
      datesPanel.addVerticalSpace(8);
      datesPanel.addTextSpanned("Bienes de Inversión", 2);
      datesPanel.nextRow();
      datesPanel.addLabeledRow("Fecha Inicio:", startDate);
      datesPanel.addLabeledRow("Identificación:", investmentId);
      return datesPanel;
   }


   @Override
   protected JComponent buildDuaPanel() {
      // The grid starts with a header row (type, base, percent, amount, blank), then the exempt
      // row with only a base field, then rows 1 to 3, each with base, percent, amount and a euro
      // sign.
      FormPanel duaForm = new FormPanel();
      duaForm.applyPanelBorder();
      duaForm.addDecoratedTextSpanned(" Tipo ", 2, 2);
      duaForm.addDecoratedTextSpanned("Base", 2, 2);
      duaForm.addDecoratedTextSpanned("%", 2, 2);
      duaForm.addDecoratedTextSpanned("Importe", 2, 2);
      duaForm.addDecoratedTextSpanned("", 2, 2);
      duaForm.nextRow();
      duaForm.addDecoratedTextSpanned(" Exento ", 2, 2);
      duaForm.decorateBorderSpanned(duaBaseEx, 2, 1);
      duaForm.addDecoratedTextSpanned("", 2, 2);
      duaForm.addDecoratedTextSpanned("", 2, 2);
      duaForm.addDecoratedTextSpanned(" € ", 2, 2);
      duaForm.nextRow();
      duaForm.addDecoratedTextSpanned("1", 2, 2);
      duaForm.decorateBorderSpanned(duaBim1, 1, 1);
      duaForm.decorateBorderSpanned(duaPor1, 1, 1);
      duaForm.decorateBorderSpanned(duaImp1, 2, 1);
      duaForm.addDecoratedTextSpanned(" € ", 2, 2);
      duaForm.nextRow();
      duaForm.addDecoratedTextSpanned("2", 2, 2);
      duaForm.decorateBorderSpanned(duaBim2, 1, 1);
      duaForm.decorateBorderSpanned(duaPor2, 1, 1);
      duaForm.decorateBorderSpanned(duaImp2, 2, 1);
      duaForm.addDecoratedTextSpanned(" € ", 2, 2);
      duaForm.nextRow();
      duaForm.addDecoratedTextSpanned("3", 2, 2);
      duaForm.decorateBorderSpanned(duaBim3, 1, 2);
      duaForm.decorateBorderSpanned(duaPor3, 1, 2);
      duaForm.decorateBorderSpanned(duaImp3, 2, 2);
      duaForm.addDecoratedTextSpanned(" € ", 2, 2);
      JPanel duaPanel = new JPanel(new BorderLayout());
      // The inherited DUA panel stays at the top, and the tax grid fills the space below it.
      duaPanel.add(super.buildDuaPanel(), "North");
      duaPanel.add(duaForm, "Center");
      return duaPanel;
   }

}
