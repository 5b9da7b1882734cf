/*
 * Document model for ZeroPaddedField. When the field is not setting text itself and limits length,
 * it silently drops any insert that holds a non-digit or that would push the text past the field's
 * column count.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class DigitsDocument extends PlainDocument {
   final ZeroPaddedField field;

   DigitsDocument(ZeroPaddedField field) {
      this.field = field;
   }

   @Override
   public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
      if (!this.field.settingText && this.field.limitLength) {
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
               return;
            }
         }

         // The end position is the text length plus one, so with 4 columns and 3 characters
         // present the offset is 4: inserting 1 character gives 5 and passes, while inserting 2
         // gives 6 and is dropped.
         if (this.getEndPosition().getOffset() + length > this.field.getColumns() + 1) {
            return;
         }
      }

      super.insertString(offset, text, attributes);
   }
}
