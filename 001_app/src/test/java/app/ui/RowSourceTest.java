/*
 * Builds an anonymous RowSource over a temporary .xlsx file, the way ReportThread.runExcel drives
 * it. Its instance initializer writes the header row, and each nextRow call writes one account row
 * until the iterator runs out. The loop counts the calls that return true, and close runs in
 * finally. The file is then read back with fastexcel to check the header text, a text cell, the
 * type and value of a balance, and that a null balance leaves its cell empty.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * The Excel destination as ReportThread.runExcel drives it: a row source writes its header, then
 * one row per nextRow until it returns false, and is closed.
 */
class RowSourceTest
{
  @TempDir
  File dir;

  @Test
  void exportRowsKeepTheirTypes() throws Exception
  {
    File file = new File(dir, "cuentas.xlsx");
    // The second account has a null balance, which is what the last assertion checks.
    Object[][] accounts = {{"430000", "Clientes", new BigDecimal("1234.56")}, {"572000", "Bancos", null}};
    RowSource source = new RowSource(new PrintContext(file))
    {
      private final Iterator<Object[]> rows = List.of(accounts).iterator();

      {
        addCell("Código");
        addCell("Nombre");
        addCell("Saldo");
        endRow();
      }

      @Override
      public boolean nextRow() throws IOException
      {
        if(!rows.hasNext())
        {
          return false;
        }
        // Cells are added in array order, null included, so each column lines up with the header.
        for(Object value : rows.next())
        {
          addCell(value);
        }
        endRow();
        return true;
      }
    };
    int count = 0;
    try
    {
      while(source.nextRow())
      {
        count++;
      }
    }
    finally
    {
      // The workbook is read only after close has run.
      source.close();
    }
    assertEquals(2, count);

    try(InputStream in = new FileInputStream(file); ReadableWorkbook workbook = new ReadableWorkbook(in))
    {
      List<Row> rows = workbook.getFirstSheet().read();
      // Three rows: the header plus the two accounts.
      assertEquals(3, rows.size());
      assertEquals("Código|Nombre|Saldo", rows.get(0).stream().map(c -> c.getRawValue()).collect(Collectors.joining("|")));
      assertEquals("Clientes", rows.get(1).getCellAsString(1).get());
      assertEquals(CellType.NUMBER, rows.get(1).getCell(2).getType());
      // compareTo ignores scale, so a value read back as 1234.56 or 1234.560 both pass.
      assertEquals(0, new BigDecimal("1234.56").compareTo(rows.get(1).getCellAsNumber(2).get()));
      // A null added as a cell must give either no cell or an EMPTY one.
      assertFalse(rows.get(2).getOptionalCell(2).filter(c -> c.getType() != CellType.EMPTY).isPresent());
    }
  }
}
