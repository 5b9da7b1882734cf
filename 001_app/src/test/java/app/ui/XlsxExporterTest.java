/*
 * Builds a one-row MOV table in a fresh database, exports a query over it through DbCommandLine's
 * xls command and reads the workbook back with fastexcel. The checks cover the header of column
 * names and that the integer, text, decimal and date values land in number, string and date cells.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;

import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * "bd4 xls URL login password FILE.xlsx query" writes the query's rows with their types.
 */
class XlsxExporterTest {
  static final String DB = "ENGSTOXLS";
  final File xlsx = new File(DB + ".xlsx");

  @AfterEach
  void cleanUp() {
    DemoCompany.deleteTree(new File(DB));
    xlsx.delete();
  }

  @Test
  void writesRowsWithTypes() throws Exception {
    // Removes leftovers of an earlier run before the database is created.
    cleanUp();
    DatabaseCreator.createDatabase(DB, false);
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    c.setAutoCommit(false);
    c.createStatement().executeUpdate(
        "CREATE TABLE MOV (NUM INTEGER NOT NULL, TXT CHAR(20), AMOUNT DECIMAL(2), DAY DATE, PRIMARY KEY (NUM))");
    PreparedStatement ins = c.prepareStatement("INSERT INTO MOV (NUM, TXT, AMOUNT, DAY) VALUES (?, ?, ?, ?)");
    ins.setInt(1, 7);
    ins.setString(2, "Cobro");
    ins.setBigDecimal(3, new BigDecimal("120.50"));
    ins.setObject(4, new XDate(20240305));
    ins.executeUpdate();
    c.commit();
    c.close();

    // Arguments in order: command, database, login, password, output file, query.
    DbCommandLine.main(new String[] {"xls", DB, "DBA", "SQL", xlsx.getPath(),
        "SELECT NUM, TXT, AMOUNT, DAY FROM MOV"});

    try (ReadableWorkbook wb = new ReadableWorkbook(xlsx)) {
      List<Row> rows = wb.getFirstSheet().read();
      // The header is read at index 1 and the single data row at index 2.
      assertEquals(3, rows.size());
      assertEquals("NUM,TXT,AMOUNT,DAY", rows.get(1).stream().map(cell -> cell.getText())
          .collect(Collectors.joining(",")));
      Row data = rows.get(2);
      assertEquals(CellType.NUMBER, data.getCell(0).getType());
      assertEquals(7, data.getCell(0).asNumber().intValue());
      assertEquals(CellType.STRING, data.getCell(1).getType());
      // compareTo ignores scale, so 120.50 and a read-back 120.5 compare equal.
      assertEquals(0, new BigDecimal("120.50").compareTo(data.getCell(2).asNumber()));
      // The XDate 20240305 written above must come back as 5 March 2024.
      assertEquals(java.time.LocalDate.of(2024, 3, 5), data.getCell(3).asDate().toLocalDate());
    }
  }
}
