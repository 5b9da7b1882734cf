/*
 * Upgrade step that adds a CODPAIS column to EMPRESAS and sets it to 'ES' on every row. It also
 * inserts account 4721 into CUENTAS unless a row with that code already exists. Both helpers share
 * one Statement, which execute closes in finally.
 */
package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;


public class UpgradeCountryCode extends DbUpdateStep
{
  public UpgradeCountryCode()
  {
  }

  public void execute()
    throws SQLException
  {
    Statement stmt= createStatement();

    try
    {
      addCountryColumn(stmt);
      addIvaAccount(stmt);
    }
    finally
    {
      stmt.close();
    }
  }

  private void addCountryColumn(Statement stmt)
    throws SQLException
  {
    stmt.executeUpdate("ALTER TABLE EMPRESAS (ADD 3 CODPAIS CHAR(2) NOT NULL)");
    stmt.executeUpdate("UPDATE EMPRESAS SET CODPAIS='ES'");
  }

  private void addIvaAccount(Statement stmt)
    throws SQLException
  {
    ResultSet rset;

    rset= stmt.executeQuery("SELECT CODIGO FROM CUENTAS WHERE CODIGO='4721'");
    // Because of the existence check, a second run skips the insert instead of failing on a
    // duplicate key.
    if (!rset.next()) stmt.executeUpdate("INSERT INTO CUENTAS ("+
      "CODIGO,NOMBRE,NIVEL,CACUM)"+
      "VALUES ('4721','IVA soportado RECC no deducido',4,'472')");
  }
}
