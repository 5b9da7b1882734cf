package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Bank contact editor whose bank columns live in BANCOS, joined to the contact by CODIGO.
 */
public class BankForm extends ContactBaseForm
{
  private TextField iban = new TextField(34,true);
  private TextField entity = new AccountField(4,true);
  private TextField branch = new AccountField(4,true);
  private TextField checkDigit = new AccountField(2);
  private TextField account = new AccountField(10,true);
  private TextField bic = new TextField(11,true);
  private TextField riskDays = new NumberField(3);

  /**
   * Package-private so RiskUpdater can read and write the risk figures.
   */
  DecimalField riskLimit = new DecimalField(9,2);
  DecimalField riskCurrent = new DecimalField(9,2);
  DecimalField riskAvailable = new DecimalField(9,2);

  private TextField creditorId = new TextField(35,true);
  private TextField remittanceSuffix = new TextField(3);
  private TextField remittanceFill = new TextField(20);
  private TextField domiciliationSuffix = new TextField(3);
  private TextField domiciliationSeries = new TextField(4,true);
  private TextField chequeFormat = new NumberField(2);
  private TextField chequeFormatText = new TextField(40);
  private TextField promissoryFormat = new NumberField(2);
  private TextField promissoryFormatText = new TextField(40);

  final BankList owner;

  BankForm( BankList owner )
  {
    super( owner, "BANCOS", "Bancos" );
    this.owner = owner;

    // ledgerAccount and code must exist before configureQuery, which maps code to CODIGO and
    // attaches the account lookup to ledgerAccount.
    ledgerAccount = new TextFieldEnhancer( owner.entity );
    code = new ZeroPaddedField2( ledgerAccount, owner.entity.getVatParams() );
    configureQuery();
  }

  @Override
  protected void configureQuery()
  {
    super.configureQuery();

    setLookupQuery( "CODIGO,NOMBREF,NOMBREC,DNICIF", "ContactosPorTipo" );

    Record r = new Record();
    addFieldMappings(r);
    addJoinedTable( "CODIGO", r, "BANCOS" );

    setCodeLookup( chequeFormat, chequeFormatText, "FORTALONARIO", "Formato Cheque" );
    setCodeLookup( promissoryFormat, promissoryFormatText, "FORTALONARIO", "Formato Cheque" );

    addAccountLookup( ledgerAccount, "Cuenta" );
    BankAccountHighlighter.attach(this,entity,branch,checkDigit,account);

    // Defaults fill new records; riskCurrent only gets an initial value and stays read-only, as
    // does riskAvailable, which RiskUpdater computes.
    setDefaultValue( riskLimit, Money.CERO );
    setDefaultValue( riskDays, Integer.valueOf(0) );
    setDefaultValue( remittanceSuffix, "000" );
    setDefaultValue( domiciliationSuffix, "000" );

    setInitialValue( riskCurrent, Money.CERO );
    setEditable( riskCurrent, false );
    setEditable( riskAvailable, false );
    // Recalculates the available risk whenever the limit changes
    onChange( riskLimit, new RiskUpdater(this,this) );
  }

  /**
   * Binds BANCOS columns to the form fields; TIPO and CODIGO carry the contact key.
   */
  private void addFieldMappings( Record r )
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
    // Enter on the end date jumps to the IBAN on the Bancarios tab.
    AppResources.addEnterFocusHandler(endDate,new JComponent[]{iban});

    FormPanel p = new FormPanel();
    p.setBorder( new LineBorder() );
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
    r.setBorder( new LineBorder("Gestión Remesas") );
    r.addLabeledField( "Riesgo Límite:", riskLimit );
    r.addLabeledRow( " Riesgo Actual:", riskCurrent );
    r.addLabeledField( "Días Riesgo:", riskDays );
    r.addLabeledRow( "''  Disponible:", riskAvailable );

    FormPanel rm = new FormPanel();
    rm.setBorder( new LineBorder("Remesas a Disco") );
    rm.addLabeledRow( "ID Acreedor:", creditorId );
    rm.addLabeledRow( "Sufijo Banco:", remittanceSuffix );
    rm.addText( " CCC no Domiciliados:" );
    rm.addComponent( remittanceFill );

    FormPanel d = new FormPanel();
    d.setBorder( new LineBorder() );
    d.addLabeledField( "Pagos Domiciliados - Sufijo Banco:", domiciliationSuffix );
    d.addLabeledField( " Serie Pagarés:", domiciliationSeries );

    FormPanel f = new FormPanel();
    f.setBorder( new LineBorder("Formatos") );
    f.addLabeledPair( "Cheque:", chequeFormat, chequeFormatText );
    f.addLabeledPair( "Pagaré:", promissoryFormat, promissoryFormatText );
    f.addIcon( Icons.saveIcon );
    owner.registerLookupFields( new JComponent[]{ promissoryFormat } );

    SplitPanel s = new SplitPanel(true);
    s.add( p );
    s.add( r );
    s.add( rm );
    s.add( d );
    s.add( f, 1 );

    tabs.addTab( "General", buildAddressPanel() );
    tabs.addTab( "Bancarios", s );
    // Tabs added by a subclass land between Bancarios and Observaciones.
    owner.attachTabs( tabs );
    tabs.addTab( "Observaciones", notes );
    tabs.addTab( "Documentos", buildDetailTab() );

    JPanel panel = new JPanel( new BorderLayout() );
    panel.add( buildContactPanel(), "North" );
    panel.add( tabs, "Center" );

    // The whole editor is placed into the owning window's content pane.
    owner.getContentPane().add( panel );
  }
}
