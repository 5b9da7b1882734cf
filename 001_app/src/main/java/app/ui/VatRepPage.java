package app.ui;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.UnwrappingHolder;

/**
 * Output VAT register page with customer contacts, an extra Cobros tab and a ticket range.
 */
class VatRepPage extends VatRegisterForm
{
  private IntegerField ticketStart = new IntegerField(6);
  private IntegerField ticketEnd = new IntegerField(6);
  final VatBookPanel owner25;
  
  VatRepPage(VatBookPanel owner)
  {
    super(owner, "IVAREP", "Registro de IVA Repercutido", "Cobros");
    owner25 = owner;
    setExtraTabEnabled(true);
    // Contact lookups on this page use type "C".
    accountTypeHolder = new UnwrappingHolder("C");
    configure();
    UiHelper.setupFocusOrder(codeField, taxIdField, ivaBase1, exemptBase);
  }
  
  @Override
  protected void fillSaveArgs(Row args)
  {
    super.fillSaveArgs(args);
    // Ticket fields are saved as TICKETINI and TICKETFIN.
    args.addColumn("TICKETINI", ticketStart);
    args.addColumn("TICKETFIN", ticketEnd);
  }

  @Override
  public void configure()
  {
    super.configure();
    // A change of date copies the date into the period field.
    addChangeListener(dateField, new RefreshCollectTask(this, this));
    // One updater instance serves both the exchange and amount fields.
    AccountKeyUpdater updater = new AccountKeyUpdater(this, this);
    addChangeListener(owner25.exchangeField, updater);
    addChangeListener(owner25.amountField, updater);
    // The period is required yet disabled, so only the date change fills it.
    makeRequired(periodField);
    setFieldEnabled(typeField, false);
    setFieldEnabled(periodField, false);
    setFieldLabel(codeField, "Cliente");
    // The retention percent starts from the company's VAT params.
    setValue(retentionPercent, owner25.company.getVatParams().get());
  }

  // Ticket range only applies to regime "T"
  @Override
  protected void refreshTabState()
  {
    super.refreshTabState();
    // A null regime also disables the ticket fields.
    boolean ts = "T".equals(regimeHolder.get());
    setFieldEnabled(ticketStart, ts);
    setFieldEnabled(ticketEnd, ts);
  }
  
  @Override
  protected void buildFields()
  {
    FallbackHolder currency = new FallbackHolder(currencyHolder);
    Row record = new Row();
    record.addColumn("TIPO", accountTypeHolder);
    record.addColumn("CODIGO", codeField);
    record.addColumn("NOMBREF", nameField);
    record.addColumn("CUENTA", accountHolder);
    addLinkedField("TIPO,CODIGO", record, "CONTACTOS", "Cliente");
    addLinkedForeignKey("CODIGO", record, "ContactosPorTipo", "CONCOD");
    Row client = new Row();
    client.addColumn("CODIGO", codeField);
    client.addColumn("IVA", ivaTypeField);
    client.addColumn("REQUIV", requiresIvaField);
    client.addColumn("MONEDA", currency);
    client.addColumn("FORMAPAGO", new DefaultFallbackHolder(paymentMethodField));
    // The customer's payment days feed the form's day fields, which the day checks then validate.
    client.addColumn("DFPAGO1", new DefaultFallbackHolder(startDayField, null));
    client.addColumn("DFPAGO2", new DefaultFallbackHolder(endDayField, null));
    addLinkedField("CODIGO", client, "CLIENTES");
    // The currency falls back to the default currency and is checked against MONEDAS.
    addUniqueKey(currency, new FallbackHolder(defaultCurrencyHolder), "MONEDAS");
  }

  @Override
  protected void buildExtraTab()
  {
    owner25.tabs.addTab(" Cobros ", owner25.collectPage.buildPanel());
  }

  @Override
  public void printReport()
  {
    // Printing is skipped when the form has errors or is read only.
    if (hasErrors() || isReadOnly()) return;
    VatPrintJob report = (VatPrintJob)getMainFrame().getReport("IvaRepFacturas");
    // Arguments must follow the exact order of VatPrintJob.print.
    report.print(owner25.codeField.getValue(), owner25.exchangeField.getStringValue(),
      owner25.amountField.getValue(), dateField.getDate(), (String)accountTypeHolder.get(), 
      codeField.getValue(), ivaBase1.getValue(), ivaPercent1.getValue(), ivaAmount1.getValue(), 
      surchargePercent1.getValue(), surchargeAmount1.getValue(), ivaBase2.getValue(), 
      ivaPercent2.getValue(), ivaAmount2.getValue(), surchargePercent2.getValue(), 
      surchargeAmount2.getValue(), ivaBase3.getValue(), ivaPercent3.getValue(), ivaAmount3.getValue(), 
      surchargePercent3.getValue(), surchargeAmount3.getValue(), exemptBase.getValue(), 
      prepaymentDiscount.getValue(), totalBase.getValue(), retentionBase.getValue(), 
      retentionPercent.getValue(), retentionAmount.getValue(), totalInvoice.getValue(), 
      paymentMethodField.getValue(), startDayField.getValue(), endDayField.getValue(), 
      rectifiedDocsField.getFlag(), receiptField.getFlag(), deferredField.getFlag());
  }

  @Override
  protected FormPanel2 buildDatesPanel()
  {
    FormPanel2 datesPanel = super.buildDatesPanel();
    datesPanel.addLabeledText("Ticket Inicio:", ticketStart, " Fin:");
    datesPanel.addComponent(ticketEnd);
    return datesPanel;
  }

  @Override
  public void buildLayout()
  {
    super.buildLayout();
    // Importes goes before the last tab, so with three tabs it lands at index 2.
    owner25.tabs.insertTab("Importes", null, owner25.amountsPage.createPanel(), null, owner25.tabs.getTabCount()-1);
  }
}
