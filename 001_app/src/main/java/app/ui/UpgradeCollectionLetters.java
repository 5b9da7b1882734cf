/*
 * Schema upgrade step that creates the FORCOBROSCARTA table, adds a unique (TIPO, key) constraint
 * to three type tables, and adds DUAFECHAREG to IVASOP, filled from DUAFECHA. All statements run
 * through one Statement kept in a field; execute creates it and closes it in finally, so the
 * helpers work only while execute is running.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;



public class UpgradeCollectionLetters extends DbUpdateStep
{
  /**
   * Set only inside execute; the helpers use it without checking for null.
   */
  private Statement stmt;

  public UpgradeCollectionLetters()
  {
  }

  public void execute()
    throws SQLException
  {
    stmt= createStatement();
    try
    {
      createCollectionLettersTable();
      addUniqueTypeKey("ACREEDOR");
      addUniqueTypeKey("CLIENTE");
      addUniqueTypeKey("PROVEEDOR");
      extendIvaSopDates();
    }
    finally
    {
      stmt.close();
    }
  }

  private void createCollectionLettersTable()
    throws SQLException
  {
    // The foreign keys need LOGOTIPOS and MEMBRETES to exist already, otherwise this statement
    // fails.
    stmt.executeUpdate("CREATE TABLE FORCOBROSCARTA ("+
      "CODIGO      INTEGER NOT NULL,"+
      "NOMBRE      CHAR(40) NOT NULL,"+
      "FECHA       CHAR(30) NOT NULL,"+
      "LOCALIDAD   CHAR(30) NOT NULL,"+
      "TOTAL       CHAR(30) NOT NULL,"+
      "PAGINA      CHAR(30) NOT NULL,"+
      "TEXTO       LONG CHAR NOT NULL,"+
      "DOCUMENTO   CHAR(30) NOT NULL,"+
      "FECHADOC    CHAR(30) NOT NULL,"+
      "FECHAVEN    CHAR(30) NOT NULL,"+
      "IMPORTE     CHAR(30) NOT NULL,"+
      "SITUACION   CHAR(30) NOT NULL,"+
      "LOGOTIPO    INTEGER,"+
      "MEMBRETE    INTEGER,"+
      "LENGUAJE    CHAR(2) NOT NULL,"+
      "FFECHA      CHAR(30) NOT NULL,"+
      "FFECHAEF    CHAR(30) NOT NULL,"+
      "COMADECIMAL BIT NOT NULL,"+
      "PIE1        LONG CHAR,"+
      "PIE2        LONG CHAR,"+
      "IMPRESORA   CHAR(30),"+
      "PAGMARSUP   INTEGER NOT NULL,"+
      "PAGMARIZQ   INTEGER NOT NULL,"+
      "PAGMARINF   INTEGER NOT NULL,"+
      "PAGMARDER   INTEGER NOT NULL,"+
      "COLORORG    BIT NOT NULL,"+
      "PRIMARY KEY (CODIGO),"+
      "FOREIGN KEY (LOGOTIPO) REFERENCES LOGOTIPOS,"+
      "FOREIGN KEY (MEMBRETE) REFERENCES MEMBRETES,"+
      "UNIQUE (NOMBRE,CODIGO))");
  }

  private void addUniqueTypeKey(String typeKey)
    throws SQLException
  {
    // The table name is the first three letters of the key followed by TIPOS, so "CLIENTE" gives
    // CLITIPOS with UNIQUE (TIPO,CLIENTE).
    stmt.executeUpdate("ALTER TABLE "+
      typeKey.substring(0,3)+"TIPOS ("+
      "ADD UNIQUE (TIPO,"+typeKey+"))");
  }

  private void extendIvaSopDates()
    throws SQLException
  {
    // The unique key moves from DUAFECHA to DUAFECHAREG in one ALTER. Because the old key already
    // made (DUAFECHA,ANYO,SERIE,NUMERO) unique, copying DUAFECHA across keeps the new key unique.
    stmt.executeUpdate("ALTER TABLE IVASOP ("+
      "ADD 48 DUAFECHAREG DATE,"+
      "DROP UNIQUE (DUAFECHA,ANYO,SERIE,NUMERO),"+
      "ADD UNIQUE (DUAFECHAREG,ANYO,SERIE,NUMERO))");
    // The copy into the new column runs under an exclusive lock on IVASOP.
    stmt.executeUpdate("LOCK TABLE IVASOP IN EXCLUSIVE MODE");
    stmt.executeUpdate("UPDATE IVASOP SET DUAFECHAREG=DUAFECHA");
  }
}
