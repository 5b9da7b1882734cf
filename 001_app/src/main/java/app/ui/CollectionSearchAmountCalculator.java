/*
 * Computes the amount a collection browse shows for a row: IMPORTE times CAMBIO, rounded half-up
 * to two decimals, so an IMPORTE of 10.005 at a CAMBIO of 1 shows 10.01.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.Converter;

class CollectionSearchAmountCalculator implements Converter
{
   final CollectionSearchPanel owner;

   CollectionSearchAmountCalculator(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public Object convert(Object src)
   {
      Row collection = (Row) src;
      BigDecimal exchange = collection.getDecimal("CAMBIO");
      BigDecimal amount = collection.getDecimal("IMPORTE");
      return amount.multiply(exchange).setScale(2, RoundingMode.HALF_UP);
   }
}
