/*
 * Runs a two-tab search over COBROS. Filter fields on the first tab are bound by column name into
 * the bindings row, and accepting there turns them into a condition for a browse shown on the
 * second tab. lastQuery holds the bindings of the last build, so the browse and its condition are
 * rebuilt only when a filter changes. On the second tab, cursor and refresh listeners call back
 * into loadSelectedDetails and updateTotal. Accepting with rows selected opens CollectionDialog,
 * and the menu offers splitting a collection or opening it in the COBROS form.
 */
package app.ui;

import java.awt.BorderLayout;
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

class CollectionSearchPanel extends DbActionDialog
{
   /**
    * Bindings as they were when the browse condition was last built; null until the first build.
    * buildTable and buildSelectionQuery both return early when the current bindings equal it.
    */
   private Row lastQuery;

   /**
    * Window that onLoad and the dialogs created here reach back through, for example
    * owner.searchPanel.
    */
   final CollectionExecutionWindow owner;

   private TabbedPanel tabbedPane = new TabbedPanel();

   private GridFormPanel bottomPanel = new GridFormPanel();

   private CodeTextField clientField;
   private CodeTextField clientNameField;

   private CodeTextField paymentFormField;
   private CodeTextField paymentFormNameField;

   private CodeTextField dateFromField;
   private CodeTextField dateToField;

   CodeTextField managementCodeField;
   CodeTextField managementNameField;

   private BoundCheckBox giroCheck;
   private BoundCheckBox receiptCheck;
   private BoundCheckBox replacementCheck;
   private BoundCheckBox bondCheck;
   private BoundCheckBox cashCheck;

   private ChoiceGroup statusCombo;
   ChoiceGroup managementTypeCombo;

   private DecimalField amountFromField;
   private DecimalField amountToField;

   /**
    * Replaced by a new BrowsePanel whenever buildTable runs with bindings that differ from
    * lastQuery, so listeners and columns must be added again on each build.
    */
   BrowsePanel collectionTable;

   private DecimalField totalField;

   private CodeTextField paymentFormRealizationField;
   private CodeTextField paymentNameRealizationField;
   CodeTextField managementRealizationField;
   private CodeTextField managementCodeRealizationField;
   private CodeTextField managementNameRealizationField;

   private OptionDialog menuDialog;
   private FractionDialog fractionDialog;
   private CollectionDialog realizationHandler;

   /**
    * Code fields take their width from params.getSummaryLevel; every field is created before the
    * setup calls below read them.
    */
   CollectionSearchPanel(CollectionExecutionWindow o)
   {
      super(o);
      this.owner = o;
      clientField = new IntegerField
	 (o.params.getSummaryLevel());
      clientNameField = new CodeTextField(40);
      paymentFormField = new IntegerField(2);
      paymentFormNameField = new CodeTextField(30);
      dateFromField = new DateField();
      dateToField = new DateField();
      managementCodeField = new IntegerField
	 (o.params.getSummaryLevel());
      managementNameField = new CodeTextField(40);
      giroCheck = new BoundCheckBox("Giro");
      receiptCheck = new BoundCheckBox("Recibo");
      replacementCheck = new BoundCheckBox("Reposici\u00f3n");
      bondCheck = new BoundCheckBox("Pagar\u00e9");
      cashCheck = new BoundCheckBox("Contado");
      statusCombo = new ChoiceGroup(false);
      managementTypeCombo = new ChoiceGroup(false);
      amountFromField = new DecimalField(9, 2);
      amountToField = new DecimalField(9, 2);
      totalField = new DecimalField(9, 2);
      paymentFormRealizationField = new IntegerField(2);
      paymentNameRealizationField = new CodeTextField(30);
      managementCodeRealizationField = new IntegerField
	 (o.params.getSummaryLevel());
      managementNameRealizationField = new CodeTextField(33);

      setResizable(true);
      // Stays open after accept; the toolbar menu button (confirm) runs showMenu.
      setRefreshOnLoad(false);
      setConfirmEnabled(true);
      // syncBorder must run before buildLayout because it creates managementRealizationField,
      // which buildLayout adds to bottomPanel; until then that field is null.
      syncBorder();
      applyLinks();
      buildLayout();

      try
      {
	 // A failure while loading the default type checkboxes is only reported, and the panel still
	 // opens with the other defaults.
	 clearToDefaults();
      }
      catch (SQLException e)
      {
	 printError(e);
      }
   }

