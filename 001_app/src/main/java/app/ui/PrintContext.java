package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import lib.util.XDate;
import lib.util.XTime;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * Hoja Excel (.xlsx) que se escribe fila a fila, como {@link CsvWriter}: cada
 * valor ocupa la celda siguiente de la fila en curso y {@link #endRow} pasa a
 * la fila siguiente. Los números, fechas, horas y lógicos se guardan con su
 * tipo; cualquier otro valor como texto.
 */
public final class PrintContext {
  /** Filas que se acumulan en memoria antes de volcarlas al fichero. */
  private static final int FLUSH_ROWS = 1000;

  private final OutputStream output;
  private final Workbook workbook;
  private final Worksheet sheet;
  private int row;
  private int column;

  public PrintContext(File file) throws IOException {
    output = new FileOutputStream(file);
    workbook = new Workbook(output, "Cont", "4.0");
    sheet = workbook.newWorksheet("Hoja1");
  }

  /** Escribe un texto en la celda siguiente. */
  public void writeString(String value) {
    if (value != null) {
      sheet.value(row, column, value);
    }
    column++;
  }

  /**
   * Escribe un valor en la celda siguiente con su tipo. Un null deja la celda
   * vacía.
   */
  public void write(Object value) {
    if (value == null || value instanceof String) { writeString((String) value); return; }
    if (value instanceof Number) { sheet.value(row, column, (Number) value); }
    else if (value instanceof Boolean) { sheet.value(row, column, (Boolean) value); }
    else if (value instanceof XDate) { writeDate((Date) value, "dd/mm/yyyy"); }
    else if (value instanceof XTime) { writeDate((Date) value, "hh:mm:ss"); }
    else if (value instanceof Date) { writeDate((Date) value, "dd/mm/yyyy hh:mm:ss"); }
    else { sheet.value(row, column, value.toString()); }
    column++;
  }

  private void writeDate(Date value, String format) {
    // java.sql dates and times refuse toInstant, so the instant goes through a plain Date.
    sheet.value(row, column, new Date(value.getTime()));
    sheet.style(row, column).format(format).set();
  }

  /** Termina la fila en curso. */
  public void endRow() throws IOException {
    row++;
    column = 0;
    if (row % FLUSH_ROWS == 0) {
      sheet.flush();
    }
  }

  /** Termina el libro y cierra el fichero. */
  public void close() throws IOException {
    try {
      workbook.finish();
    }
    finally {
      output.close();
    }
  }
}
