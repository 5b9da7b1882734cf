/*
 * Digit-only text field limited by DigitsDocument to its column count; when asked, it also adds
 * ZeroPadVerifier to zero-pad its value.
 */
package app.ui;

import javax.swing.text.Document;

public class ZeroPaddedField extends CodeTextField {
   public ZeroPaddedField(int columns, boolean padWithZeros) {
      super(columns);
      if (padWithZeros) {
         this.addValidator(new ZeroPadVerifier(this));
      }

   }

   public ZeroPaddedField(int columns) {
      this(columns, false);
   }

   @Override
   protected Document createDefaultModel() {
      return new DigitsDocument(this);
   }
}