   /**
    * Each choice item pairs a visible label with the stored value that buildSelectionQuery tests,
    * such as "P" and "I" for status or "#" for the first management type.
    */
   private void syncBorder()
   {
      statusCombo.addItem("Pendientes", "P");
      statusCombo.addItem("Impagados", "I");
      managementTypeCombo.addItem("Caja", "#");
      managementTypeCombo.addItem("Banco", "B");
      managementTypeCombo.addItem("Cobrador", "R");
      managementTypeCombo.addItem("Reembolso", "A");
      // The listener enables managementCodeField only when a type other than the first item is
      // chosen, and clears code and name otherwise.
      managementTypeCombo.addChangeListener(new CollectionTypeListener(this));

      managementCodeField.setEnabled(false);

      // Shows a label instead of the raw management type code when loadSelectedDetails sets it.
      managementRealizationField =
	 new PaymentTypeField(this, 9);
      // The bottom fields only display data from the current row or the running total, so they
      // stay disabled.
      totalField.setEnabled(false);
      paymentFormRealizationField.setEnabled(false);
      paymentNameRealizationField.setEnabled(false);
      managementRealizationField.setEnabled(false);
      managementCodeRealizationField.setEnabled(false);
      managementNameRealizationField.setEnabled(false);

      // Tabs are switched from onLoad through setSelectedIndex rather than by the user.
      tabbedPane.setEnabled(false);
   }

   /**
    * Binds each filter field under a column name in the bindings row; buildSelectionQuery reads
    * FPAGT1 to FPAGT5 back by name, so these names must match its loop.
    */
   private void applyLinks()
   {
      final Row query = getBindings();

      query.addColumn("CLIENTE", clientField);
      query.addColumn("FORMAPAGO", paymentFormField);
      query.addColumn("FPAGT1", giroCheck);
      query.addColumn("FPAGT2", receiptCheck);
      query.addColumn("FPAGT3", replacementCheck);
      query.addColumn("FPAGT4", bondCheck);
      query.addColumn("FPAGT5", cashCheck);
      query.addColumn("SITUACION", statusCombo);
      query.addColumn("FECHAINI", dateFromField);
      query.addColumn("FECHAFIN", dateToField);
      query.addColumn("GESTIPO", managementTypeCombo);
      query.addColumn("GESCODIGO", managementCodeField);
      query.addColumn("IMPORTEINI", amountFromField);
      query.addColumn("IMPORTEFIN", amountToField);

      // Client lookup row: TIPO is fixed to "C" and CODIGO comes from clientField, so only
      // contacts of that type resolve, and their name fills clientNameField.
      final Row extraData = new Row();
      extraData.addColumn("TIPO", new UnwrappingHolder("C"));
      extraData.addColumn("CODIGO", clientField);
      extraData.addColumn("NOMBREF", clientNameField);
      addForeignKeyWithCheck("TIPO,CODIGO", extraData, "CONTACTOS", "Cliente");
      showWarning("CODIGO", extraData, "ContactosPorTipo");

      addUniqueKey(paymentFormField, paymentFormNameField, 
		 "FORMASPAGO", "Forma de Pago");

      // Here TIPO is the management type combo itself, so the lookup follows whatever type is
      // selected.
      final Row managementData = new Row();
      managementData.addColumn("TIPO", managementTypeCombo);
      managementData.addColumn("CODIGO", managementCodeField);
      managementData.addColumn("NOMBREF", managementNameField);
      addForeignKeyWithCheck("TIPO,CODIGO", managementData, "CONTACTOS", "Gesti\u00f3n");
      showWarning("CODIGO", managementData, "ContactosPorTipo");
   }

