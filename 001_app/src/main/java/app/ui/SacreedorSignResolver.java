/*
 * Grid converter for the credit sign column: a null SACRPOS shows nothing, true shows " + " and
 * false shows " - ".
 */
package app.ui;

import lib.util.Converter;

class SacreedorSignResolver implements Converter {

  final CuentasPage page;

  SacreedorSignResolver(CuentasPage page) {
    this.page = page;
  }

  @Override
  public Object convert (Object value) {

    final Row data = (Row) value;

    return data.isNullByName ("SACRPOS") ? null : (data.getBooleanByName ("SACRPOS") ? " + " : " - ");
  }

}
