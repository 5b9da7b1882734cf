/*
 * Two-tab dialog for assigning collections. The "Selección" tab binds the filter fields to a Row.
 * The "Asignación" tab shows a BrowsePanel over COBROS filtered by those criteria, with a totals
 * panel below it. onLoad moves from the first tab to the second by building a filter string in
 * applySelection. On the second tab it opens AssignmentDialog for the selected rows. lastCriteria
 * lets buildTable and applySelection skip rebuilding the grid when the criteria have not changed.
 * Small listener and converter classes call back into the package-visible members to show the
 * current row, update the total, render the amount and status columns, and reload the grid after
 * an assignment.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.UnwrappingHolder;

class CollectionsPanel extends DbActionDialog
{
   /**
    * A copy of the bindings as of the last applySelection. It is null until the first call, so the
    * first call always builds the filter.
    */
   private Row lastCriteria;
   
   private TabbedPanel tabs = new TabbedPanel();
   private GridFormPanel totalsPanel = new GridFormPanel();
   
   // Seleccion
   private CodeTextField
      clientField, clientNameField,
      paymentFormField, paymentFormNameField;
   private CodeTextField dueFromField, dueToField;
   CodeTextField
      managementCodeField, managementNameField;
   private BoundCheckBox
      giroCheck,
      receiptCheck,
      replacementCheck,
      promissoryCheck,
      cashCheck;
   private ChoiceGroup situationCombo;
   ChoiceGroup managementTypeCombo;
      
   // Rejilla Cobros
   BrowsePanel collectionsGrid;
   
   // Totalizadores
   DecimalField totalField;
   private CodeTextField
      assignPaymentFormField, assignPaymentNameField;   
   /**
    * Set to a ManagementTypeLabel in syncBorder. It turns a GESTIPO code into text, and null
    * becomes "Caja".
    */
   CodeTextField managementTypeLabel;
   private CodeTextField
      assignManagementCodeField, assignManagementNameField;
   
   /**
    * Created on first use in onLoad and then reused.
    */
   private AssignmentDialog assignmentDialog;
   
   final CollectionAssignmentDialog module;
      
   /**
    * Every field must exist before syncBorder runs. The ManagementTypeListener built there copies
    * the references to the combo and the management fields at construction time.
    */
   CollectionsPanel(CollectionAssignmentDialog module)
   {
      super(module);
      this.module = module;
            
      clientField = new IntegerField(module.context.getSummaryLevel());
      clientNameField = new CodeTextField(40);
      paymentFormField = new IntegerField(2);
      paymentFormNameField = new CodeTextField(30);
      dueFromField = new DateField();
      dueToField = new DateField();
      managementCodeField = new IntegerField(module.context.getSummaryLevel());
      managementNameField = new CodeTextField(40);
      
      giroCheck = new BoundCheckBox("Giro");
      receiptCheck = new BoundCheckBox("Recibo");
      replacementCheck = new BoundCheckBox("Reposición");
      promissoryCheck = new BoundCheckBox("Pagaré");
      cashCheck = new BoundCheckBox("Contado");

      situationCombo = new ChoiceGroup(false);
      managementTypeCombo = new ChoiceGroup(false);
      
      totalField = new DecimalField(9, 2);
      assignPaymentFormField = new IntegerField(2);
      assignPaymentNameField = new CodeTextField(30);
      
      assignManagementCodeField = new IntegerField(module.context.getSummaryLevel());
      assignManagementNameField = new CodeTextField(33);

      // Inicializacion
      setResizable(true);
      // Step mode: accept moves to the next step (onLoad), closing goes back (canClose), confirm
      // shows the client's collection (showMenu).
      setConfirmEnabled(true);
      // Also creates managementTypeLabel, which buildLayout then places in the totals panel, so
      // this call must come first.
      syncBorder();
      applyLinks();
      buildLayout();
      // Runs after the bindings exist, so the FPAGT check boxes it sets are already bound. An
      // SQLException is printed and construction goes on.
      try {clearToDefaults();} catch (SQLException e) {printError(e);}
   }
   
   private void syncBorder()
   {
      situationCombo.addItem("Pendientes", "P");
      situationCombo.addItem("Impagados", "I");
      managementTypeCombo.addItem("Caja", "#");
      managementTypeCombo.addItem("Banco", "B");
      managementTypeCombo.addItem("Cobrador", "R");
      managementTypeCombo.addItem("Reembolso", "A");
      // The listener disables and clears the management code whenever "Caja" (index 0) or nothing
      // is chosen.
      managementTypeCombo.addChangeListener(new ManagementTypeListener(this));
      managementCodeField.setEnabled(false);
      managementTypeLabel = new ManagementTypeLabel(this, 9);
      
      totalField.setEnabled(false);
      assignPaymentFormField.setEnabled(false);
      assignPaymentNameField.setEnabled(false);
      managementTypeLabel.setEnabled(false);
      assignManagementCodeField.setEnabled(false);
      assignManagementNameField.setEnabled(false);
      
      // The tab strip is disabled, so the user changes tabs only through onLoad and canClose.
      tabs.setEnabled(false);
   }

   private void applyLinks()
   {
      Row r = getBindings();
      r.addColumn("CLIENTE", clientField);
      r.addColumn("FORMAPAGO", paymentFormField);
      r.addColumn("FPAGT1", giroCheck);
      r.addColumn("FPAGT2", receiptCheck);
      r.addColumn("FPAGT3", replacementCheck);
      r.addColumn("FPAGT4", promissoryCheck);
      r.addColumn("FPAGT5", cashCheck);
      r.addColumn("SITUACION", situationCombo);
      r.addColumn("FECHAINI", dueFromField);
      r.addColumn("FECHAFIN", dueToField);
      r.addColumn("GESTIPO", managementTypeCombo);
      r.addColumn("GESCODIGO", managementCodeField);
      
      // "#" (Caja) is the default management type. applySelection turns it into GESTIPO=NULL.
      addDefault(managementTypeCombo, "#");
      
      Row cc = new Row();
      // Fixes the contact type to "C" for the client lookup, so only client contacts pass the
      // CONTACTOS check.
      cc.addColumn("TIPO", new UnwrappingHolder("C"));
      cc.addColumn("CODIGO", clientField);
      cc.addColumn("NOMBREF", clientNameField);
      addForeignKeyWithCheck("TIPO,CODIGO", cc, "CONTACTOS", "Cliente");
      showWarning("CODIGO", cc, "ContactosPorTipo");
            
      // The payment form code must exist in FORMASPAGO, and its name fills paymentFormNameField.
      addUniqueKey(paymentFormField, paymentFormNameField, "FORMASPAGO", "Forma de Pago");
      
      Row regG = new Row();
      regG.addColumn("TIPO", managementTypeCombo);
      regG.addColumn("CODIGO", managementCodeField);
      regG.addColumn("NOMBREF", managementNameField);
      addForeignKeyWithCheck("TIPO,CODIGO", regG, "CONTACTOS", "Gestión");
      showWarning("CODIGO", regG, "ContactosPorTipo");
   }
   
   void buildTable()
   {
      int cacheRows = 7;
      // On the first build collectionsGrid is null and seven rows are cached. Later builds keep
      // the page size of the grid being replaced.
      if (collectionsGrid != null)
      {
         // Keeps the current grid when the criteria equal those last applied.
         if (getBindings().equals(lastCriteria)) return;  // Recordar ultima seleccion
         cacheRows = collectionsGrid.getPageSize();
      }
      
      int groupKeys;
      String orderClause;
      // With no client, rows are grouped by situation and ordered by due date first. With a
      // client, two group keys are used and the client comes before the due date. For example, no
      // client gives "SITUACION,FECHAVEN,CLIENTE,CODIGO".
      if (clientField.get() == null)
      {
         groupKeys = 1;
         orderClause = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
      }
      else
      {
         groupKeys = 2;
         orderClause = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
      }
      // CODIGO is the key column, and the final true argument enables multiple selection, which
      // getSelections relies on.
      collectionsGrid = new BrowsePanel(
           cacheRows, getConnection(), "COBROS", "CODIGO", groupKeys, true);
      collectionsGrid.setMinVisibleRows(6);
      collectionsGrid.addField("CLIENTE", "", module.context.getSummaryLevel(),
         "SITUACION,CLIENTE,FECHAVEN,CODIGO");
      collectionsGrid.addFilter("CLIENTE", "CODIGO", "CLIENTES");
      collectionsGrid.addColumn("CLIENTES.TIPO");
      collectionsGrid.addFilter("CLIENTES.TIPO,CLIENTE",
         "TIPO,CODIGO", "CONTACTOS");
      collectionsGrid.addWideField("CONTACTOS.NOMBREF", "Cliente", 19);
      collectionsGrid.addBooleanField("FECHAVEN", "Vencimiento", orderClause);
      collectionsGrid.addChoiceField("DOCUMENTO", "Documento", 20);
      collectionsGrid.addColumn("CAMBIO");
      collectionsGrid.addColumn("IMPORTE");
      // Computed column: IMPORTE × CAMBIO rounded to two decimals through AmountCalculator. It
      // needs the CAMBIO and IMPORTE columns added just above.
      collectionsGrid.addRangeLookupField("Importe", 9, 2, new AmountCalculator(this));
      collectionsGrid.addColumn("IMPAGADO");
      collectionsGrid.addColumn("IMPAGASTO");
      // One-character "I" column: blank when IMPAGADO is null, "G" when IMPAGASTO is true,
      // otherwise "X". It reads the two columns added just before.
      collectionsGrid.addLookupField("I", 1, new StatusRenderer(this));
      collectionsGrid.addColumn("FORMAPAGO");
      collectionsGrid.addFilter("FORMAPAGO", "CODIGO", "FORMASPAGO F");
      collectionsGrid.addColumn("F.NOMBRE");
      collectionsGrid.addColumn("GESTIPO");
      collectionsGrid.addColumn("GESCODIGO");
      collectionsGrid.addFilter("GESTIPO,GESCODIGO",
         "TIPO,CODIGO", "CONTACTOS G");
      collectionsGrid.addColumn("G.NOMBREF");
      collectionsGrid.buildRows();
      // Each cursor move copies the new current row into the totals panel through showCurrentRow.
      collectionsGrid.addCursorListener(new SelectionUpdater(this));
      // Each refresh recomputes totalField from the current selections.
      collectionsGrid.addRefreshListener(new CollectionAssignmentTotalUpdater(this));
   }
   
   void buildLayout()
   {
      getContentPane().add(tabs);
      
      GridFormPanel p = new GridFormPanel();
      p.setBorder(new EmptyBorder(7, 7, 7, 7));
      p.addLabeledPair("Cliente:", clientField, clientNameField);
      p.addLabeledRow("Situación:", situationCombo);
      p.addVerticalSpace(4);
      p.addLabeledPair("Forma de Pago:", paymentFormField, paymentFormNameField);
      p.addLabeledField("Tipos:", giroCheck);
      p.addComponent(receiptCheck);
      p.addComponent(replacementCheck);
      p.addComponent(promissoryCheck);
      p.addComponent(cashCheck);
      p.nextRow();
      p.addVerticalSpace(4);
      p.addLabeledField("Vencimiento Inicio:", dueFromField);
      p.addText(" Fin:");
      p.addComponent(dueToField);
      p.nextRow();
      p.addVerticalSpace(4);
      p.addLabeledRow("Tipo Gestión:", managementTypeCombo);
      p.addLabeledPair("Gestión:", managementCodeField, managementNameField);
      
      totalsPanel.setBorder(new LabeledBorder());
      totalsPanel.addLabeledField("Forma Pago:", assignPaymentFormField);
      totalsPanel.addComponent(assignPaymentNameField);
      totalsPanel.addTextNext(" ");
      totalsPanel.addTextRow("Tot. Asignación:");
      totalsPanel.addLabeledField("Gestión:", managementTypeLabel);
      totalsPanel.addComponent(assignManagementCodeField);
      totalsPanel.addComponent(assignManagementNameField);
      totalsPanel.addLabeledField(" ", totalField);
      
      tabs.addTab("Selección", p);
      tabs.addTab("Asignación", buildAssignmentPanel());
   }
   
   JComponent buildAssignmentPanel()
   {
      // Builds a new grid, or keeps the existing one when the criteria are unchanged, and then
      // clears the totals panel. setting managementTypeLabel to null shows "Caja".
      buildTable();

      // Actualizar totalizadores
      totalField.set(BigDecimal.valueOf(0));
      assignPaymentFormField.set(null);
      assignPaymentNameField.set(null);
      managementTypeLabel.set(null);
      assignManagementCodeField.set(null);
      assignManagementNameField.set(null);
            
      JPanel tmp = new JPanel(new BorderLayout());
      tmp.add(collectionsGrid, BorderLayout.CENTER);
      tmp.add(totalsPanel, BorderLayout.SOUTH);
      return tmp;
   }
   
   //**************************************************************
   // Interfaz DbActionDialog
   //**************************************************************
   
   // Acción siguiente
   @Override
   public void onLoad()
   {
      // Tab 0 applies the criteria and switches to tab 1. Tab 1 opens the assignment dialog only
      // when rows are selected. Any other index is an AssertionError.
      if (tabs.getSelectedIndex() == 0)  // Selección
      {
         applySelection();
         tabs.setSelectedIndex(1);         
      }
      else if (tabs.getSelectedIndex() == 1)  // Asignación
      {
         // Asignar
         if (module.assignmentPanel.collectionsGrid.hasSelections())
         {
            // The check uses module.assignmentPanel's grid, the same grid that
            // AssignmentDialog.calculateTask reads.
            if (assignmentDialog == null)
               assignmentDialog = new AssignmentDialog(module);
            assignmentDialog.showCentered();
         }
      }
      else throw new AssertionError();
   }

   @Override
   public boolean canClose()
   {
      // On the selection tab the dialog may close. On the assignment tab it refuses to close and
      // moves the focus to the client field later. Any other index is an AssertionError.
      if (tabs.getSelectedIndex() == 0) return true;	   
      if (tabs.getSelectedIndex() == 1)
      {
         UiHelper.requestFocusLater(clientField);
         return false;
      }
      throw new AssertionError();
   }
   
   // Aplicar criterios de selección a la rejilla
   void applySelection()
   {
      Row r = getBindings();
      // The WHERE text is rebuilt only when the criteria changed. The sort, total reset and
      // lastCriteria copy further down run on every call.
      if (!r.equals(lastCriteria))
      {
         // Actualizar tab Asignación
         tabs.setComponentAt(1, buildAssignmentPanel());
         
         // Where
         StringBuilder where = new StringBuilder();
         // A specific payment form overrides the type check boxes.
         if (paymentFormField.get() != null)
            where.append("FORMAPAGO=" + paymentFormField.get());
         else
         {
            // Tipos de forma de pago seleccionados
            ArrayList types = new ArrayList();
            // Collects the numbers 1 to 5 whose FPAGT flag is checked. For example, Giro and
            // Reposición give [1, 3].
            for (int i = 1; i <= 5; ++i)
               if (r.getBooleanByName("FPAGT" + i))
                  types.add(i);
            if (types.isEmpty())
            {
               // With nothing checked, the loader fills types, and checks the flags in r, with the
               // codes of the payment types that are not remittance types. Exceptions are printed.
               try {new PaymentFormLoader(this, this, r, types).execute();}
               catch (SQLException e) {printError(e);}
            }
            // types is tested again because PaymentFormLoader.perform adds codes to this same
            // list. [1, 3] becomes "(F.TIPO=1 OR F.TIPO=3)", and an empty list becomes "TRUE".
            if (types.size() > 0)  // Pueden cambiar datos indicados
            {
               where.append("(F.TIPO=" + types.get(0));
               for (int i = 1; i < types.size(); ++i)
                  where.append(" OR F.TIPO=" + types.get(i));
               where.append(")");
            }
            else where.append("TRUE");
         }
         // Every later condition starts with " AND", which relies on the first part always writing
         // something: a FORMAPAGO test, the type list or TRUE.
         if (situationCombo.get() != null)
         {
            if (situationCombo.get().equals("P"))  // Pendientes
               where.append(" AND IMPAGADO=NULL");
            else if (situationCombo.get().equals("I"))  // Impagados
               where.append(" AND IMPAGADO<>NULL");
            else throw new AssertionError();
         }
         if (dueFromField.get() != null)
            where.append(" AND FECHAVEN>='" + dueFromField.get() + "'");
         if (dueToField.get() != null)
            where.append(" AND FECHAVEN<='" + dueToField.get() + "'");
         if (managementTypeCombo.get() != null)
         {
            // "#" means Caja, which is stored as a null GESTIPO. Other types add a quoted GESTIPO,
            // and GESCODIGO only when a code is given, for example " AND GESTIPO='R' AND
            // GESCODIGO=12".
            if (managementTypeCombo.get().equals("#"))
            	where.append(" AND GESTIPO=NULL");
            else
            {
            	where.append(" AND GESTIPO='");
            	where.append(managementTypeCombo.get());
                where.append("'");
                if (managementCodeField.get() != null)
                {
                   where.append(" AND GESCODIGO=");
                   where.append(managementCodeField.get());
                }
            }
         }
         // The finished condition goes to collectionsGrid through setOrderClause.
         collectionsGrid.setOrderClause(where.toString());
      }

      // Key row for sortByColumn: SITUACION is always "0", and CLIENTE is added only when a client
      // is chosen.
      Row r2 = new Row();
      r2.addColumn("SITUACION");
      if (clientField.get() != null)
      {
         r2.addColumn("CLIENTE");
         r2.setValueByName("CLIENTE", clientField.get());
      }
      r2.setValueByName("SITUACION", "0");
      totalField.setDecimal(BigDecimal.valueOf(0));
      collectionsGrid.sortByColumn("CLIENTE", r2);
      
      // A copy, not the live bindings, so later edits make the next comparison differ.
      lastCriteria = new Row(getBindings());
      collectionsGrid.focusCurrentCell();
   }
   
   final void showCurrentRow()
   {
      // copyCurrentRow returns null when there is no current row, and then the totals panel keeps
      // its values.
      Row r = collectionsGrid.copyCurrentRow();
      if (r == null) return;
      assignPaymentFormField.set(r.getValueByName("FORMAPAGO"));
      assignPaymentNameField.set(r.getValueByName("F.NOMBRE"));
      managementTypeLabel.set(r.getValueByName("GESTIPO"));
      assignManagementCodeField.set(r.getValueByName("GESCODIGO"));
      assignManagementNameField.set(r.getValueByName("G.NOMBREF"));
   }
   
   final void updateTotal()
   {
      // Sums the selected rows. Each row is rounded to two decimals HALF_UP before it is added,
      // the same way AmountCalculator does it. For example, 10.00 × 1.0005 gives 10.01 for that
      // row. No selection gives 0.
      BigDecimal tot = BigDecimal.valueOf(0);
      ArrayList selections = collectionsGrid.getSelections();
      for (Row r : (ArrayList<Row>)selections)
      {
         BigDecimal rate = r.getDecimal("CAMBIO");
         tot = tot.add(r.getDecimal("IMPORTE").multiply(rate)
            .setScale(2, RoundingMode.HALF_UP));
      }
      totalField.set(tot);
   }
   
   @Override
   public void showMenu() // Consultar Información Cliente
   {
      // Opens the COBROS form for the current row, if there is one.
      Row r = collectionsGrid.copyCurrentRow();
      if (r != null) getApp().runForm("COBROS", r);
   }

   final void refreshAfterAssign()
   {
      // The reload is queued on the event thread instead of run directly, so it happens after the
      // current event, such as the assignment dialog's processing, has finished.
      EventQueue.invokeLater(new AssignmentReloader(this));  // Diferir recarga
   }

   @Override
   public void clearToDefaults() throws SQLException
   {
      // After the base reset, checks each FPAGT flag whose number is the code of a payment type
      // with REMESAS=FALSE. The selection therefore starts with only the types that are not
      // remittance types.
      super.clearToDefaults();
      
      // Forma de pago, ignorando las remesables
      Row r = getBindings();
      PreparedStatement ps = getConnection().prepareStatement(
         "SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO");
      ps.setFetchSize(5);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
         r.setValueByName("FPAGT" + rs.getObject(1), true);
      ps.close();
   }
}