   /**
    * Builds the browse only when the bindings changed; the first build uses 7 rows per page and
    * later builds keep the current page size.
    */
   void buildTable()
   {
      int pageSize = 7;

      if (collectionTable != null)
      {
	 if (getBindings().equals(lastQuery))
	    return;
	 else
	    pageSize = collectionTable.getPageSize();
      }

      int underlyingOrder;
      String browseOrder;

      // Without a client filter the browse is ordered by due date first
      if (clientField.get() == null)
      {
	 underlyingOrder = 1;
	 browseOrder = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
      }
      else
      {
	 // With a client filter, rows of one client stay together before being ordered by due date.
	 underlyingOrder = 2;
	 browseOrder = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
      }

      // Browse over COBROS keyed by CODIGO, with the underlying order picked above.
      collectionTable = new BrowsePanel
	 (pageSize, getConnection(),
	  "COBROS", "CODIGO",
	  underlyingOrder, true);
      collectionTable.setMinVisibleRows(6);
      collectionTable.setAutoAdvance(false);

      // The CLIENTE column is registered with the client-first order, while FECHAVEN below takes
      // browseOrder.
      collectionTable.addField("CLIENTE", "", 
	 owner.params.getSummaryLevel(), "SITUACION,CLIENTE,FECHAVEN,CODIGO");
      // The CLIENTES columns added next are read by CuebanMarkFormatter and by the link to
      // CONTACTOS that supplies the client name.
      collectionTable.addFilter("CLIENTE", "CODIGO", "CLIENTES");
      collectionTable.addColumn("CLIENTES.TIPO");
      collectionTable.addColumn("CLIENTES.CUEBAN");
      collectionTable.addFilter
	 ("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
      collectionTable.addWideField
	 ("CONTACTOS.NOMBREF", "Cliente", 20);

      collectionTable.addBooleanField
	 ("FECHAVEN", "Vencimiento", browseOrder);

      collectionTable.addChoiceField
	 ("DOCUMENTO", "Documento", 20);
      // CAMBIO and IMPORTE are loaded so the amount column, updateTotal and showMenu can read them
      // from each row.
      collectionTable.addColumn("CAMBIO");
      collectionTable.addColumn("IMPORTE");

      collectionTable.addRangeLookupField
	 ("Importe", 9, 2, new CollectionSearchAmountCalculator(this));
      // IMPAGADO and IMPAGASTO are loaded for StatusFormatter's mark.
      collectionTable.addColumn("IMPAGADO");
      collectionTable.addColumn("IMPAGASTO");
      collectionTable.addLookupField
	 ("i", 1, new StatusFormatter(this));
      collectionTable.addLookupField
	 ("d", 1, new CuebanMarkFormatter(this));
      collectionTable.addColumn("FORMAPAGO");
      // The alias F is also used by the F.TIPO condition built in buildSelectionQuery, so it must
      // not change.
      collectionTable.addFilter
	 ("FORMAPAGO", "CODIGO", "FORMASPAGO F");
      // F.NOMBRE, GESTIPO, GESCODIGO and G.NOMBREF are read by name in loadSelectedDetails.
      collectionTable.addColumn("F.NOMBRE");

      collectionTable.addColumn("GESTIPO");
      collectionTable.addColumn("GESCODIGO");
      collectionTable.addFilter
	 ("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
      collectionTable.addColumn("G.NOMBREF");

      // Rows are built only after every column, link and lookup is registered.
      collectionTable.buildRows();

      // Moving the cursor refreshes the detail fields, and each refresh recomputes the selection
      // total.
      collectionTable.addCursorListener
	 (new SelectionChangeHandler(this));
      collectionTable.addRefreshListener
	 (new TotalUpdateHandler(this));
   }

   /**
    * The selection panel is tab 0 and the realization panel is tab 1; onLoad, canClose, showMenu
    * and buildSelectionQuery rely on these indices.
    */
   void buildLayout()
   {
      getContentPane().add(tabbedPane);

      GridFormPanel topPanel = new GridFormPanel();
      topPanel.setBorder(new EmptyBorder(7, 7, 7, 7));

      topPanel.addLabeledPair("Cliente:", clientField, clientNameField);
      topPanel.addLabeledRow("Situaci\u00f3n:", statusCombo);
      topPanel.addVerticalSpace(4);
      topPanel.addLabeledPair("Forma de Pago:",
			      paymentFormField, paymentFormNameField);
      topPanel.addLabeledField("Tipos:", giroCheck);
      topPanel.addComponent(receiptCheck);
      topPanel.addComponent(replacementCheck);
      topPanel.addComponent(bondCheck);
      topPanel.addComponent(cashCheck);
      topPanel.nextRow();
      topPanel.addVerticalSpace(4);
      topPanel.addLabeledField("Vencimiento Inicio:", dateFromField);
      topPanel.addText(" Fin:");
      topPanel.addComponent(dateToField);
      topPanel.nextRow();
      topPanel.addVerticalSpace(4);
      topPanel.addLabeledRow("Tipo Gesti\u00f3n:", managementTypeCombo);
      topPanel.addLabeledPair("Gesti\u00f3n:",
			      managementCodeField, managementNameField);
      topPanel.addVerticalSpace(4);
      topPanel.addLabeledText("Importe Inicio:", amountFromField, " Fin:");
      topPanel.addComponent(amountToField);

      bottomPanel.setBorder(new LabeledBorder());
      bottomPanel.addLabeledField("Forma Pago:", paymentFormRealizationField);
      bottomPanel.addComponent(paymentNameRealizationField);
      bottomPanel.addTextNext(" ");
      bottomPanel.addTextRow("Tot. Realizaci\u00f3n:");
      bottomPanel.addLabeledField("Gesti\u00f3n:", managementRealizationField);
      bottomPanel.addComponent(managementCodeRealizationField);
      bottomPanel.addComponent(managementNameRealizationField);
      bottomPanel.addLabeledField(" ", totalField);

      tabbedPane.addTab("Selecci\u00f3n", topPanel);
      tabbedPane.addTab("Realizaci\u00f3n", buildRealizationPanel());
   }

   /**
    * Used at construction and again from buildSelectionQuery; buildTable may keep the existing
    * browse, and the bottom fields are reset either way.
    */
   JComponent buildRealizationPanel()
   {
      buildTable();

      totalField.set(AppConstants.CERO);
      paymentFormRealizationField.set(null);
      paymentNameRealizationField.set(null);
      // PaymentTypeField shows "Caja" for a null type, so this field is not blank after the reset.
      managementRealizationField.set(null);
      managementCodeRealizationField.set(null);
      managementNameRealizationField.set(null);

      JPanel p = new JPanel(new BorderLayout());
      p.add(collectionTable, BorderLayout.CENTER);
      p.add(bottomPanel, BorderLayout.SOUTH);
      return p;
   }

   /**
    * On the selection tab this applies the filters and moves to the realization tab. On the
    * realization tab it opens the realization dialog only when rows are selected, creating the
    * dialog once and reusing it. Any other tab index is treated as impossible.
    */
   @Override
   public void onLoad()
   {
      if (tabbedPane.getSelectedIndex() == 0)
      {
	 applySelection();
	 tabbedPane.setSelectedIndex(1);
      }
      else if (tabbedPane.getSelectedIndex() == 1)
      {
	 if (owner.searchPanel.collectionTable.hasSelections())
	 {
	    if (realizationHandler == null)
	       realizationHandler = new CollectionDialog(owner);
	    realizationHandler.showCentered();
	 }
      }
      else
	 throw new AssertionError();
   }

   /**
    * The panel may close only from the selection tab; on the realization tab it refuses and queues
    * focus to clientField.
    */
   @Override
   public boolean canClose()
   {
      if (tabbedPane.getSelectedIndex() == 0)
	 return true;
      else if (tabbedPane.getSelectedIndex() == 1)
      {
	 UiHelper.requestFocusLater(clientField);
	 return false;
      }
      else
	 throw new AssertionError();
   }

   /**
    * After the condition is current, the browse is positioned with a key row of SITUACION "0" plus
    * CLIENTE when a client is given, and the total starts again from zero.
    */
   void applySelection()
   {
      buildSelectionQuery();

      Row query = new Row();
      query.addColumn("SITUACION");

      if (clientField.get() != null)
      {
	 query.addColumn("CLIENTE");
	 query.setValueByName("CLIENTE", clientField.get());
      }

      query.setValueByName("SITUACION", "0");

      totalField.setDecimal(AppConstants.CERO);
      collectionTable.sortByColumn("CLIENTE", query);
      collectionTable.focusCurrentCell();
   }

   /**
    * Returns without work when the bindings match lastQuery. Otherwise it puts a fresh realization
    * panel in tab 1 and builds the condition text. For example, with no payment form, Giro and
    * Pagaré ticked, status "P" and no other filters, the text is "(F.TIPO=1 OR F.TIPO=4) AND
    * IMPAGADO=NULL".
    */
   void buildSelectionQuery()
   {
      Row query = getBindings();
      if (query.equals(lastQuery))
	 return;

      // Refresh tab from query of "Selecci\u00f3n"
      tabbedPane.setComponentAt(1, buildRealizationPanel());
      Object val;
      StringBuilder where = new StringBuilder();
      // A payment form code overrides the type checkboxes, which are then ignored.
      if ((val = paymentFormField.get()) != null)
      {
	 where.append("FORMAPAGO=" + val);
      }
      else
      {
	 ArrayList types = new ArrayList();
	 for (int i = 1; i <= 5; i++)
	 {
	    if (query.getBooleanByName("FPAGT" + i))
	       types.add(i);
	 }
	 // With no type ticked, PaymentMethodLoader adds to this same list the codes it reads and
	 // ticks the matching checkboxes in the bindings.
	 if (types.isEmpty())
	 {
	    try
	    {
	       new PaymentMethodLoader
		  (this, this, query, types).execute();
	    }
	    catch (SQLException e)
	    {
	       printError(e);
	    }
	 }
	 // If the list is still empty the first part is TRUE, because every later part starts with "
	 // AND " and needs a left operand.
	 if (types.size() > 0)
	 {
	    where.append("(F.TIPO=" + types.get(0));
	    for (int i = 1; i < types.size(); i++)
	       where.append(" OR F.TIPO=" + types.get(i));
	    where.append(")");
	 }
	 else
	    where.append("TRUE");
      }
      // Only "P" and "I" are expected from the status choice; any other value raises an
      // AssertionError.
      if ((val = statusCombo.get()) != null)
      {
	 if (val.equals("P"))
	    where.append(" AND IMPAGADO=NULL");
	 else if (val.equals("I"))
	    where.append(" AND IMPAGADO<>NULL");
	 else
	    throw new AssertionError();
      }
      // Date bounds are inclusive and written as quoted text from the field value.
      if ((val = dateFromField.get()) != null)
	 where.append(" AND FECHAVEN>='" + val + "'");
      if ((val = dateToField.get()) != null)
	 where.append(" AND FECHAVEN<='" + val + "'");
      // The "#" type matches rows without GESTIPO and ignores any code; other types filter on
      // GESTIPO and, when a code is given, on GESCODIGO.
      if ((val = managementTypeCombo.get()) != null)
      {
	 if (val.equals("#"))
	    where.append(" AND GESTIPO=NULL");
	 else
	 {
	    where.append(" AND GESTIPO='" + val + "'");
	    if ((val = managementCodeField.get()) != null)
	       where.append(" AND GESCODIGO=" + val);
	 }
      }
      // Amount bounds apply to the unrounded CAMBIO*IMPORTE. A bound of 10.01 therefore keeps a
      // row worth 10.005 out, although its rounded column shows 10.01.
      if ((val = amountFromField.getDecimal()) != null)
	 where.append(" AND CAMBIO*IMPORTE>=" + val);
      if ((val = amountToField.getDecimal()) != null)
	 where.append(" AND CAMBIO*IMPORTE<=" + val);
      // The condition text is passed to the browse built earlier in this call.
      collectionTable.setOrderClause(where.toString());

      // A new Row built from the bindings becomes the reference that later calls compare against.
      lastQuery = new Row(query);
   }

   /**
    * When there is no current row, the detail fields keep their previous values.
    */
   final void loadSelectedDetails()
   {
      Row current = collectionTable.copyCurrentRow();
      if (current == null)
	 return;

      paymentFormRealizationField.set(current.getValueByName("FORMAPAGO"));
      paymentNameRealizationField.set(current.getValueByName("F.NOMBRE"));
      managementRealizationField.set(current.getValueByName("GESTIPO"));
      managementCodeRealizationField.set(current.getValueByName("GESCODIGO"));
      managementNameRealizationField.set(current.getValueByName("G.NOMBREF"));
   }

   /**
    * Each selected row is rounded before it is added. Two rows of IMPORTE 10.005 at CAMBIO 1 give
    * 10.01 + 10.01 = 20.02, not 20.01, which matches the amounts shown in the browse.
    */
   final void updateTotal()
   {
      BigDecimal total = AppConstants.CERO;
      for (Row realization: (ArrayList<Row>) collectionTable.getSelections())
      {
	 BigDecimal exchange = realization.getDecimal("CAMBIO");
	 total = total.add
	    (realization.getDecimal("IMPORTE").multiply(exchange).setScale(2, RoundingMode.HALF_UP));
      }
      totalField.set(total);
   }

   @Override
   public void showMenu()
   {
      // The menu only applies on the realization tab and needs a current row.
      if (tabbedPane.getSelectedIndex() != 1)
	 return;

      Row collection = collectionTable.copyCurrentRow();
      if (collection == null)
	 return;

      String fraccionar = "Fraccionar Cobro                     ";
      String consultar =  "Consultar Cobro                      ";

      // The menu dialog is created once; later calls reuse it with the same two options.
      if (menuDialog == null)
      {
	 menuDialog = new OptionDialog
	    (getApp(), "Realizaci\u00f3n de Cobros - Menu");
	 menuDialog.addStringOption(fraccionar);
	 menuDialog.addStringOption(consultar);
      }

      Object selection = menuDialog.showAndGetSelection();
      // The choice is matched by equals against the same padded strings used as options, so a
      // label change affects both places.
      if (fraccionar.equals(selection))
      {
	 // Existing selections trigger a confirmation; answering No leaves the menu without splitting.
	 if (collectionTable.hasSelections() && !Dialogs.confirm
	     (this, "Realizaci\u00f3n de Cobros - Fracci\u00f3n",
	      "Ha seleccionado cobros para su realizaci\u00f3n." +
	      " Si decide fraccionar un cobro, tendr\u00e1" +
	      " que repetir la selecci\u00f3n.\n\n\u00bf Desea continuar ?",
	      "S\u00ed", "No", Dialogs.QUESTION))
	    return;

	 if (fractionDialog == null)
	    fractionDialog = new FractionDialog(owner);
	 // The limit passed to FractionDialog is the same rounded amount the browse shows for this
	 // row, and setCollection also opens the dialog.
	 BigDecimal exchange = collection.getDecimal("CAMBIO");
	 BigDecimal maxAmount = collection.getDecimal("IMPORTE")
	    .multiply(exchange).setScale(2, RoundingMode.HALF_UP);
	 fractionDialog.setCollection
	    ((Integer) collection.getValueByName("CODIGO"),
	     maxAmount);
      }
      else if (consultar.equals(selection))
      {
	 // Opens the COBROS form with the current row.
	 getApp().runForm("COBROS", collection);
      }
   }

   /**
    * Called after a split or a realization: clears the total and reloads the browse.
    */
   final void resetRealization()
   {
      totalField.setDecimal(AppConstants.CERO);
      collectionTable.reload();
   }

   /**
    * After the inherited reset, every FORMASPAGOT code with REMESAS=FALSE ticks its FPAGT
    * checkbox, matching the rule PaymentMethodLoader applies when none are ticked.
    */
   @Override
   public void clearToDefaults()
   throws SQLException
   {
      super.clearToDefaults();
      Row query = getBindings();
      PreparedStatement s = getConnection().prepareStatement
	 ("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO");
      s.setFetchSize(5);
      ResultSet r = s.executeQuery();
      while (r.next())
      {
	 query.setValueByName("FPAGT" + r.getObject(1), Boolean.valueOf(true));
      }
      s.close();
   }
}
