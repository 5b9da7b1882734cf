/*
 * Toggles the reviewed flag of accounting lines and returns the account's resulting reviewed
 * balance. One call form names a single line with the values the caller last saw, and the line is
 * first checked against them. The other form names an account and a flag and toggles every
 * matching line of that account. Each toggle moves the line's amount in the accumulated totals
 * from the old flag to the new one, then updates REPASO. The account's RDEBE-RHABER is loaded into
 * the single returned row, and the work is committed.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class APUNTES_REPASAR extends SQLResultSetProcedure {
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("REPASO",Types.DECIMAL);
  }
  private PreparedStatement lineQuery;
  private PreparedStatement reviewUpdate;
  private PreparedStatement accountQuery;
  private PreparedStatement reviewQuery;
  private Statement lockStatement;
  private APUNTE_ACUMULAR accumulator;
  /**
   * Set by loadAccountReview and cleared by next, so each run yields one row.
   */
  private boolean done = false;
  private final SQLRow returnRow = newReturnRow(rowType);

  @Override
  public void run(XArray args) throws SQLException {
    Iterator<Object> iter = args.iterator();
    Object arg1 = iter.next();
    // An Integer first argument selects the single-line form: entry, line, account, debit flag,
    // amount and current reviewed flag. Otherwise the arguments are an account and the flag whose
    // lines are toggled.
    if (arg1 instanceof Integer) {
      Integer entryNo = (Integer)arg1;
      Integer lineNo = (Integer)iter.next();
      String account = (String)iter.next();
      Boolean debe = (Boolean)iter.next();
      BigDecimal amount = (BigDecimal)iter.next();
      Boolean reviewed = (Boolean)iter.next();
      assert !iter.hasNext();
      checkLineUnchanged(entryNo,lineNo,account,debe,amount,reviewed);
      toggleReview(entryNo,lineNo,account,debe.booleanValue(),amount,reviewed.booleanValue());
      loadAccountReview(account);
    }
    else {
      String account = (String)arg1;
      boolean review = ((Boolean)iter.next()).booleanValue();
      assert !iter.hasNext();
      reviewLines(account,review);
      loadAccountReview(account);
    }
    // Commits only after the balance is read. An exception from any step skips the commit.
    commit();
  }

  private void checkLineUnchanged(
      Integer entryNo,
      Integer lineNo,
      String account,
      Boolean debe,
      BigDecimal amount,
      Boolean reviewed) throws SQLException {
    if (lineQuery == null) {
      String cmd =
          "SELECT EXCLUSIVE CUENTA,ESDEBE,VALOR,REPASO FROM APUNTES " +
          "WHERE ASIENTO=? AND LINEA=?";
      lineQuery = prepareStatement(cmd);
    }
    lineQuery.setObject(1,entryNo);
    lineQuery.setObject(2,lineNo);
    ResultSet rs = lineQuery.executeQuery();
    // The line is expected to exist, and its four values must equal what the caller saw, or the
    // toggle is refused.
    rs.next();
    if (!equals(account,rs.getObject("CUENTA")) ||
        !equals(debe,rs.getObject("ESDEBE")) ||
        !equals(amount,rs.getObject("VALOR")) ||
        !equals(reviewed,rs.getObject("REPASO"))) {
      throw new SQLException("El apunte seleccionado ha sido modificado por otro usuario.");
    }
  }

  private void toggleReview(
      Integer entryNo,
      Integer lineNo,
      String account,
      boolean debe,
      BigDecimal amount,
      boolean reviewed) throws SQLException {
    if (accumulator == null) {
      accumulator = new APUNTE_ACUMULAR();
      accumulator.init(this);
    }
    // The amount is first withdrawn under the old flag and then added under the new flag, so the
    // totals move from one reviewed state to the other.
    accumulator.runRepaso(account,debe,amount.negate(),reviewed);
    accumulator.runRepaso(account,debe,amount,!reviewed);
    if (reviewUpdate == null) {
      String cmd = "UPDATE APUNTES SET REPASO=? WHERE ASIENTO=? AND LINEA=?";
      reviewUpdate = prepareStatement(cmd);
    }
    int idx = 1;
    reviewUpdate.setObject(idx++,Boolean.valueOf(!reviewed));
    reviewUpdate.setObject(idx++,entryNo);
    reviewUpdate.setObject(idx++,lineNo);
    // A row count of zero for the line aborts after the totals have already been adjusted.
    if (reviewUpdate.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  private void loadAccountReview(String account) throws SQLException {
    if (accountQuery == null) {
      String cmd = "SELECT RDEBE-RHABER FROM CUENTAS WHERE CODIGO=?";
      accountQuery = prepareStatement(cmd);
    }
    accountQuery.setObject(1,account);
    ResultSet rs = accountQuery.executeQuery();
    rs.next();
    // The value is the account's reviewed debit minus reviewed credit after the toggles.
    returnRow.set("REPASO",rs.getBigDecimal(1));
    done = true;
  }

  private void reviewLines(String account, boolean review) throws SQLException {
    if (lockStatement == null) {
      lockStatement = createStatement();
    }
    // Both tables are locked exclusively before scanning, so the bulk toggle sees no concurrent
    // changes to lines or account totals.
    lockStatement.executeUpdate("LOCK TABLE APUNTES IN EXCLUSIVE MODE");
    lockStatement.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
    if (reviewQuery == null) {
      String cmd =
          "SELECT ASIENTO,LINEA,ESDEBE,VALOR,REPASO FROM APUNTES " +
          "WHERE CONCEP<>2 AND CONCEP<>3 AND REPASO=? " +
          "ORDER BY CUENTA INDEX CUENTA=?";
      reviewQuery = prepareStatement(cmd);
    }
    reviewQuery.setObject(1,Boolean.valueOf(review));
    reviewQuery.setObject(2,account);
    ResultSet rs = reviewQuery.executeQuery();
    while (rs.next()) {
      toggleReview(
          (Integer)rs.getObject("ASIENTO"),
          (Integer)rs.getObject("LINEA"),
          account,
          rs.getBoolean("ESDEBE"),
          rs.getBigDecimal("VALOR"),
          review);
    }
  }

  @Override
  public SQLRow next() {
    boolean leido = done;
    done = false;
    return leido ? returnRow : null;
  }

  @Override
  public void close() throws SQLException {
    // Statements are nulled after closing so a later run prepares them again.
    close(lineQuery);
    lineQuery = null;
    close(reviewUpdate);
    reviewUpdate = null;
    close(accountQuery);
    accountQuery = null;
    close(lockStatement);
    lockStatement = null;
    close(reviewQuery);
    reviewQuery = null;
    close(accumulator);
  }
}
