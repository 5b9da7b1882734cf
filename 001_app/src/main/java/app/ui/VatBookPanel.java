/*
 * Window for the output VAT register, IVAREP. It holds the main register page, a collections page
 * linked to it and an amounts page. Field initializers build these after the superclass
 * constructor. The constructor body then wraps repPage in the tax frame, clears its redirect form
 * and builds its layout. createDefinition builds the search dialog over IVAREP, joining contacts
 * as X and series as S.
 */
package app.ui;

public class VatBookPanel extends InvoiceTaxForm
{
  VatRepPage repPage = new VatRepPage(this);
  /**
   * Must stay after repPage, because CollectPage links to owner.repPage in its own constructor.
   */
  CollectPage collectPage = new CollectPage(this);
  LineAmountsForm amountsPage = new LineAmountsForm(this);
  
  public VatBookPanel(Application frame, AccountingParams params)
  {
    super(frame, params);
    taxForm = new DerivedInternalFrame(this, repPage);
    repPage.setRedirectForm(null);
    repPage.buildLayout();
  }
  
  public static LookupDialog createDefinition(Application frame, AccountingParams params)
  {
    LookupDialog dialog = new LookupDialog(frame, "Registro de IVA Repercutido", "IVAREP", "ANYO,SERIE,NUMERO");
    dialog.addColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
    dialog.addKeyColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
    dialog.addColumn("NUMERO", "Nº", 6, "ANYO,SERIE,NUMERO");
    dialog.addColumnLabeled("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
    dialog.setKey("CONTIP");
    dialog.addColumn("CONCOD", "", params.getSummaryLevel(), "ANYO,CONTIP,CONCOD,SERIE,NUMERO");
    // Contacts are joined as X on CONTIP,CONCOD matching TIPO,CODIGO, which supplies the customer
    // name column.
    dialog.addRelatedColumn("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
    dialog.addLookupNumericColumn("X.NOMBREF", "Cliente", 30);
    addTaxColumns(dialog, false);
    // Series are joined as S on SERIE matching CODIGO, which supplies S.NOMBRE for the search.
    dialog.addRelatedColumn("SERIE", "CODIGO", "IVASREP S");
    dialog.setKey("S.NOMBRE");
    dialog.addAdvancedSearch("SERIE,S.NOMBRE", "CODIGO,NOMBRE", 
      frame.getSearchDialog("IVASREP"), new Object[0]);
    dialog.addAdvancedSearch("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", 
      frame.getSearchDialog("ContactosPorTipo"), new Object[0]);
    return dialog;
  }
}
