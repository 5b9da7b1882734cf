/*
 * Lists bank contacts and builds their BankForm. The static buildDefinition describes the bank
 * lookup dialog over CONTACTOS joined to BANCOS, and printRecords runs the FichasBancos report.
 */
package app.ui;

public class BankList extends ContactFormWindow
{
  protected BankForm form;

  public BankList( Application a, AccountingParams m )
    { this( a, m, true ); }

  /**
   * With show false, createDataForm and finishDataForm are skipped so the caller can run them
   * later; createDataForm must come first because it creates form.
   */
  public BankList( Application a, AccountingParams m, boolean show )
  {
    super( a, m );

    setExportEnabled( true );
    if (show)
    {
      createDataForm();
      finishDataForm();
    }
  }

  protected void createDataForm()
    { form = new BankForm(this); }

  protected void finishDataForm()
  {
    // Clears any redirect form before the fields are built; buildExtraFields needs form, so
    // createDataForm must run first.
    form.setRedirectForm( (DataForm) null );
    form.buildExtraFields();
  }

  public static LookupDialog buildDefinition( Application a, AccountingParams m )
  {
    LookupDialog r =
      new LookupDialog( a, "Bancos", "CONTACTOS", "TIPO,CODIGO", 1 );

    r.addColumn("CODIGO","Código",m.getSummaryLevel(),"TIPO,CODIGO");
    r.addLookupColumn( "NOMBREF", "Nombre", 35, "TIPO,NOMBREF,CODIGO" );
    r.addRelatedColumn( "CODIGO", "CODIGO", "BANCOS B" );
    // These keys load the B columns that AccountKeyFormatter and RemainingRiskCalculator read; the
    // account column width of 23 fits 20 digits plus three hyphens.
    r.setKey( "B.ENTIDAD" );
    r.setKey( "B.SUCURSAL" );
    r.setKey( "B.DCONTROL" );
    r.setKey( "B.NCUENTA" );
    r.addColumnWithFormat( "Cuenta", 23, new AccountKeyFormatter() );
    r.setKey( "B.RLIMITE" );
    r.setKey( "B.RACTUAL" );
    r.addSizedColumnWithFormat( "Riesgo Disp.", 9, 2, new RemainingRiskCalculator() );
    r.addRelatedColumn( "TIPO,CODIGO", "TIPO,CODIGO", "BANCOS" );

    return r;
  }

  @Override
  public void printRecords()
    { getOwnerWindow().runReport( "FichasBancos", params ); }

  /**
   * Empty hook, called from BankForm.buildExtraFields between the Bancarios and Observaciones
   * tabs.
   */
  protected void attachTabs( TabbedPanel p )
  { }
}
