/*
 * Dialog where the user picks a client, loads that client's pending receipts into a grid, selects
 * several and opens GroupCollectionDialog to group them. The first accept, made while the client
 * field is enabled, loads the receipts and locks the client. Later accepts need at least two
 * selections and show the group dialog, which is created once and then reused. Moving the grid
 * cursor refreshes the read-only management fields through ManagementRefresher, and grid refreshes
 * recompute the selected total through TotalUpdater. Closing while a client is loaded clears back
 * to client entry instead of closing.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleHolder;

class CollectionsDialog extends DbActionDialog {
  final PendingGroupingDialog parent;

  /**
   * Assigned in syncBorder, not in the constructor, as a ManagementTypeField that shows the type
   * letter as its label.
   */
  CodeTextField managementTypeField;
  // Cliente
  CodeTextField clientField;
  private CodeTextField clientNameField;
  /**
   * Bound to the client's MONEDA by the CLIENTES lookup row in applyLinks; CurrencyCheck reads it
   * and accepts only 1.
   */
  SimpleHolder currencyField;
  // Cobros
  BrowsePanel receiptGrid;
  // Resumen
  DecimalField totalField;
  // Gestión
  private CodeTextField managementCodeField;
  private CodeTextField managementNameField;
  // Ventana de grupo para cobros
  private GroupCollectionDialog groupDialog;

  CollectionsDialog(PendingGroupingDialog app) {
    super(app);
    parent = app;

    // Cliente
    clientField = new IntegerField(app.year.getSummaryLevel());
    clientNameField = new CodeTextField(40);
    currencyField = new SimpleHolder();
    // Resumen
    totalField = new DecimalField(9, 2);
    // Gestión
    managementCodeField = new IntegerField(app.year.getSummaryLevel());
    managementNameField = new CodeTextField(40);

    // Diálogo
    setResizable(true);
    // Accept runs in two steps (onLoad), so the dialog stays open after it; the toolbar menu
    // button (confirm) opens the current receipt.
    setConfirmEnabled(true);

    // Estructura
    syncBorder();
    // syncBorder has to run before buildLayout, because it creates managementTypeField and
    // buildLayout places that field in the summary panel.
    applyLinks();
    buildTable();
    buildLayout();
  }

  private void syncBorder() {
    managementTypeField = new ManagementTypeField(this, 9);
    managementTypeField.setEnabled(false);
    managementCodeField.setEnabled(false);
    managementNameField.setEnabled(false);
    totalField.setEnabled(false);
  }

  private void applyLinks() {
    getBindings().addColumn("CLIENTE", clientField);

    ContactFormWindow.addContactsByType(this,
      clientField, clientNameField,
      "CLIENTES", "Cliente");

    Row record = new Row();
    record.addColumn("CODIGO", clientField);
    record.addColumn("MONEDA", currencyField);
    // The lookup row maps CLIENTES.CODIGO to the client field and MONEDA to currencyField. This is
    // where CurrencyCheck's value comes from.
    showError("CODIGO", record, "CLIENTES");

    addRequired(clientField, "Cliente");
    showResult(new CurrencyCheck(this, this));
  }

  void buildTable() {
    receiptGrid = new BrowsePanel(7, getConnection(), "COBROS", "CODIGO", 2, true);
    receiptGrid.setMinVisibleRows(6);
    receiptGrid.addBooleanField("FECHAVEN", "Vencimiento", "SITUACION,CLIENTE,FECHAVEN,CODIGO");
    receiptGrid.addChoiceField("DOCUMENTO", "Documento", 20);
    receiptGrid.addField("FORMAPAGO", "", 2);
    receiptGrid.addFilter("FORMAPAGO", "CODIGO", "FORMASPAGO F");
    receiptGrid.addWideField("F.NOMBRE", "Forma Pago", 19);
    receiptGrid.addRangeField("IMPORTE", "Importe", 9, 2);
    // IMPAGADO and IMPAGASTO are loaded so that CollectionStatusFormatter can derive the
    // one-letter "I" column from them.
    receiptGrid.addColumn("IMPAGADO");
    receiptGrid.addColumn("IMPAGASTO");
    receiptGrid.addLookupField("I", 1, new CollectionStatusFormatter(this));
    // GESTIPO and GESCODIGO are read by showManagement and by GroupCollectionDialog.showCentered
    // to prefill the grouping.
    receiptGrid.addColumn("GESTIPO");
    receiptGrid.addColumn("GESCODIGO");
    receiptGrid.addFilter("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
    receiptGrid.addColumn("G.NOMBREF");
    receiptGrid.buildRows();
    // Cursor moves refresh the management fields, and grid refreshes recompute the total of the
    // selected receipts.
    receiptGrid.addCursorListener(new ManagementRefresher(this));
    receiptGrid.addRefreshListener(new TotalUpdater(this));
  }

  void buildLayout() {
    // Cliente
    GridFormPanel panel1 = new GridFormPanel();
    panel1.setBorder(new LabeledBorder());
    panel1.addLabeledPair("Cliente:", clientField, clientNameField);
    panel1.addIcon(Icons.acceptIcon);
    this.addEnterKeyListeners(new JComponent[] {
      clientField
    });

    // Resumen
    FormPanel panel2 = new FormPanel();
    panel2.setBorder(new LabeledBorder());
    panel2.addRow("Gestión:", managementTypeField, managementCodeField, managementNameField);
    panel2.addSpacer();
    panel2.addRow("Total:", totalField);

    // Estructura
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(panel1, BorderLayout.NORTH);
    panel.add(receiptGrid, BorderLayout.CENTER);
    panel.add(panel2, BorderLayout.SOUTH);
    getContentPane().add(panel);
  }

  @Override
  public void onLoad() throws SQLException {
    // An enabled client field means the loading step. The client is locked only after loadReceipts
    // returns, so a client with no receipts stays editable.
    if (clientField.isEnabled()) {
      loadReceipts();
      clientField.setEnabled(false);
    }
    else {
      // Grouping needs at least two selected receipts. A single selection or none fails here with
      // a message.
      if (receiptGrid.getSelections().size() < 2) {
        throw new SQLException("Hay que seleccionar al menos 2 cobros.");
      }
      else if (groupDialog == null) {
        groupDialog = new GroupCollectionDialog(parent);
      }
      groupDialog.showCentered();
    }
  }

  @Override
  public boolean canClose() {
    // With no client loaded the dialog may close. Otherwise it clears back to client entry and
    // stays open.
    if (clientField.isEnabled()) {
      return true;
    }
    else {
      clearFields();
      return false;
    }
  }

  void loadReceipts() throws SQLException {
    Row record = new Row();
    record.addColumn("SITUACION");
    record.addColumn("CLIENTE");
    // The filter row limits the grid to receipts of the chosen client with SITUACION "0". It is
    // passed with FECHAVEN to sortByColumn after the total is zeroed.
    record.setValueByName("SITUACION", "0");
    record.setValueByName("CLIENTE", clientField.get());
    totalField.setDecimal(BigDecimal.valueOf(0l));
    receiptGrid.sortByColumn("FECHAVEN",record);
    // No pending receipts throws, which leaves onLoad before the client field is disabled.
    if (!receiptGrid.hasRows()) {
      throw new SQLException("El cliente seleccionado no tiene cobros pendientes.");
    }
    else {
      receiptGrid.focusCurrentCell();
    }
  }

  final void showManagement() {
    // When there is no current row, copyCurrentRow gives null and the management fields keep their
    // previous values.
    Row record = receiptGrid.copyCurrentRow();
    if (record != null) {
      managementTypeField.set(record.getValueByName("GESTIPO"));
      managementCodeField.set(record.getValueByName("GESCODIGO"));
      managementNameField.set(record.getValueByName("G.NOMBREF"));
    }
  }

  /**
   * Each amount is rounded to 2 decimals HALF_UP before it is added, e.g. 10.005 + 2.5 gives 10.01
   * + 2.50 = 12.51. No selections gives AppConstants.CERO.
   */
  final void updateTotal() {
    BigDecimal total = AppConstants.CERO;

    for(Row record : (ArrayList<Row>) receiptGrid.getSelections()) {
      total = total.add(record.getDecimal("IMPORTE").setScale(2, RoundingMode.HALF_UP));
    }

    totalField.set(total);
  }

  @Override
  public void showMenu() {
    Row record = receiptGrid.copyCurrentRow();
    // Opens the COBROS form with the current receipt row, and does nothing when no row is current.
    if (record != null) getApp().runForm("COBROS", record);
  }

  final void resetTotals() {
    // Called from GroupCollectionDialog.init. It zeroes the total and reloads the grid so the
    // grouped receipts can be shown afresh.
    totalField.setDecimal(AppConstants.CERO);
    receiptGrid.reload();
  }

  @Override
  public void clearToDefaults() throws SQLException {
    super.clearToDefaults();
    clearFields();
  }

  private void clearFields() {
    // Re-enabling the client field makes the next onLoad a loading step again. The query, the
    // management fields and the total are then blanked.
    clientField.setEnabled(true);
    UiHelper.requestFocus(clientField);
    receiptGrid.resetQuery();
    managementTypeField.set(null);
    managementCodeField.set(null);
    managementNameField.set(null);
    totalField.set(null);
  }
}
