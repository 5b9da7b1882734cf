/*
 * Exports letter data as one row per client. The header row has 11 client columns and then 20
 * groups of six document columns. nextRow reads a client row and then the document rows after it
 * (those with a null CLIENTE). It writes up to 20 documents and consumes but drops the rest.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class LetterRowSource extends RowSource {
  private SQLQuery query;
  
  final ReceivablesLetterReport report;


  LetterRowSource (ReceivablesLetterReport report, PrintContext context, 
      Connection con, Row params) throws IOException {
    super (context);
    this.report = report;

    query = report.buildQuery (con, params);
    
    addCell ("Cliente");
    addCell ("Nombre Fiscal");
    addCell ("Nombre Comercial");
    addCell ("Domicilio");
    addCell ("Domicilio 2");
    addCell ("C.Postal");
    addCell ("Población");
    addCell ("Provincia");
    addCell ("País");
    addCell ("Total");
    addCell ("Moneda Total");
    
    for (int n = 1; n <= 20; n++) {
      addCell (n + "-Vencimiento");
      addCell (n + "-Factura");
      addCell (n + "-Fecha Factura");
      addCell (n + "-Importe");
      addCell (n + "-Moneda");
      addCell (n + "-Situación");
    }
    
    endRow();
  }


  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext()) {
      return false;
    }
    
    // A row with a null CLIENTE where a client row is expected ends the export.
    Integer code = (Integer) query.get ("CLIENTE");
    if (code == null) {
      return false;
    }
    
    addCell (code);
    addCell (query.get ("NOMBREF"));
    addCell (query.get ("NOMBREC"));
    addCell (query.get ("DOMICILIO"));
    addCell (query.get ("DOMICILIO2"));
    addCell (query.get ("CPOSTAL"));
    addCell (query.get ("POBLACION"));
    addCell (query.get ("PROVINCIA"));
    addCell (query.get ("PAIS"));
    addCell (query.get ("IMPORTE"));
    addCell (query.get ("MONEDA"));
    
    // Moves past the client row to its first document.
    query.next();
    int nDocs = 0;
    while (query.hasNext() && (query.get ("CLIENTE") == null)) {
      // Documents past the twentieth are skipped so cells stay under the header columns; for
      // example, 23 documents write 20 groups and drop 3.
      if (++nDocs <= 20) {
        addCell (query.get ("FECHAVEN"));
        addCell (query.get ("DOCUMENTO"));
        addCell (query.get ("FECHADOC"));
        addCell (query.get ("IMPORTE"));
        addCell (query.get ("MONEDA"));
        addCell (query.get ("SITUACION"));
      }
      query.next();
    }
    
    endRow();
    return true;
  }

}
