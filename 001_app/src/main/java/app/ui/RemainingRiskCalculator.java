/*
 * Returns B.RLIMITE minus B.RACTUAL of a lookup row; for example, 5000.00 minus 1200.00 gives
 * 3800.00.
 */
package app.ui;

import lib.util.Converter;

final class RemainingRiskCalculator implements Converter
{
  @Override
  public Object convert( Object value )
  {
    Row r = (Row) value;
    return r.getDecimal("B.RLIMITE").subtract(r.getDecimal("B.RACTUAL"));
  }
}
