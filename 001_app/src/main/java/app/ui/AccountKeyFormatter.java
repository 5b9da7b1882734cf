/*
 * Joins a lookup row's B.ENTIDAD, B.SUCURSAL, B.DCONTROL and B.NCUENTA values with hyphens into
 * one account string.
 */
package app.ui;

import lib.util.Converter;

final class AccountKeyFormatter implements Converter
{
  @Override
  public Object convert( Object value )
  {
    Row r = (Row) value;

    return r.getValueByName("B.ENTIDAD") + "-" +
      r.getValueByName("B.SUCURSAL") + "-" +
      r.getValueByName("B.DCONTROL") + "-" +
      r.getValueByName("B.NCUENTA");
  }
}
