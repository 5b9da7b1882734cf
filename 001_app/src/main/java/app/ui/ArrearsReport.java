/*
 * Builds a report for the collection-delay listing. The constructor prepares a client-type filter
 * panel and creates the parameter dialog for this report. createQuery calls the INF_COBROS_DESFASE
 * stored procedure, filling its twelve parameters from the parameter row and the filter panel.
 * createPage and createExport pass the parameters on to the print area and the export row source.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

public class ArrearsReport extends ReportBase {
  AccountingParams config;
  TypeFilterPanel clientType;


  public ArrearsReport (Application owner, AccountingParams config) {
    super (owner, "Listado de Desfase de Cobros");
    this.config = config;
    clientType = new TypeFilterPanel (owner);
    clientType.removeRow (10);
    clientType.setValue ("TIPOSCLI");
    new PendingCollectionsDialog (this);
  }
  
  
  @Override
  public PageSource createPage (Rectangle bounds, Connection con, Row p) {
    return new PendingCollectionsPrintArea (this, bounds, con, p);
  }
  
  
  @Override
  public RowSource createExport (PrintContext context, Connection con, Row p)
      throws IOException {
    return new ClientDelayRows (this, context, con, p);
  }


  @Override
  public SQLQuery createQuery (Connection con, Row params) {
    SQLQuery q = new SQLQuery (con,
      "CALL INF_COBROS_DESFASE (?,?,?,?,?,?,?,?,?,?,?,?)");
    XArray gdiasSet = new XArray();
    // Collects the numbers of the ticked FPAGT1..FPAGT5 boxes into one set, which fills a single
    // parameter; for example, ticking FPAGT1 and FPAGT3 gives [1, 3].
    for (int n = 1; n <= 5; n++) {
      if (params.getBooleanByName ("FPAGT" + n)) {
        gdiasSet.add (Integer.valueOf (n));
      }
    }
    // Positions are 1-based and must follow the placeholder order in the CALL; the twelve set
    // calls fill exactly the twelve placeholders.
    int n = 1;
    q.set (n++, params.getValueByName ("CLIENTE"));
    q.set (n++, params.getValueByName ("FECHAINI"));
    q.set (n++, params.getValueByName ("FECHAFIN"));
    q.set (n++, params.getValueByName ("FORMAPAGO"));
    q.set (n++, gdiasSet);
    q.set (n++, params.getValueByName ("GESTIPO"));
    q.set (n++, params.getValueByName ("GESCODIGO"));
    q.set (n++, params.getValueByName ("IMPORTEINI"));
    q.set (n++, params.getValueByName ("IMPORTEFIN"));
    q.set (n++, params.getValueByName ("DETALLAR"));
    q.set (n++, clientType.getSelection());
    q.set (n++, clientType.getItems());
    q.run();
    return q;
  }

}
