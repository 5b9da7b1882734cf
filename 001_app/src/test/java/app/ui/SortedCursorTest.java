/*
 * Builds an in-process database with a three-row currency table and checks how SortedCursor, and
 * the grid built on it, move through that table in CODIGO order. One static connection, opened in
 * createDatabase, is shared by every test and closed before the database directory is deleted. The
 * row passed to open is bound to the cursor, and copyKeyTo and query pass key values through it.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * The record navigation every form shares (first, next, find by key) through the forms'
 * SortedCursor, on a currency table of an in-process database.
 */
class SortedCursorTest {
  static final String DB = "FWCURSOR";
  static Connection c;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Deleting any directory left by an earlier run lets the database be created afresh.
    DemoCompany.deleteTree(new File(DB));
    DatabaseCreator.createDatabase(DB, false);
    c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    Statement s = c.createStatement();
    // The primary key on CODIGO orders the three codes EUR, GBP, USD, which every walk below
    // expects.
    s.executeUpdate("CREATE TABLE MONEDAS (CODIGO CHAR(3) NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
    s.executeUpdate("INSERT INTO MONEDAS (CODIGO, NOMBRE) VALUES ('EUR', 'Euro')");
    s.executeUpdate("INSERT INTO MONEDAS (CODIGO, NOMBRE) VALUES ('GBP', 'Libra')");
    s.executeUpdate("INSERT INTO MONEDAS (CODIGO, NOMBRE) VALUES ('USD', 'Dolar')");
    s.close();
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    c.close();
    DemoCompany.deleteTree(new File(DB));
  }

  static SortedCursor open(Row row) throws Exception {
    SortedCursor cursor = new SortedCursor(c);
    // Apart from the table, the bound row and CODIGO, the arguments are 0 and nulls, as for the
    // grid's query runner below.
    cursor.open("MONEDAS", row, 0, "CODIGO", null, null, null, null, null);
    return cursor;
  }

  @Test
  void walksFromTheFirstRecordAndFindsByKey() throws Exception {
    Row row = new Row("CODIGO", "NOMBRE");
    SortedCursor cursor = open(row);
    assertTrue(row.isBoundTo(cursor));
    cursor.seekFirst();
    // After seekFirst, each previous() returns true and steps one key on: first EUR, then GBP.
    assertTrue(cursor.previous());
    assertEquals("EUR", cursor.valueOf("CODIGO"));
    assertTrue(cursor.previous());
    cursor.copyKeyTo(row);
    assertEquals("GBP", row.getValueByName("CODIGO"));
    // Find by key: the position moves to the typed key and the walk goes on from there.
    row.setValueByName("CODIGO", "USD");
    // query moves to the key held in the bound row, so USD becomes current; it is the last key, so
    // previous() then returns false.
    cursor.query(row);
    assertEquals("USD", cursor.valueOf("CODIGO"));
    assertFalse(cursor.previous());
    cursor.close();
  }

  /** The grid's page buttons: Página Siguiente shows the rows after the page, Página Anterior those before. */
  @Test
  void thePageButtonsOfAGridGoForwardAndBack() throws Exception {
    // A one-element array lets the panel built on the event thread be read back here.
    BrowsePanel[] g = new BrowsePanel[1];
    FormTestApp.onEdt(() -> {
      g[0] = new BrowsePanel(2, c, "MONEDAS", "CODIGO", 0, false);
      g[0].addChoiceField("CODIGO", "Código", 3, "CODIGO");
      g[0].buildRows();
      g[0].queryRunner.open("MONEDAS", g[0].currentRow, 0, "CODIGO", null, null, null, null, null);
      g[0].loadFirstPage();
    });
    assertEquals("EUR", g[0].getCell(0, 0).get());
    FormTestApp.onEdt(g[0].nextButton::doClick);
    // The page after the first one holds GBP and USD, two rows, matching the 2 given to the panel.
    assertEquals("GBP USD", g[0].getCell(0, 0).get() + " " + g[0].getCell(0, 1).get());
    FormTestApp.onEdt(g[0].prevButton::doClick);
    assertEquals("EUR GBP", g[0].getCell(0, 0).get() + " " + g[0].getCell(0, 1).get());
  }

  @Test
  void aRowOfAnotherLayoutIsNotBound() throws Exception {
    SortedCursor cursor = open(new Row("CODIGO", "NOMBRE"));
    assertFalse(new Row("CODIGO").isBoundTo(cursor));
    // A cursor that was never opened has no row bound to it, even one of the same layout.
    assertFalse(new Row("CODIGO", "NOMBRE").isBoundTo(new SortedCursor(c)));
  }
}
