/*
 * Entry point for printing receivables letters. It sets up the client-type filter and the
 * parameter dialog. createRunner returns a LetterDocument for printing, and createExport returns a
 * LetterRowSource. Both read rows from buildQuery.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

public class ReceivablesLetterReport extends ReportBase {
  AccountingParams config;
  TypeFilterPanel clientType;


  public ReceivablesLetterReport (Application owner, AccountingParams config) {
    super (owner, "Impresión de Cartas de Cobros");
    this.config = config;
    clientType = new TypeFilterPanel (owner);
    clientType.removeRow (8);
    clientType.setValue ("TIPOSCLI");
    clearMargins();
    new LetterParamsDialog (this);
  }


  @Override
  public void execute (Row param) {
    RecordFrame form = getFrame();
    form.getBindings().copyFrom (param);
    form.restoreFrame();
  }


  @Override
  public ReportThread createRunner (Row params) {
    return new LetterDocument (this, params);
  }
  
  
  @Override
  public RowSource createExport (PrintContext context, Connection con, Row params) 
      throws IOException {
    return new LetterRowSource (this, context, con, params);
  }


  /**
   * Calls INF_COBROS_CARTAS with eighteen placeholders, filled by eighteen set calls in the same
   * order. The consumers expect each row with a non-null CLIENTE to be followed by that client's
   * document rows, whose CLIENTE is null.
   */
  final SQLQuery buildQuery (Connection con, Row params) {
    SQLQuery q = new SQLQuery (con,
      "CALL INF_COBROS_CARTAS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    int n = 1;
    q.set (n++, params.getValueByName ("CLIENTE"));
    q.set (n++, params.getValueByName ("FVENINI"));
    q.set (n++, params.getValueByName ("FVENFIN"));
    q.set (n++, params.getValueByName ("FDOCINI"));
    q.set (n++, params.getValueByName ("FDOCFIN"));
    q.set (n++, params.getValueByName ("PENDIENTE"));
    q.set (n++, params.getValueByName ("IMPAGADO"));
    q.set (n++, params.getValueByName ("REMESADO"));
    q.set (n++, params.getValueByName ("FORMAPAGO"));
    // Each FPAGT flag is passed as its own parameter here, unlike ArrearsReport, which gathers
    // them into one set.
    q.set (n++, params.getValueByName ("FPAGT1"));
    q.set (n++, params.getValueByName ("FPAGT2"));
    q.set (n++, params.getValueByName ("FPAGT3"));
    q.set (n++, params.getValueByName ("FPAGT4"));
    q.set (n++, params.getValueByName ("FPAGT5"));
    q.set (n++, params.getValueByName ("GESTIPO"));
    q.set (n++, params.getValueByName ("GESCODIGO"));
    q.set (n++, clientType.getSelection());
    q.set (n++, clientType.getItems());
    q.run();
    return q;
  }

}
