/*
 * Converts a grid row into its amount in the local currency: IMPORTE times the CAMBIO rate,
 * rounded to two decimals with HALF_UP.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.Converter;

class AmountCalculator implements Converter
{
   final CollectionsPanel p;
   
   AmountCalculator(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public Object convert(Object o)
   {
      // The row must hold non-null decimal IMPORTE and CAMBIO values. For example, 50.00 × 1.5
      // gives 75.00. The formula matches CollectionsPanel.updateTotal, so the column and the total
      // agree.
      Row r = (Row)o;
      BigDecimal rate = r.getDecimal("CAMBIO");
      return r.getDecimal("IMPORTE").multiply(rate)
         .setScale(2, RoundingMode.HALF_UP);
   }
}
