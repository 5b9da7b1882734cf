/*
 * Grid converter for the summands lookup: GRUPO "1" returns BALANCES.GRUPO1, "2" returns
 * BALANCES.GRUPO2, and any other first character throws AssertionError.
 */
package app.ui;

import lib.util.Converter;

final class GroupSumandoResolver implements Converter {

  @Override
  public Object convert (Object o) {
    final Row row = (Row) o;

    switch (row.getValueByName ("GRUPO").toString().charAt (0)) {
      case '1':
        return row.getValueByName ("BALANCES.GRUPO1");
      case '2':
        return row.getValueByName ("BALANCES.GRUPO2");
      default:
        throw new AssertionError();
    }
  }

}
