/*
 * Selects pending payments with a filter form and lists them in a browse table, where the user
 * picks payments, splits one or opens it. Tab 0 holds the filter, bound by name to a bindings row.
 * Tab 1 holds the table and a realization form. onLoad on tab 0 calls showResults, which calls
 * applyFilter. applyFilter turns the bindings into a condition string and rebuilds the table only
 * when the bindings differ from lastFilter. Table listeners call back into loadSelectedPayment and
 * updateTotal. Every amount here is IMPORTE times CAMBIO, rounded to two decimals per row.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class PaymentsPanel extends DbActionDialog
{
   /**
    * Bindings as of the last applied filter. applyFilter and buildPaymentTable compare against it
    * to skip rebuilding the table.
    */
   private Row lastFilter;
   private TabbedPanel tabbedPane = new TabbedPanel();
   private GridFormPanel realizationForm = new GridFormPanel();
   ChoiceGroup subjectType = new ChoiceGroup (false);
   CodeTextField subjectCode, subjectName;
   private CodeTextField paymentForm, paymentFormName;
   private CodeTextField dueFrom, dueTo;
   CodeTextField managementCode, managementName;
   /**
    * Bound to FPAGT1 to FPAGT5. applyFilter maps these to payment form types 1 to 5.
    */
   private BoundCheckBox giroType, receiptType, replacementType, promissoryType, cashType;
   ChoiceGroup managementType;
   private DecimalField minAmount, maxAmount;
   BrowsePanel paymentTable;
   private DecimalField totalAmount;
   private CodeTextField selectedPaymentForm, selectedPaymentFormName;
   private CodeTextField accountTypeLabel;
   private CodeTextField selectedBank, selectedBankName;
   
   /**
    * The three dialogs are created on first use and reused afterwards.
    */
   private OptionDialog actionMenu;
   private PaymentFractionDialog splitDialog;
   private PaymentDialog runAction;
   final PaymentsDialog owner;

   /**
    * The order matters: syncBorder adds choices and listeners, applyLinks binds the fields, and
    * buildTabs builds the table for the first time while lastFilter is still null.
    */
   PaymentsPanel (PaymentsDialog c)
   {
      super (c);
      this.owner = c;
      subjectCode = new IntegerField (owner.session.getSummaryLevel());
      subjectName = new CodeTextField (40);
      paymentForm = new IntegerField (2);
      paymentFormName = new CodeTextField (30);
      dueFrom = new DateField();
      dueTo = new DateField();
      managementCode = new IntegerField (owner.session.getSummaryLevel());
      managementName = new CodeTextField (40);
      giroType = new BoundCheckBox ("Giro");
      receiptType = new BoundCheckBox ("Recibo");
      replacementType = new BoundCheckBox ("Reposición");
      promissoryType = new BoundCheckBox ("Pagaré");
      cashType = new BoundCheckBox ("Contado");
      managementType = new ChoiceGroup (false);
      minAmount = new DecimalField (9, 2);
      maxAmount = new DecimalField (9, 2);
      totalAmount = new DecimalField (9, 2);
      selectedPaymentForm = new IntegerField (2);
      selectedPaymentFormName = new CodeTextField (30);
      accountTypeLabel = new CodeTextField (5);
      selectedBank = new IntegerField (owner.session.getSummaryLevel());
      selectedBankName = new CodeTextField (38);
      setResizable (true);
      // The toolbar menu button (confirm) runs showMenu.
      setConfirmEnabled (true);
      syncBorder();
      applyLinks();
      buildTabs();
   }

   /**
    * Value "#" stands for cash and "B" for bank. applyFilter tests for "#". The disabled fields
    * are display-only and are filled by loadSelectedPayment and updateTotal.
    */
   private void syncBorder ()
   {
      subjectType.addItem ("Proveedor", "P");
      subjectType.addItem ("Acreedor", "A");
      subjectType.addChangeListener (new ProviderTypeListener (this));
      managementType.addItem ("Caja", "#");
      managementType.addItem ("Banco", "B");
      managementType.addChangeListener (new BankListener (this));
      subjectCode.setEnabled (false);
      managementCode.setEnabled (false);
      totalAmount.setEnabled (false);
      selectedPaymentForm.setEnabled (false);
      selectedPaymentFormName.setEnabled (false);
      accountTypeLabel.setEnabled (false);
      selectedBank.setEnabled (false);
      selectedBankName.setEnabled (false);
      tabbedPane.setEnabled (false);
   }

   /**
    * These column names are what applyFilter reads back, for example FPAGT1 to FPAGT5 by index.
    * Both contact checks key CONTACTOS on TIPO and CODIGO, so a subject or management code is
    * checked against its chosen type.
    */
   private void applyLinks ()
   {
      Row r = getBindings();
      r.addColumn ("CONTIP", subjectType);
      r.addColumn ("CONCOD", subjectCode);
      r.addColumn ("FORMAPAGO", paymentForm);
      r.addColumn ("FPAGT1", giroType);
      r.addColumn ("FPAGT2", receiptType);
      r.addColumn ("FPAGT3", replacementType);
      r.addColumn ("FPAGT4", promissoryType);
      r.addColumn ("FPAGT5", cashType);
      r.addColumn ("FECHAINI", dueFrom);
      r.addColumn ("FECHAFIN", dueTo);
      r.addColumn ("GESTIPO", managementType);
      r.addColumn ("GESCODIGO", managementCode);
      r.addColumn ("IMPORTEINI", minAmount);
      r.addColumn ("IMPORTEFIN", maxAmount);
      Row ct = new Row();
      ct.addColumn ("TIPO", subjectType);
      ct.addColumn ("CODIGO", subjectCode);
      ct.addColumn ("NOMBREF", subjectName);
      addForeignKeyWithCheck ("TIPO,CODIGO", ct, "CONTACTOS", "Sujeto Pasivo");
      showWarning ("CODIGO", ct, "ContactosPorTipo");
      addUniqueKey (paymentForm, paymentFormName, "FORMASPAGO", "Forma de Pago");
      Row gt = new Row();
      gt.addColumn ("TIPO", managementType);
      gt.addColumn ("CODIGO", managementCode);
      gt.addColumn ("NOMBREF", managementName);
      addForeignKeyWithCheck ("TIPO,CODIGO", gt, "CONTACTOS", "Gesti\u00f3n");
      showWarning ("CODIGO", gt, "ContactosPorTipo");
   }

   /**
    * The page size starts at 7 and carries over from the previous table when rebuilding.
    * keyColumns grows with how much of the subject is filled in: no type gives 1, a type gives 2,
    * a type and code give 3. This matches the key row that showResults builds.
    */
   void buildPaymentTable()
   {
      int pageSize = 7;
      if (paymentTable != null)
         {
            if (getBindings().equals (lastFilter))
               return;
            pageSize = paymentTable.getPageSize();
         }
      int keyColumns;
      String orderClause;
      if (subjectType.get() == null)
         {
            keyColumns = 1;
            orderClause = "SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO";
         }
      else if (subjectCode.get() == null)
         {
            keyColumns = 2;
            orderClause = "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO";
         }
      else
         {
            keyColumns = 3;
            orderClause = "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO";
         }
      // A new table replaces the old one, so the cursor and refresh listeners at the end are added
      // again each time.
      paymentTable = new BrowsePanel (pageSize, getConnection(), "PAGOS", "CODIGO", keyColumns, true);
      paymentTable.setMinVisibleRows (7);
      paymentTable.setAutoAdvance (false);
      paymentTable.addChoiceField ("CONTIP", "", 1, "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");
      paymentTable.addField ("CONCOD", "", owner.session.getSummaryLevel(), "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");
      paymentTable.addFilter ("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
      paymentTable.addWideField ("CONTACTOS.NOMBREF", "Sujeto Pasivo", 20);
      paymentTable.addBooleanField ("FECHAVEN", "Vencimiento", orderClause);
      paymentTable.addChoiceField ("DOCUMENTO", "Documento", 20);
      // CAMBIO and IMPORTE are loaded so the calculator, updateTotal and showMenu can read them
      // from each row.
      paymentTable.addColumn ("CAMBIO");
      paymentTable.addColumn ("IMPORTE");
      paymentTable.addRangeLookupField ("Importe", 9, 2, new PaymentAmountCalculator (this));
      paymentTable.addColumn ("FORMAPAGO");
      // FORMASPAGO is joined as F, which supplies F.NOMBRE here and F.TIPO for the type filter.
      // BANCOS then CONTACTOS as G supply the bank's name G.NOMBREF.
      paymentTable.addFilter ("FORMAPAGO", "CODIGO", "FORMASPAGO F");
      paymentTable.addColumn ("F.NOMBRE");
      paymentTable.addColumn ("BANCO");
      paymentTable.addFilter ("BANCO", "CODIGO", "BANCOS");
      paymentTable.addFilter ("BANCOS.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS G");
      paymentTable.addColumn ("G.NOMBREF");
      paymentTable.buildRows();
      paymentTable.addCursorListener (new PaymentSelectionAction (this));
      paymentTable.addRefreshListener (new SumAmountsAction (this));
   }

   /**
    * Tab indexes are fixed: 0 is selection and 1 is results. onLoad, canClose, showMenu and
    * applyFilter all rely on them.
    */
   void buildTabs ()
   {
      getContentPane().add (tabbedPane);

      GridFormPanel p = new GridFormPanel();
      p.setBorder (new EmptyBorder (7, 7, 16, 7));
      p.addLabeledRow ("Tipo Sujeto:", subjectType);
      p.addLabeledPair ("Sujeto Pasivo:", subjectCode, subjectName);
      p.addVerticalSpace (4);
      p.addLabeledPair ("Forma de Pago:", paymentForm, paymentFormName);
      p.addLabeledField ("Tipos:", giroType);
      p.addComponent (receiptType);
      p.addComponent (replacementType);
      p.addComponent (promissoryType);
      p.addComponent (cashType);
      p.nextRow();
      p.addVerticalSpace (4);
      p.addLabeledField ("Vencimiento Inicio:", dueFrom);
      p.addText (" Fin:");
      p.addComponent (dueTo);
      p.nextRow();
      p.addVerticalSpace (4);
      p.addLabeledRow ("Tipo Gesti\u00f3n:", managementType);
      p.addLabeledPair ("Gesti\u00f3n:", managementCode, managementName);
      p.addVerticalSpace (4);
      p.addLabeledText ("Importe Inicio:", minAmount, " Fin:");
      p.addComponent (maxAmount);
      tabbedPane.addTab ("Selecci\u00f3n", p);

      realizationForm.setBorder (new LabeledBorder());
      realizationForm.addLabeledField ("Forma Pago:", selectedPaymentForm);
      realizationForm.addComponent (selectedPaymentFormName);
      realizationForm.addTextNext (" ");
      realizationForm.addTextRow ("Tot. Realizaci\u00f3n:");
      realizationForm.addLabeledField ("Gesti\u00f3n:", accountTypeLabel);
      realizationForm.addComponent (selectedBank);
      realizationForm.addComponent (selectedBankName);
      realizationForm.addLabeledField (" ", totalAmount);
      // The results tab is created through newResultsPanel, so the table exists from construction
      // on.
      tabbedPane.addTab ("Realizaci\u00f3n", newResultsPanel());
   }

   /**
    * Adding the single realizationForm to each new panel moves it out of the previous one, as
    * Swing allows one parent per component. The realization fields are cleared because the table
    * may be new.
    */
   JComponent newResultsPanel()
   {
      buildPaymentTable();
      totalAmount.set (BigDecimal.valueOf (0));
      selectedPaymentForm.set (null);
      selectedPaymentFormName.set (null);
      accountTypeLabel.set (null);
      selectedBank.set (null);
      selectedBankName.set (null);
      JPanel p = new JPanel (new BorderLayout());
      p.add (paymentTable, BorderLayout.CENTER);
      p.add (realizationForm, BorderLayout.SOUTH);
      return p;
   }

   @Override
   public void onLoad()
   {
      // From the selection tab, Accept shows the results and switches tabs. From the results tab,
      // it opens the payment dialog, but only if some rows are selected.
      if (tabbedPane.getSelectedIndex() == 0)
         {
            showResults();
            tabbedPane.setSelectedIndex (1);
         }
      else
         {
            assert tabbedPane.getSelectedIndex() == 1;
            // owner.panel is this panel, set by PaymentsDialog after construction.
            if (owner.panel.paymentTable.hasSelections())
               {
                  if (runAction == null) runAction = new PaymentDialog (owner);
                  runAction.showCentered();
               }
         }
   }

   @Override
   public boolean canClose()
   {
      // Closing is allowed only from the selection tab. On the results tab the request is refused
      // and focus is requested later on the subject type field.
      if (tabbedPane.getSelectedIndex() == 0)
         return true;
      assert tabbedPane.getSelectedIndex() == 1;
      UiHelper.requestFocusLater (subjectType);
      return false;
   }

   void showResults()
   {
      // applyFilter runs first because it may replace paymentTable.
      applyFilter();
      // The key row has one, two or three columns, matching keyColumns. Example: type "P" with
      // code 1234 gives SITUACION 0, CONTIP P, CONCOD 1234.
      Row r = new Row();
      r.addColumn ("SITUACION");
      if (subjectType.get() == null)
         ;
      else
         {
            r.addColumn ("CONTIP");
            if (subjectCode.get() == null)
               ;
            else
               r.addColumn ("CONCOD");
            r.setValueByName ("CONTIP", subjectType.get());
            if (subjectCode.get() != null)
               r.setValueByName ("CONCOD", subjectCode.get());
         }
      r.setValueByName ("SITUACION", "0");
      totalAmount.setDecimal (BigDecimal.valueOf (0));
      paymentTable.sortByColumn ("CONTIP", r);
      paymentTable.focusCurrentCell();
   }

   /**
    * lastFilter is updated only at the end. This lets newResultsPanel, through buildPaymentTable,
    * see changed bindings and rebuild the table.
    */
   void applyFilter()
   {
      Row q = getBindings();
      if (q.equals (lastFilter))
         return;
      tabbedPane.setComponentAt (1, newResultsPanel());
      StringBuilder sb = new StringBuilder();
      Object value;
      // A chosen payment form overrides the type checkboxes.
      if ((value = paymentForm.get()) != null)
         sb.append ("FORMAPAGO=" + value);
      else
         {
            ArrayList<Integer> types = new ArrayList<Integer>();
            for (int i = 1; i <= 5; i++)
               {
                  if (q.getBooleanByName ("FPAGT" + i)) types.add (i);
               }
            if (types.size() > 0)
               {
                  sb.append ("(F.TIPO=" + types.get(0));
                  for (int i = 1; i < types.size(); i++)
                     sb.append (" OR F.TIPO=" + types.get (i));
                  sb.append (")");
               }
            else
               sb.append ("TRUE");
         }
      if ((value = dueFrom.get()) != null)
         sb.append (" AND FECHAVEN>='" + value + "'");
      if ((value = dueTo.get()) != null)
         sb.append (" AND FECHAVEN<='" + value + "'");
      // Example: bank selected with code 7 adds " AND BANCO=7". A minimum of 100 then adds " AND
      // CAMBIO*IMPORTE>=100".
      if ((value = managementType.get()) != null)
         {
            if (value.equals ("#"))
               sb.append (" AND BANCO=NULL");
            else if ((value = managementCode.get()) == null)
               sb.append (" AND BANCO<>NULL");
            else
               sb.append (" AND BANCO=" + value);
         }
      BigDecimal amount;
      if ((amount = minAmount.getDecimal()) != null)
         sb.append (" AND CAMBIO*IMPORTE>=" + amount);
      if ((amount = maxAmount.getDecimal()) != null)
         sb.append (" AND CAMBIO*IMPORTE<=" + amount);
      // The whole condition string is handed to the table through setOrderClause.
      paymentTable.setOrderClause (sb.toString());
      lastFilter = new Row (q);
   }

   final void loadSelectedPayment()
   {
      Row r = paymentTable.copyCurrentRow();
      // With no current row, the fields keep their previous values.
      if (r == null)
         return;
      selectedPaymentForm.set (r.getValueByName ("FORMAPAGO"));
      selectedPaymentFormName.set (r.getValueByName ("F.NOMBRE"));
      // A null BANCO is shown as cash.
      if (r.isNullByName ("BANCO"))
         accountTypeLabel.setText ("Caja");
      else
         accountTypeLabel.setText ("Banco");
      selectedBank.set (r.getValueByName ("BANCO"));
      selectedBankName.set (r.getValueByName ("G.NOMBREF"));
   }

   /**
    * Each row is rounded before summing, as PaymentAmountCalculator does, so the total equals the
    * sum of the shown amounts. Example: two rows of 10.004 give 10.00 plus 10.00 = 20.00. Rounding
    * the raw sum of 20.008 would give 20.01. An empty selection gives 0.
    */
   final void updateTotal()
   {
      BigDecimal total = BigDecimal.valueOf (0);
      for (Row r : (ArrayList<Row>) paymentTable.getSelections())
         {
            BigDecimal factor = r.getDecimal ("CAMBIO");
            total = total.add (r.getDecimal ("IMPORTE").multiply (factor).setScale (2, RoundingMode.HALF_UP));
         }
      totalAmount.set (total);
   }

   @Override
   public void showMenu()
   {
      // The menu works only on the results tab and needs a current row.
      if (tabbedPane.getSelectedIndex() != 1)
         return;
      Row r = paymentTable.copyCurrentRow();
      if (r == null)
         return;
      final String repay = "Fraccionar Pago                      ";
      final String viewRepay = "Consultar Pago                       ";
      // The padded labels are also the values compared below, so both must stay identical.
      if (actionMenu == null)
         {
            actionMenu = new OptionDialog (getApp(), "Realizaci\u00f3n de Pagos - Menu");
            actionMenu.addStringOption (repay);
            actionMenu.addStringOption (viewRepay);
         }
      Object value = actionMenu.showAndGetSelection();
      if (repay.equals (value))
         {
            // Splitting requires repeating the selection, so the user must confirm whenever rows
            // are already selected.
            if (paymentTable.hasSelections() && !Dialogs.confirm (this, "Realizaci\u00f3n de Pagos - Fracci\u00f3n", "Ha seleccionado pagos para su realizaci\u00f3n. Si decide fraccionar un pago, tendr\u00e1 que repetir la selecci\u00f3n.\n\n\u00bf Desea continuar ?", "S\u00ed", "No", Dialogs.QUESTION))
               return;
            if (splitDialog == null)
               splitDialog = new PaymentFractionDialog (owner);
            BigDecimal factor = r.getDecimal ("CAMBIO");
            // The same rounded amount as in the Importe column is passed with the payment's
            // CODIGO.
            BigDecimal amount = r.getDecimal ("IMPORTE").multiply (factor).setScale (2, RoundingMode.HALF_UP);
            splitDialog.loadPayment ((Integer) r.getValueByName ("CODIGO"), amount);
         }
      else if (viewRepay.equals (value))
         getApp().runForm ("PAGOS", r);
   } 

   /**
    * Resets the total to AppConstants.CERO and reloads the table's rows.
    */
   final void clearRealization()
   {
      totalAmount.setDecimal (AppConstants.CERO);
      paymentTable.reload();
   }
}
