/*
 * Shows, read only, the collections tied to the VAT record open in the owner's repPage, keyed by
 * ANYO, SERIE, NUMERO and COBRO and linked to that page as parent. Each selected row's COBRO code
 * drives a COBROS lookup that fills the payment date, management type and management code. The
 * type and code then key a CONTACTOS lookup that fills the name. buildPanel stacks the browse
 * table over a details strip, and showMenu opens the full COBROS form for the selected collection.
 */
package app.ui;

import javax.swing.JComponent;
import lib.util.SimpleHolder;

class CollectPage extends TableLookupForm
{
  private CodeTextField dateField = new DateField();
  /**
   * Shared by both lookup rows, as GESTIPO and as TIPO, so the type the COBROS row fills in is
   * also the contact type that keys the CONTACTOS row; each value it receives rewrites
   * managementField's text.
   */
  private SimpleHolder typeHandler;
  /**
   * Package visible because CollectTypeLabeler writes its label text; the user can't edit it
   * because it is disabled below.
   */
  CodeTextField managementField = new CodeTextField(9);
  private CodeTextField codeField;
  private CodeTextField nameField;
  final VatBookPanel bookPanel;
  
  CollectPage(VatBookPanel owner)
  {
    super(owner, "COBROSIVA", "Cobros");
    bookPanel = owner;
    // Its width follows the company's summary level.
    codeField = new IntegerField(bookPanel.company.getSummaryLevel());
    nameField = new CodeTextField(33);
    setReadOnly(true);
    typeHandler = new CollectTypeLabeler(this, owner);
    Row record = getRecord();
    record.addColumn("ANYO");
    record.addColumn("SERIE");
    record.addColumn("NUMERO");
    record.addColumn("COBRO");
    setKeyColumns("ANYO,SERIE,NUMERO,COBRO");
    linkParent(owner.repPage);
    Row collectRecord = new Row();
    // Bound to the record's own COBRO holder, so this lookup uses the collection code of the
    // current row.
    collectRecord.addColumn("CODIGO", getRecord().holderOf("COBRO"));
    collectRecord.addColumn("FECHAPAG", dateField);
    collectRecord.addColumn("GESTIPO", typeHandler);
    collectRecord.addColumn("GESCODIGO", codeField);
    showError("CODIGO", collectRecord, "COBROS");
    Row contactRecord = new Row();
    // Reuses typeHandler and codeField from the row above, so the contact key is the management
    // type and code that the COBROS row filled in.
    contactRecord.addColumn("TIPO", typeHandler);
    contactRecord.addColumn("CODIGO", codeField);
    contactRecord.addColumn("NOMBREF", nameField);
    showError("TIPO,CODIGO", contactRecord, "CONTACTOS");
    setComponentEnabled(managementField, false);
    // The page is view only: insert, save, delete and print are all turned off.
    setInsertAction(false);
    setSaveAction(false);
    setDeleteAction(false);
    setPrintEnabled(false);
    BrowsePanel detailPanel = getTable();
    detailPanel.addFilter("COBRO", "CODIGO", "COBROS");
    detailPanel.addBooleanField("COBROS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,COBRO");
    detailPanel.addChoiceField("COBROS.DOCUMENTO", "Documento", 20);
    detailPanel.addColumn("COBROS.SITUACION");
    detailPanel.addColumn("COBROS.GRUPO");
    detailPanel.addLookupField("Situación", 9, new CollectSituationLabeler(this, owner));
    detailPanel.addField("COBROS.FORMAPAGO", "", 2);
    detailPanel.addFilter("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
    detailPanel.addWideField("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
    detailPanel.addRangeField("COBROS.IMPORTE", "Importe", 9, 2);
  }

  final JComponent buildPanel()
  {
    GridFormPanel formPanel = new GridFormPanel();
    formPanel.setBorder(new LabeledBorder());
    formPanel.addLabeledField("Gestión:", managementField);
    formPanel.addComponent(codeField);
    formPanel.addComponent(nameField);
    formPanel.addText("  Fecha Pago:");
    formPanel.addComponent(dateField);
    StackPanel stack = new StackPanel(true);
    stack.add(getTable(), 1);
    stack.add(formPanel);
    return stack;
  }

  // Opens the linked collection in its own form
  @Override
  public void showMenu()
  {
    // A row with no COBRO value opens nothing.
    if (!getRecord().isNullByName("COBRO"))
    {
      // The COBROS form gets a single CODIGO parameter holding this row's collection code.
      Row params = new Row("CODIGO");
      params.setValueByName("CODIGO", getRecord().getValueByName("COBRO"));
      getApplication().runForm("COBROS", params);
    }
  }
}
