/*
 * Text field for an HH:mm time that caches the parsed XTime. TimeDocument clears the cache on
 * every edit, and getTime or runValidators parse the text again and rewrite it in HH:mm form. The
 * two formats are shared static instances, so each use synchronizes on its format, since
 * SimpleDateFormat is not thread-safe.
 */
package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.text.Document;

import lib.util.XTime;

public class TimeField extends CodeTextField {
   /**
    * Null means the text has not been parsed since the last edit or could not be parsed.
    */
   volatile XTime time;
   private static final SimpleDateFormat compactFormat = new SimpleDateFormat("HHmm");
   private static final SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");

   public TimeField() {
      super(5);
   }

   /**
    * Only digits count, so "09:30" and "0930" both give 0930. Empty text gives null, and more than
    * four digits, or none from non-empty text, raise ParseException.
    */
   private XTime parseText() throws ParseException {
      String text = this.getText();
      if (text.length() == 0) {
         return null;
      } else {
         StringBuilder digits = new StringBuilder(5);

         for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
               digits.append(c);
            }
         }

         // Complete short input to HHmm: a single digit is the hour, missing minutes are zeros
         if (digits.length() > 0 && digits.length() < 4) {
            // A single digit is padded to "09" and then to "0900"; two digits such as "14" become
            // "1400".
            if (digits.length() == 1) {
               digits.insert(0, '0');
            }

            while(digits.length() < 4) {
               digits.insert(2, '0');
            }
         }

         if (digits.length() == 4) {
            synchronized(compactFormat) {
               return new XTime(compactFormat.parse(digits.toString()).getTime());
            }
         } else {
            throw new ParseException("tamaño no válido", 0);
         }
      }
   }

   public XTime getTime() {
      if (this.time == null) {
         try {
            // setTime also rewrites the text as HH:mm. A parse error leaves the typed text and
            // returns null.
            this.setTime(this.parseText());
         } catch (ParseException e) {
            // unparsable text leaves the time unset
         }
      }

      return this.time;
   }

   public void setTime(XTime time) {
      if (time == null) {
         this.setText("");
      } else {
         synchronized(displayFormat) {
            this.setText(displayFormat.format(time));
         }
      }

      // Set after setText, because setText's edits pass through TimeDocument, which clears the
      // cache.
      this.time = time;
   }

   @Override
   public Object get() {
      return this.getTime();
   }

   @Override
   public void set(Object value) {
      // Any non-null value other than XTime must be a Date; it is converted through its
      // millisecond time.
      if (value != null && !(value instanceof XTime)) {
         value = new XTime(((Date)value).getTime());
      }

      this.setTime((XTime)value);
   }

   @Override
   protected Document createDefaultModel() {
      return new TimeDocument(this);
   }

   @Override
   public boolean runValidators(boolean check) {
      // A cached time is already valid, so only the base validators run.
      if (this.time != null) {
         return super.runValidators(check);
      } else {
         try {
            boolean modified = this.isModified();
            this.setTime(this.parseText());
            // The modified state read before the rewrite is passed on, so reformatting the text
            // does not by itself count as a change.
            this.saveSnapshot(modified);
         } catch (ParseException e) {
            // Unparsable text is cleared. With check on, validation fails without the base
            // validators; otherwise they run unchecked.
            this.setTime((XTime)null);
            return check ? false : super.runValidators(false);
         }

         return super.runValidators(check);
      }
   }
}
