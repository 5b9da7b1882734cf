/*
 * Reads a delimited text file one column at a time, keeping a single lookahead character in
 * current. The file is read either as Cp1252 text or as raw bytes mapped through CodePageMapper,
 * and advance folds CR, LF and their pairs into one '\n'. Each typed reader calls readColumn,
 * which consumes one field together with its separator or line end and leaves empty fields as
 * null. Callers read a row's columns and then call nextRow.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.util.XDate;
import lib.util.XTime;

public class CsvReader {
  
  // Fuente de datos.
  private Reader reader;
  /**
   * Only one source is set; readChar uses input whenever it is not null.
   */
  private InputStream input;
  
  // Variables de procesamiento.
  private StringBuilder buffer;
  private StringBuilder scratch;
  
  // Separadores y codificaciones.
  private char separator;
  private char quote;
  
  private char decimalSep;
  /**
   * Derived in the constructor: a decimal ',' pairs with '.', and a decimal '.' pairs with ','.
   */
  private char thousandsSep;
  
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private DateFormat shortTimeFormat;
  
  // Posición de lectura.
  private int current;
  /**
   * The last raw CR or LF seen, or 0 after any other character.
   */
  private int pendingCr;
  int row;
  int column;
  /**
   * True when the character that advance last consumed was a line end, so the row offers no more
   * columns until nextRow.
   */
  private boolean atEndOfLine;

  // Constructores.
  public CsvReader(String path) throws EOFException, FileNotFoundException, UnsupportedEncodingException {
    this(path, false, ';', '\"', ',', "dd/MM/yyyy");
  }
  
  public CsvReader(String path, boolean inputStream, char separator, char quote, char decimalSep, String dateFormat) throws EOFException, FileNotFoundException, UnsupportedEncodingException {
    this.buffer = new StringBuilder();
    this.scratch = new StringBuilder();
    this.row = 1;
    this.column = 0;
    
    if (inputStream) {
      this.input = new BufferedInputStream(new FileInputStream(path));
    } else {
      this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "Cp1252"));
    }
    
    this.separator = separator;
    this.quote = quote;
    
    this.decimalSep = decimalSep;
    this.dateFormat = new SimpleDateFormat(dateFormat);
    this.timeFormat = new SimpleDateFormat("HH:mm:ss");
    this.shortTimeFormat = new SimpleDateFormat("HH:mm");
    
    if (this.decimalSep == ',') {
      this.thousandsSep = '.';
    } else if (this.decimalSep == '.') {
      this.thousandsSep = ',';
    } else {
      throw new AssertionError();
    }
    
    // Loads the first character. An empty file leaves current at -1 without an exception, because
    // the initial 0 still counts as more input.
    advance();
  }

  public void close() throws IOException {
    if (reader != null) {
      reader.close();
      reader = null;
      
    } else if (input != null) {
      input.close();
      input = null;
    }
  }
  
  private int readChar() {
    try {
      return (input == null) ? reader.read() : CodePageMapper.toLatin1(input.read());
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }
  
  // Gestión de caracteres.
  private void advance() throws EOFException {
    if (!hasMore()) { throw new EOFException(); }
    // Taken from the character being consumed, before current is overwritten.
    atEndOfLine = isNewline();
    
    // Convierte CR, LF y secuencias CR y LF (entre las mismas) en nueva línea.
    current = readChar();

    if (current == '\n' || current == '\r') {
      // For the input a, CR, LF, b, the CR becomes '\n'; the LF then differs from the pending CR
      // and is skipped, so current goes straight to 'b'. Two CRs in a row give two line ends.
      if (pendingCr == 0 || pendingCr == current) {
        pendingCr = current;
        current = '\n';
      } else {
        pendingCr = 0;
        current = readChar();
      }
      
    } else {
      pendingCr = 0;
    }
  }

  // Indica si el carácter actual es un fin de línea.
  private boolean isNewline() { return current == '\n'; }
  
  public boolean hasMore() { return current != -1; }

  // Control de fin de línea.
  public boolean hasNextColumn() { return hasMore() && !atEndOfLine; }
  
  /**
   * Skips any unread columns up to and including the line end; row only counts up while input
   * remains.
   */
  public void nextRow() throws EOFException {
    if (hasMore()) {
      row++;
      column = 0;
    }
    
    while (!atEndOfLine && hasMore()) { advance(); }
    atEndOfLine = false;
  }
  
  // Procesamiento de caracteres.
  private void skipSpaces() throws EOFException {
    while (!isNewline() && Character.isWhitespace(current)) { advance(); }
  }
  
  private boolean atColumnEnd() { return isSeparator() || isNewline() || !hasMore(); }
  
  private boolean isSeparator() { return current == separator; }
  private boolean isQuote() { return current == quote; }

  // Extracción genérica.
  private void readColumn(StringBuilder dest) {
    try {
      // Reading past the line end or the end of input fails with a CsvException that carries the
      // position; a null dest discards the column.
      if (!hasNextColumn()) { throw new CsvException(this, "No hay siguiente columna"); }
      if (dest != null) { dest.setLength(0); }
      column++;

      skipSpaces();
      if (isQuote()) {
        readQuoted(dest);
      } else if (!atColumnEnd()) {
        readUnquoted(dest);
      }
      skipSpaces();
      // Consuming the line end makes advance set atEndOfLine; at the end of input nothing is
      // consumed.
      if (isSeparator() || isNewline()) { advance(); }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }
  
  private void readQuoted(StringBuilder dest) throws CsvException, EOFException {
    // Lee una columna entre comillas.
    advance();
    while (true) {
      if (isQuote()) {
        advance();
        // Two quotes give one literal quote. A closing quote may be followed only by spaces and
        // then a separator, a line end or the end of input.
        if (!isQuote()) {
          skipSpaces();
          if (atColumnEnd()) { break; }
          throw new CsvException(this, "Se ha encontrado un separador de texto que no va seguido de otro igual, ni de un separador, ni de un fin de línea");
        } else {
          advance();
          if (dest != null) { dest.append(quote); }
        }
      } else if (hasMore()) {
        appendChar(dest);
      } else {
        // End of input inside quotes ends the field without an error.
        break;
      }
    }
  }
  
  private void readUnquoted(StringBuilder dest) throws CsvException, EOFException {
    // Lee una columna sin comillas.
    while (!atColumnEnd()) {
      if (isQuote()) {
        throw new CsvException(this, "Hay un separador de texto mal situado");
      } else if (current == ' ') {
        // Runs of spaces shrink to one and trailing ones are dropped, so "a   b " reads as "a b".
        while (current == ' ') { advance(); }
        if (atColumnEnd()) { break; }
        
        // Mete un espacio.
        if (dest != null && dest.length() > 0) { dest.append(' '); }
      }
      
      appendChar(dest);
    }
  }
  
  private void appendChar(StringBuilder dest) throws EOFException {
    // Almacena un carácter contemplando secuencias de escape.
    final int c = current;
    advance();
    // A backslash followed by n, and a form feed, both become a line break; CsvWriter writes line
    // breaks as form feeds.
    if (c == '\\' && current == 'n') {
      if (dest != null) { dest.append('\n'); }
      advance();
    } else if (dest != null) {
      dest.append(c == '\f' ? '\n' : (char) c);
    }
  }
  
  // Lee un String vacío como 'null'.
  public String readString() {
    readColumn(buffer);
    
    String str = buffer.toString();
    str = str.trim();
    return (str.length() == 0) ? null : str;
  }
  
  public Integer readInteger() {
    final String str = readString();
    // Non-numeric text makes Integer.valueOf throw NumberFormatException.
    return (str == null) ? null : Integer.valueOf(str);
  }
  
  public Boolean readBoolean() throws IOException {
    final String str = readString();
    if (str == null) { return null; }
    
    final String upperStr = str.toUpperCase();
    // Letter case is ignored; any other text is an IOException.
    if (upperStr.equals("1") || upperStr.equals("T") || upperStr.equals("TRUE")) {
      return Boolean.TRUE;
    } else if (upperStr.equals("0") || upperStr.equals("F") || upperStr.equals("FALSE")) {
      return Boolean.FALSE;
    } else {
      throw new IOException("Valor 'Boolean' incorrecto: " + upperStr);
    }
  }
  
  public BigDecimal readDecimal() {
    readColumn(buffer);

    // Lee una cadena vacía como 'null'.
    final int length = buffer.length();
    if (length == 0) { return null; }

    // Convierte a formato numérico internacional.
    scratch.setLength(0);
    // With decimalSep ',' the column "1.234,5" becomes "1234.5".
    for (int i = 0; i < length; i++) {
      final char c = buffer.charAt(i);
      if (c != thousandsSep) {
        scratch.append((c == decimalSep) ? '.' : c);
      }
    }
    
    // Parsea el decimal.
    return new BigDecimal(scratch.toString());
  }
  
  public XDate readDate() {
    // Lee una fecha vacía como 'null'.
    final String str = readString();
    try {
      return (str == null) ? null : new XDate(dateFormat.parse(str));
    } catch (ParseException e) {
      final IOException ex = new IOException("Fecha errónea: " + str);
      // The parse failure's stack trace is copied onto the IOException, which sneakyThrow throws
      // unchecked.
      ex.setStackTrace(e.getStackTrace());
      throw sneakyThrow(ex);
    }
  }
  
  public XTime readTime() {
    // Lee una hora vacía como 'null'.
    final String str = readString();
    try {
      if (str == null) { return null; }
      // More than five characters means HH:mm:ss and anything shorter means HH:mm, so "07:30" uses
      // the short pattern.
      final Date value = (str.length() > 5) ? timeFormat.parse(str) : shortTimeFormat.parse(str);
      return new XTime(value.getTime());
    } catch (ParseException e) {
      final IOException ex = new IOException("Hora errónea: " + str);
      ex.setStackTrace(e.getStackTrace());
      throw sneakyThrow(ex);
    }
  }
  
  // Relanza una excepción comprobada sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so a checked exception escapes without being declared; the return type
    // lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
  
}
