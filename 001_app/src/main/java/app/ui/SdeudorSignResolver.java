/*
 * Grid converter for the debit sign column: a null SDEUPOS shows nothing, true shows " + " and
 * false shows " - ".
 */
package app.ui;

import lib.util.Converter;

class SdeudorSignResolver implements Converter {

  final CuentasPage page;

  SdeudorSignResolver(CuentasPage page) {
    this.page = page;
  }

  @Override
  public Object convert (Object value) {

    final Row data = (Row) value;

    return data.isNullByName ("SDEUPOS") ? null : (data.getBooleanByName ("SDEUPOS") ? " + " : " - ");
  }

}
