package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;


public class UpgradeDatabase708 extends DatabaseVersionUpdater
{

  public UpgradeDatabase708(Application ownerApp)
  {
    super(ownerApp,"7.0.8");
  }


  public void applyChanges()
  {
    requireAdminForUpgrade();
    addUpdate("7.0.8",new UpgradeDatabase708Step(this));
  }


  public static void upgrade(Connection conn, ReportSettings newOwner)
    throws SQLException
  {
    syncMenus(conn,newOwner);
    DatabaseInitializer.ensureInitialized(conn);
  }


  private static void syncMenus(Connection conn, ReportSettings newOwner)
    throws SQLException
  {
    Statement stmt;
    ResultSet rset;

    stmt= conn.createStatement();
    Set<String> definedMenus;
    HashSet<String> installedMenus= new HashSet<String>();
    try
    {
      stmt.setFetchSize(1000);
      rset= stmt.executeQuery("SELECT CODIGO FROM MENUS");

      definedMenus= newOwner.getMenuCodes();
      while (rset.next()) installedMenus.add(rset.getString(1));
      rset.close();
    }
    finally
    {
      stmt.close();
    }
    XArray wastedMenus= new XArray();

    // With installed codes {A,B} and defined codes {B,C}, A is deleted here and C is inserted
    // below.
    for (String code: installedMenus)
    {
      if (!definedMenus.contains(code)) wastedMenus.add(code);
    }
    // Each procedure is called only when there is at least one code to delete or insert.
    if (wastedMenus.size()>0)
    {
      PreparedStatement pstmt= conn.prepareStatement("CALL MULTI_DELETE ('MENUS','CODIGO',?)");
      try
      {
        pstmt.setObject(1,wastedMenus);
        pstmt.executeUpdate();
      }
      finally
      {
        pstmt.close();
      }
    }


    // The same array is cleared and reused for codes that are defined but not installed.
    wastedMenus.clear();
    for (String code: definedMenus)
    {
      if (!installedMenus.contains(code)) wastedMenus.add(code);
    }
    if (wastedMenus.size()>0)
    {
      PreparedStatement pstmt= conn.prepareStatement("CALL MULTI_INSERT ('MENUS','CODIGO',?)");
      try
      {
        pstmt.setObject(1,wastedMenus);
        pstmt.executeUpdate();
      }
      finally
      {
        pstmt.close();
      }
    }
  }


  /**
   * Supplies the MainMenu whose codes define the expected set of menus.
   */
  protected ReportSettings requireProgramNotOlder()
  {
    return new MainMenu();
  }

  private void requireAdminForUpgrade()
  {
    addUnsupportedVersion("4.7");
    addUpdate("7.0.7.1",new UpgradeCountryCode());
  }
}
