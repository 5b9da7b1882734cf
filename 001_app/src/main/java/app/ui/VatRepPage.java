/*
 * Register page for output VAT invoices, with the contact type fixed to customers ("C"). It adds
 * ticket start and end fields that are saved as TICKETINI and TICKETFIN and enabled only for
 * register type T. The document date is locked and follows the registration date, both when that
 * date changes and just before saving. The customer lookup fills the VAT and surcharge toggles,
 * currency, payment method and fixed days. The page prints through the IvaRepFacturas report and
 * adds the Cobros and Importes tabs to the book panel.
 */
package app.ui;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.UnwrappingHolder;

class VatRepPage extends VatRegisterForm
{
  /**
   * Editable only for register type T; their values reach the save call through fillSaveArgs.
   */
  private IntegerField ticketStart = new IntegerField(6);
  private IntegerField ticketEnd = new IntegerField(6);
  final VatBookPanel bookPanel;
  
  VatRepPage(VatBookPanel owner)
  {
    super(owner, "IVAREP", "Registro de IVA Repercutido", "Cobros");
    bookPanel = owner;
    setPrintEnabled(true);
    // Assigned before configure() is called; buildFields binds this holder to the contact's TIPO
    // column.
    contipHolder = new UnwrappingHolder("C");
    configure();
    UiHelper.addEnterFocusHandler(conceptCode, documentField, ivaBase1, exemptBase);
  }
  
  @Override
  protected void fillSaveArgs(Row args)
  {
    // The base arguments come first, then the two ticket columns.
    super.fillSaveArgs(args);
    args.addColumn("TICKETINI", ticketStart);
    args.addColumn("TICKETFIN", ticketEnd);
  }

  @Override
  public void configure()
  {
    super.configure();
    // After the registration date changes, RefreshCollectTask copies it into documentDate.
    addAfterAction(registerDate, new RefreshCollectTask(this, this));
    // A single updater instance runs after both the series field and the number field.
    AccountKeyUpdater updater = new AccountKeyUpdater(this, this);
    addAfterAction(bookPanel.exchangeField, updater);
    addAfterAction(bookPanel.amountField, updater);
    addRequiredCheck(documentDate, "Fecha");
    // Both document fields are disabled; the date changes only by following registerDate.
    setComponentEnabled(documentField, false);
    setComponentEnabled(documentDate, false);
    addRequiredCheck(conceptCode, "Cliente");
    setDefaultValue(retentionPercent, bookPanel.company.getVatParams().getRetentionPercent());
  }

  @Override
  public void beforeSave() throws java.sql.SQLException
  {
    super.beforeSave();
    // The date field's check copies the date only when the field is left with Enter; the saved
    // document date must follow the registration date however it was left.
    documentDate.set(registerDate.get());
  }

  // Ticket range only applies to regime "T"
  @Override
  protected void refreshTabState()
  {
    super.refreshTabState();
    // A null register type counts as not T, so both ticket fields end up disabled.
    boolean ts = "T".equals(registerType.get());
    setComponentEnabled(ticketStart, ts);
    setComponentEnabled(ticketEnd, ts);
  }
  
  @Override
  protected void buildFields()
  {
    // One FallbackHolder is shared by the customer's MONEDA column and the currency name pair
    // below, so both use the same currency code.
    FallbackHolder currency = new FallbackHolder(currencyCode);
    Row record = new Row();
    record.addColumn("TIPO", contipHolder);
    record.addColumn("CODIGO", conceptCode);
    record.addColumn("NOMBREF", subjectName);
    record.addColumn("CUENTA", subjectHolder);
    // The contact key is the fixed type "C" plus conceptCode.
    addCheckedForeignKey("TIPO,CODIGO", record, "CONTACTOS", "Cliente");
    addLinkedForeignKey("CODIGO", record, "ContactosPorTipo", "CONCOD");
    Row client = new Row();
    client.addColumn("CODIGO", conceptCode);
    client.addColumn("IVA", vatToggle);
    client.addColumn("REQUIV", receiptToggle);
    client.addColumn("MONEDA", currency);
    client.addColumn("FORMAPAGO", new DefaultFallbackHolder(paymentMethod));
    client.addColumn("DFPAGO1", new DefaultFallbackHolder(fixedDay1, null));
    client.addColumn("DFPAGO2", new DefaultFallbackHolder(fixedDay2, null));
    // The customer row is looked up in CLIENTES by conceptCode.
    showError("CODIGO", client, "CLIENTES");
    addKeyPair(currency, new FallbackHolder(currencyName), "MONEDAS");
  }

  @Override
  protected void buildExtraTab()
  {
    // The Cobros tab shows the collections page's panel.
    bookPanel.tabs.addTab(" Cobros ", bookPanel.collectPage.buildPanel());
  }

  @Override
  public void printRecord()
  {
    // Printing is skipped while the form has unsaved changes or is read only.
    if (isChanged() || isReadOnly()) return;
    // The report registered as IvaRepFacturas is cast to VatPrintJob.
    VatPrintJob report = (VatPrintJob)getApplication().getReport("IvaRepFacturas");
    // Arguments follow the print signature's order: invoice key, date, contact, three VAT bands
    // each with surcharge, exempt base, discounts, retention, total, payment method, fixed days
    // and the three texts.
    report.print(bookPanel.codeField.getValue(), bookPanel.exchangeField.getStringValue(),
      bookPanel.amountField.getValue(), registerDate.getDate(), (String)contipHolder.get(), 
      conceptCode.getValue(), ivaBase1.getDecimal(), ivaPercent1.getDecimal(), ivaAmount1.getDecimal(), 
      surchargePercent1.getDecimal(), surchargeAmount1.getDecimal(), ivaBase2.getDecimal(), 
      ivaPercent2.getDecimal(), ivaAmount2.getDecimal(), surchargePercent2.getDecimal(), 
      surchargeAmount2.getDecimal(), ivaBase3.getDecimal(), ivaPercent3.getDecimal(), ivaAmount3.getDecimal(), 
      surchargePercent3.getDecimal(), surchargeAmount3.getDecimal(), exemptBase.getDecimal(), 
      prepaymentDiscount.getDecimal(), financeCharges.getDecimal(), retentionBase.getDecimal(), 
      retentionPercent.getDecimal(), retentionAmount.getDecimal(), totalInvoice.getDecimal(), 
      paymentMethod.getValue(), fixedDay1.getValue(), fixedDay2.getValue(), 
      rectifiedDocs.getNonBlankText(), rectifiedMotive.getNonBlankText(), observations.getNonBlankText());
  }

  @Override
  protected FormPanel buildDatesPanel()
  {
    FormPanel datesPanel = super.buildDatesPanel();
    datesPanel.addLabeledText("Ticket Inicio:", ticketStart, " Fin:");
    datesPanel.addComponent(ticketEnd);
    return datesPanel;
  }

  @Override
  public void buildLayout()
  {
    super.buildLayout();
    // Inserted at index tabCount-1, just before the last tab; for example with four tabs it goes
    // to index 3 and the last tab stays at the end.
    bookPanel.tabs.insertTab("Importes", null, bookPanel.amountsPage.createPanel(), null, bookPanel.tabs.getTabCount()-1);
  }
}
