/*
 * Imports accounting entries and their lines from batches of rows. A call whose only argument is
 * null starts an import: it resets the entry tracking and locks the accounts, daily totals,
 * entries and lines tables exclusively. Each later call gets a list of nine-field rows. A change
 * of entry number inserts an entry header through entryForm, and each row then inserts a line
 * through lineForm under that header. The last entry number, its date, its generated code and the
 * line counter persist across calls, so one entry can span batches.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class APUNTES_IMPORTAR extends SQLProcedure {
  private Integer lastEntryId;
  private Integer entryId;
  private XDate entryDate;
  private int lineNumber;
  private PreparedStatement accountUpdate;
  private FRM_ASIENTOS entryForm;
  private FRM_APUNTES lineForm;

  @Override
  public void run(XArray args) throws SQLException {
    if (args.size() != 1) {
      throw new SQLException();
    }
    XArray dataList = (XArray)args.iterator().next();
    // A null list is the start call: no forms are touched, and the locks are held until the
    // surrounding transaction ends.
    if (dataList == null) {
      lastEntryId = null;
      lineNumber = 0;
      Statement statement = createStatement();
      String[] tables = {"CUENTAS","ACUMDIA","ASIENTOS","APUNTES"};
      try {
        for (int i = 0; i < tables.length; i++) {
          statement.executeUpdate("LOCK TABLE " + tables[i] + " IN EXCLUSIVE MODE");
        }
      }
      finally {
        statement.close();
      }
      return;
    }
    // Both forms are created and initialized once and reused by later batches.
    if (lineForm == null) {
      entryForm = new FRM_ASIENTOS();
      entryForm.init(this);
      lineForm = new FRM_APUNTES();
      lineForm.init(this);
    }
    if (accountUpdate == null) {
      // Run once per line with the counterpart account as the key; a row count of zero means no
      // such account, and the counterpart is then stored as null.
      accountUpdate = prepareStatement("UPDATE CUENTAS WHERE CODIGO=?");
    }
    entryForm.configure();
    for (XArray oneline : (Iterable<XArray>)dataList) {
      Iterator<Object> iter = oneline.iterator();
      // Row fields in order: entry number, date, account, side, amount, counterpart, concept,
      // document, notes.
      Integer entryNo = (Integer)iter.next();
      XDate date = (XDate)iter.next();
      String account = (String)iter.next();
      String side = (String)iter.next();
      BigDecimal amount = (BigDecimal)iter.next();
      String contra = (String)iter.next();
      Integer concept = (Integer)iter.next();
      String document = (String)iter.next();
      String notes = (String)iter.next();
      // Consecutive rows with the same entry number share one header. A repeated number that is
      // not consecutive starts a new header.
      if (lastEntryId == null || !lastEntryId.equals(entryNo)) {
        lineNumber = 1;
        lastEntryId = entryNo;
        entryDate = date;
        SQLRow entryRow = entryForm.getRow();
        entryRow.set("FECHA",date);
        entryRow.set("DIARIO",Integer.valueOf(1));
        entryForm.insert();
        // The header code is read back from the form row after insert and used as ASIENTO for
        // every line of this entry.
        entryId = (Integer)entryRow.get("CODIGO");
      }
      // Every line of an entry must carry the header's date.
      if (!date.equals(entryDate)) {
        throw new SQLException(
            "El asiento " + lastEntryId + " tiene apuntes con fechas distintas.");
      }
      accountUpdate.setObject(1,contra);
      if (accountUpdate.executeUpdate() == 0) {
        contra = null;
      }
      // A concept of 0 is stored as null.
      if (concept != null && concept.intValue() == 0) {
        concept = null;
      }
      Boolean esDebe;
      // Only "D" and "H" are accepted; any other side aborts the batch.
      if (side.equals("D")) {
        esDebe = Boolean.TRUE;
      }
      else if (side.equals("H")) {
        esDebe = Boolean.FALSE;
      }
      else {
        throw new SQLException("Tipo de apunte erróneo en el asiento " + entryNo);
      }
      try {
        lineForm.configure();
        SQLRow lineRow = lineForm.getRow();
        lineRow.set("ASIENTO",entryId);
        // Lines are numbered 1, 2, 3… within each entry.
        lineRow.set("LINEA",Integer.valueOf(lineNumber++));
        lineRow.set("FECHA",date);
        lineRow.set("CUENTA",account);
        lineRow.set("CONCEP",concept);
        lineRow.set("DOCUM",document);
        lineRow.set("CONTRAP",contra);
        lineRow.set("ESDEBE",esDebe);
        lineRow.set("VALOR",amount);
        lineRow.set("OBSERV",notes);
        lineForm.insert();
      }
      catch (SQLException ex) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("\n        Asiento: " + entryNo);
        sb.append("\n          Fecha: " + date);
        sb.append("\n         Cuenta: " + account);
        sb.append("\n     Debe/Haber: " + side);
        sb.append("\n        Importe: " + amount);
        sb.append("\n  Contrapartida: ");
        if (contra != null) {
          sb.append(contra);
        }
        sb.append("\n       Concepto: ");
        if (concept != null) {
          sb.append(concept);
        }
        sb.append("\n      Documento: ");
        if (document != null) {
          sb.append(document);
        }
        sb.append("\n  Observaciones: ");
        if (notes != null) {
          sb.append(notes);
        }
        throw new SQLException(ex.getMessage() + sb.toString());
      }
    }
  }

  @Override
  public void close() throws SQLException {
    close(accountUpdate);
    accountUpdate = null;
    close(entryForm);
    close(lineForm);
  }
}
