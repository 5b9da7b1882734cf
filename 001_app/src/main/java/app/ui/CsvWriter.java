/*
 * Writes values as delimited Cp1252 text that CsvReader can read back. write turns each supported
 * type into text and passes it to writeString. writeString puts the column separator in front,
 * quotes the value when needed and counts the columns of the row. endRow closes the row and resets
 * that count. The separator may hold a '#', which formatPrefix replaces with the number of columns
 * written so far.
 */
package app.ui;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import lib.util.XDate;
import lib.util.XTime;

public class CsvWriter {
  
  // Fuente de datos.
  private Writer writer;
  
  // Separadores y codificaciones.
  private String rowPrefix;
  private char quote;

  private char decimalSep;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  
  // Posición de la escritura.
  private int rowCount;

  // Constructores.
  public CsvWriter(String path, String rowPrefix, char quote, char decimalSep, String dateFormat) throws FileNotFoundException, UnsupportedEncodingException {
    this.rowCount = 0;
    
    this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "Cp1252"));

    this.rowPrefix = rowPrefix;
    this.quote = quote;
    
    this.decimalSep = decimalSep;
    this.dateFormat = new SimpleDateFormat(dateFormat);
    this.timeFormat = new SimpleDateFormat("HH:mm:ss");
  }

  public void close() throws IOException {
    if (writer != null) {
      writer.close();
      writer = null;
    }
  }
  
  public void write(Object value) throws IOException {
    if (value == null) { writeString(""); }
    else if (value instanceof String) { writeString((String) value); }
    else if (value instanceof Integer) { writeString(value.toString()); }
    else if (value instanceof Boolean) { writeString(((Boolean) value).booleanValue() ? "TRUE" : "FALSE"); }
    else if (value instanceof BigDecimal) {
      String str = value.toString();
      // BigDecimal.toString uses '.', so it is swapped for the configured decimal separator; no
      // thousands separators are written.
      if (decimalSep != '.') { str = str.replace('.', decimalSep); }
      writeString(str);
    } else if (value instanceof XDate) { writeString(dateFormat.format((XDate) value)); }
    else if (value instanceof XTime) { writeString(timeFormat.format((XTime) value)); }
    else { throw new AssertionError("Tipo de dato no soportado: " + value.getClass()); }
  }
  
  public void writeString(String value) throws IOException {
    final String formattedRowPrefix = formatPrefix();
    
    // Escribe el separador, salvo en la primera columna cuando no está numerado.
    if (rowCount > 0 || !formattedRowPrefix.equals(rowPrefix)) {
      writer.write(formattedRowPrefix);
    }
    
    // Determina si se necesitan comillas para prevenir confusiones con el separador.
    final boolean quoted = (value.indexOf(quote) != -1 || value.indexOf(rowPrefix) != -1);

    if (quoted) { writer.write(quote); }
    final int length = value.length();
    for (int i = 0; i < length; i++) {
      final char c = value.charAt(i);
      // Line breaks are written as form feeds, which CsvReader reads back as line breaks, and each
      // quote is doubled.
      writer.write((c == '\n') ? '\f' : c);
      if (c == quote) {
        assert quoted;
        writer.write(quote);
      }
    }
    if (quoted) { writer.write(quote); }
    
    rowCount++;
  }
  
  public void endRow() throws IOException {
    // Escribe el separador final si está numerado y termina la fila.
    final String formattedRowPrefix = formatPrefix();
    // A numbered separator also ends the row; for example, "|2|" is written after two columns. A
    // plain one adds nothing before the line break.
    if (!formattedRowPrefix.equals(rowPrefix)) { writer.write(formattedRowPrefix); }
    writer.write('\n');
    rowCount = 0;
  }
  
  // Sustituye el '#' del separador por el número de columnas ya escritas en la fila.
  private String formatPrefix() {
    String formattedRowPrefix = rowPrefix;
    final int index = formattedRowPrefix.indexOf('#');
    // Only a '#' after the first character is replaced.
    if (index > 0 && formattedRowPrefix.length() > 1) {
      formattedRowPrefix = formattedRowPrefix.substring(0, index) + rowCount +
          formattedRowPrefix.substring(index + 1);
    }
    return formattedRowPrefix;
  }
}
