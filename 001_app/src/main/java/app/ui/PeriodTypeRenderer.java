/*
 * Turns a row's TIPO code into a short label: "D" gives Día, "M" gives Mes, "A" gives Año, and any
 * other value, null included, gives "?".
 */
package app.ui;

import lib.util.Converter;

final class PeriodTypeRenderer implements Converter {

   @Override
   public Object convert(final Object o) {
      final String stringByName = ((Row)o).getStringByName("TIPO");
      if ("D".equals(stringByName)) {
         return "D\u00eda";
      }
      if ("M".equals(stringByName)) {
         return "Mes";
      }
      if ("A".equals(stringByName)) {
         return "A\u00f1o";
      }
      return "?";
   }
}
