/*
 * Converts a payment row to its amount in the working currency, IMPORTE times CAMBIO, rounded
 * half-up to two decimals.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.Converter;

class PaymentAmountCalculator implements Converter
{
   final PaymentsPanel panel;

   PaymentAmountCalculator (PaymentsPanel c)
   {
      panel = c;
   }

   @Override
   public Object convert (Object o)
   {
      Row r = (Row) o;
      BigDecimal factor = r.getDecimal ("CAMBIO");
      // Example: IMPORTE 100.00 with CAMBIO 1.2345 gives 123.4500, shown as 123.45.
      return r.getDecimal ("IMPORTE").multiply (factor).setScale (2, RoundingMode.HALF_UP);
   }
}
