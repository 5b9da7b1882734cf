/*
 * Verifier that left-pads the field's trimmed text with zeros up to its column count, so "42" in 5
 * columns becomes "00042". Empty or full-width text is left as it is, and the result is always
 * true.
 */
package app.ui;

class ZeroPadVerifier extends FieldVerifier {
   final ZeroPaddedField field;

   ZeroPadVerifier(ZeroPaddedField field) {
      this.field = field;
   }

   @Override
   public boolean verify(boolean check) {
      boolean valid = true;
      String text = this.field.getText().trim();
      int length = text.length();
      int columns = this.field.getColumns();
      // Left-pad a non-empty value with zeros up to the field width
      if (length > 0 && length < columns) {
         StringBuilder builder = new StringBuilder(text);

         for(int i = length; i < columns; ++i) {
            builder.insert(0, '0');
         }

         this.field.setText(builder.toString());
         // Marks the padded text as a saved change.
         this.field.saveSnapshot(true);
      }

      return valid;
   }
}
