/*
 * I/O error whose message ends with the reader's current row and column.
 */
package app.ui;

import java.io.IOException;

class CsvException extends IOException {
  final CsvReader csv;

  CsvException(CsvReader csv, String message) {
    super(message + ". Posición: fila " + csv.row + ", columna " + csv.column + ".");
    this.csv = csv;
  }
}
