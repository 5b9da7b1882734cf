/*
 * Edits a bank contact. The constructor installs the ledger account and code fields, then
 * configureQuery binds the BANCOS detail row to the bank fields and adds lookups, format checks,
 * defaults and the risk recalculation. buildExtraFields, run later by BankList, lays the fields
 * out in panels and tabs inside the owner window. Available risk is never stored: it is derived as
 * limit minus current and shown read-only, like the current risk.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BankForm extends ContactBaseForm
{
  /**
   * The sizes 4, 4, 2 and 10 follow the four parts of a 20-digit Spanish CCC, 34 the longest IBAN
   * and 11 a full BIC.
   */
  private CodeTextField iban = new CodeTextField(34,true);
  private CodeTextField entity = new ZeroPaddedField(4,true);
  private CodeTextField branch = new ZeroPaddedField(4,true);
  private CodeTextField checkDigit = new ZeroPaddedField(2);
  private CodeTextField account = new ZeroPaddedField(10,true);
  private CodeTextField bic = new CodeTextField(11,true);
  private CodeTextField riskDays = new IntegerField(3);

  /**
   * Package-visible because RiskUpdater reads the limit and current risk and writes the available
   * risk directly.
   */
  DecimalField riskLimit = new DecimalField(9,2);
  DecimalField riskCurrent = new DecimalField(9,2);
  DecimalField riskAvailable = new DecimalField(9,2);

  private CodeTextField creditorId = new CodeTextField(35,true);
  private CodeTextField remittanceSuffix = new CodeTextField(3);
  private CodeTextField remittanceFill = new CodeTextField(20);
  private CodeTextField domiciliationSuffix = new CodeTextField(3);
  private CodeTextField domiciliationSeries = new CodeTextField(4,true);
  private CodeTextField chequeFormat = new IntegerField(2);
  private CodeTextField chequeFormatText = new CodeTextField(40);
  private CodeTextField promissoryFormat = new IntegerField(2);
  private CodeTextField promissoryFormatText = new CodeTextField(40);

  /**
   * The BankList window that supplies the entity, the content pane, the key listeners and the
   * attachTabs hook.
   */
  final BankList owner;

  BankForm( BankList owner )
  {
    super( owner, "BANCOS", "Bancos" );
    this.owner = owner;

    // The ledger account (the inherited account field) and code must exist before configureQuery,
    // which maps code to CODIGO and attaches the account check to the ledger account.
    super.account = new TextFieldEnhancer( owner.entity );
    code = new AccountSuffixField( super.account, owner.entity.getBankAccountGroup() );
    configureQuery();
  }

  @Override
  protected void configureQuery()
  {
    // The base mappings are set up first, and the bank-specific lookup, detail table and checks
    // follow them.
    super.configureQuery();

    addLookupField( "CODIGO,NOMBREF,NOMBREC,DNICIF", "ContactosPorTipo" );

    // This row binds each BANCOS column to its field, and addDetailTable attaches it keyed by
    // CODIGO.
    Row r = new Row();
    addFieldMappings(r);
    addDetailTable( "CODIGO", r, "BANCOS" );

    // Both format codes are checked against FORTALONARIO, each paired with the text field beside
    // it.
    addCheckedKeyPair( chequeFormat, chequeFormatText, "FORTALONARIO", "Formato Cheque" );
    addCheckedKeyPair( promissoryFormat, promissoryFormatText, "FORTALONARIO", "Formato Pagaré" );

    addRequiredCheck( super.account, "Cuenta" );
    // Attaches BankAccountHighlighter to the four CCC part fields, as ClientBankForm does.
    BankAccountHighlighter.attach(this,entity,branch,checkDigit,account);

    // New banks start with a zero limit, zero days and suffix 000 for both remittances and
    // domiciliations.
    setDefaultValue( riskLimit, AppConstants.CERO );
    setDefaultValue( riskDays, Integer.valueOf(0) );
    setDefaultValue( remittanceSuffix, "000" );
    setDefaultValue( domiciliationSuffix, "000" );

    addDefaultValue( riskCurrent, AppConstants.CERO );
    addDefaultValue( riskAvailable, AppConstants.CERO );
    // Current risk is loaded from RACTUAL but not edited here; available risk has no column and is
    // only computed.
    setComponentEnabled( riskCurrent, false );
    setComponentEnabled( riskAvailable, false );
    // Recalculates the available risk whenever a bank loads or the limit changes
    addAfterAction( riskLimit, new RiskUpdater(this,this) );
  }

  /**
   * riskAvailable and the two format text fields have no column, so they are never saved; TIPO
   * uses the inherited contact type field.
   */
  private void addFieldMappings( Row r )
  {
    r.addColumn( "TIPO", contactType );
    r.addColumn( "CODIGO", code );
    r.addColumn( "IBAN", iban );
    r.addColumn( "ENTIDAD", entity );
    r.addColumn( "SUCURSAL", branch );
    r.addColumn( "DCONTROL", checkDigit );
    r.addColumn( "NCUENTA", account );
    r.addColumn( "BIC", bic );
    r.addColumn( "RLIMITE", riskLimit );
    r.addColumn( "RACTUAL", riskCurrent );
    r.addColumn( "RDIAS", riskDays );
    r.addColumn( "REMIDACR", creditorId );
    r.addColumn( "REMSUFIJO", remittanceSuffix );
    r.addColumn( "REMRELLENO", remittanceFill );
    r.addColumn( "DOMSUFIJO", domiciliationSuffix );
    r.addColumn( "DOMSERIE", domiciliationSeries );
    r.addColumn( "FORCHEQUE", chequeFormat );
    r.addColumn( "FORPAGARE", promissoryFormat );
  }

  @Override
  protected void buildExtraFields()
  {
    // Enter in the inherited end-date field moves focus on to the IBAN field.
    UiHelper.addEnterFocusHandler(endDate,new JComponent[]{iban});

    FormPanel p = new FormPanel();
    p.setBorder( new LabeledBorder() );
    p.addLabeledRow( "Entidad:", entity );
    p.addText( "Sucursal:" );
    p.addComponent( branch );
    p.addText( "DC:" );
    p.addComponent( checkDigit );
    p.addText( "Cuenta:" );
    p.addComponent( account );
    p.addLabeledRow( "IBAN:", iban );
    p.addText( "BIC:" );
    p.addComponent( bic );

    FormPanel r = new FormPanel();
    r.setBorder( new LabeledBorder("Gestión Remesas") );
    r.addLabeledField( "Riesgo Límite:", riskLimit );
    r.addLabeledRow( " Riesgo Actual:", riskCurrent );
    r.addLabeledField( "Días Riesgo:", riskDays );
    r.addLabeledRow( "''  Disponible:", riskAvailable );

    FormPanel rm = new FormPanel();
    rm.setBorder( new LabeledBorder("Remesas a Disco") );
    rm.addLabeledRow( "ID Acreedor:", creditorId );
    rm.addLabeledRow( "Sufijo Banco:", remittanceSuffix );
    rm.addText( " CCC no Domiciliados:" );
    rm.addComponent( remittanceFill );

    FormPanel d = new FormPanel();
    d.setBorder( new LabeledBorder() );
    d.addLabeledField( "Pagos Domiciliados - Sufijo Banco:", domiciliationSuffix );
    d.addLabeledField( " Serie Pagarés:", domiciliationSeries );

    FormPanel f = new FormPanel();
    f.setBorder( new LabeledBorder("Formatos") );
    f.addLabeledPair( "Cheque:", chequeFormat, chequeFormatText );
    f.addLabeledPair( "Pagaré:", promissoryFormat, promissoryFormatText );
    f.addIcon( Icons.saveIcon );
    // promissoryFormat, the last format code, is given the owner's key listeners.
    owner.bindKeyListeners( new JComponent[]{ promissoryFormat } );

    StackPanel s = new StackPanel(true);
    s.add( p );
    s.add( r );
    s.add( rm );
    s.add( d );
    s.add( f, 1 );

    // attachTabs runs between the Bancarios and Observaciones tabs, so a BankList subclass can
    // insert its own tabs there; the base hook adds none.
    tabs.addTab( "General", buildAddressPanel() );
    tabs.addTab( "Bancarios", s );
    owner.attachTabs( tabs );
    tabs.addTab( "Observaciones", notes );
    tabs.addTab( "Documentos", buildDetailTab() );

    JPanel panel = new JPanel( new BorderLayout() );
    panel.add( buildContactPanel(), "North" );
    panel.add( tabs, "Center" );

    // The contact header goes North and the tabs fill the Center of the owner window.
    owner.getContentPane().add( panel );
  }
}
