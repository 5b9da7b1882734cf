/*
 * Grid converter that turns a row's TIPO letter into its label: A gives Acumulador, C gives
 * Cuenta, F gives Fórmula, and any other letter gives an empty string.
 */
package app.ui;

import lib.util.Converter;

class TipoLabelResolver implements Converter {

  final EpigrafePage page;

  TipoLabelResolver(EpigrafePage owner) {
    this.page = owner;
  }

  @Override
  public Object convert (Object o) {
    Row columns = (Row) o;
    switch (columns.getCharByName ("TIPO")) {
      case 'A':
        return "Acumulador";
      case 'C':
        return "Cuenta";
      case 'F':
        return "Fórmula";
      default:
        return "";
    }
  }
}
