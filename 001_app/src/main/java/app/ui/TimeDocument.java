/*
 * Document for TimeField. Every insert or removal clears the field's cached time, so the next read
 * parses the text again. With limitLength on, it drops inserts that hold anything but digits, '.'
 * or ':', and inserts that would make the text longer than 5 characters.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class TimeDocument extends PlainDocument {
   final TimeField field;

   TimeDocument(TimeField field) {
      this.field = field;
   }

   @Override
   public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
      // The cache is cleared before the checks, so even a dropped insert forces a new parse.
      this.field.time = null;
      if (this.field.limitLength) {
         if (text == null) {
            return;
         }

         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9') && c != '.' && c != ':') {
               return;
            }
         }

         // The end offset is the length plus one: four characters plus one more gives 5 + 1 - 1 =
         // 5 and passes, while a sixth character is dropped.
         if (this.getEndPosition().getOffset() + text.length() - 1 > 5) {
            return;
         }
      }

      super.insertString(offset, text, attributes);
   }

   @Override
   public void remove(int offset, int length) throws BadLocationException {
      this.field.time = null;
      super.remove(offset, length);
   }
}
