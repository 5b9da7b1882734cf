/*
 * Turns a grid row into its DESCRIP value so that a lookup column can show the line's description.
 */
package app.ui;

import lib.util.Converter;

class DescriptionFormatter implements Converter {

   final LineAmountsForm owner;


   DescriptionFormatter(LineAmountsForm owner) {
      this.owner = owner;
   }


   @Override
   public Object convert(Object obj) {
      return ((Row)obj).getValueByName("DESCRIP");
   }

}
