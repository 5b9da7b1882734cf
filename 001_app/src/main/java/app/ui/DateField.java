package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.text.Document;

import lib.util.XDate;

// ---------------------------------------------------------------------------------------------------------------------
// a CodeTextField for dates, optionally including century digits
// ---------------------------------------------------------------------------------------------------------------------
//
public class DateField extends CodeTextField {
   /**
    * The dash formats are used for display and the digit-only formats for parsing. All of them are
    * shared static instances, and every use synchronizes on the instance because SimpleDateFormat
    * is not thread-safe.
    */
   private final SimpleDateFormat format;
   /**
    * This is the cached parse result. null means the field is empty or not yet parsed, and getDate
    * parses again on each call while it stays null.
    */
   volatile XDate date;
   private static final SimpleDateFormat shortFormat     = new SimpleDateFormat("ddMMyy");
   private static final SimpleDateFormat longFormat      = new SimpleDateFormat("ddMMyyyy");
   private static final SimpleDateFormat shortDashFormat = new SimpleDateFormat("dd-MM-yy");
   private static final SimpleDateFormat longDashFormat  = new SimpleDateFormat("dd-MM-yyyy");
   static {
      shortFormat.setLenient(false);
      longFormat.setLenient(false);
   }


   /**
    * Constructor
    *
    * @param  shortYear - whether the field shows short dates
    */
   public DateField(boolean shortYear) {
      // The width fits dd-MM-yy or dd-MM-yyyy.
      super(shortYear ? 8 : 10);
      format = shortYear ? shortDashFormat : longDashFormat;
   }


   /**
    * Constructor for long date strings.
    */
   public DateField() {
      this(false);
   }


   /**
    * Try to parse the user input and convert it to a valid date.
    *
    * Valid formats are 'dd.mm.yyyy', 'dd.mm.yy', 'ddmmyyyy', 'ddmmyy'; shorter inputs are completed with the month
    * and year of the saved content.
    *
    * @return the parsed date
    *
    * @throws ParseException - if the user input can't be interpreted as a valid date
    */
   private XDate parseInput() throws ParseException {
      String text = getText();

      // "":   empty string => XDate == null
      if (text.length() == 0)
         return null;

      // Separators are dropped, so 05.03.24 and 050324 both give six digits.
      StringBuilder buffer = extractDigits(text);

      // full format
      //
      if (buffer.length()==8 || buffer.length()==6)
         return parseDate(buffer);

      // format with the year of the saved content or the current year
      //
      if ((buffer.length()>=3) && (buffer.length()<=4)) {
         GregorianCalendar calendar = new GregorianCalendar();
         if (savedText == null || savedText.length() == 0) {         // empty
            calendar.setTime(new XDate());
         }
         else {
            StringBuilder today = extractDigits(savedText);
            calendar.setTime(parseDate(today));
         }

         // Three or four digits are day and month, and a single month digit is padded: 123 becomes
         // 1203. The year of the saved text, or the current year when there is none, is then
         // appended.
         while (buffer.length() < 4)
            buffer.insert(2, '0');
         buffer.append(calendar.get(Calendar.YEAR));
         while (buffer.length() < 8)
            buffer.insert(4, '0');

         return parseDate(buffer);
      }

      // format with the year and month of the saved content
      if (buffer.length() <= 2) {
         // One or two digits are the day, and month and year come from the saved text. For
         // example, 7 with a saved month of 3 becomes 07, then 0703, then 0703 followed by the
         // saved year.
         if (savedText != null && savedText.length() >= 0) {
            GregorianCalendar calendar = new GregorianCalendar();
            StringBuilder today = extractDigits(savedText);
            calendar.setTime(parseDate(today));

            while (buffer.length() < 2)
               buffer.insert(0, '0');           // day
            buffer.append(calendar.get(Calendar.MONTH)+1);   // month
            while (buffer.length() < 4)
               buffer.insert(2, '0');
            buffer.append(calendar.get(Calendar.YEAR));       // year
            while (buffer.length() < 8)
               buffer.insert(4, '0');

            return parseDate(buffer);
         }
      }

      // ungültiges Format
      throw new ParseException("tamaño no válido", 0);
   }

   /**
    * Eight digits are read as ddMMyyyy and six as ddMMyy; any other length throws ParseException.
    */
   public XDate parseDate(StringBuilder buffer) throws ParseException {
      String str = buffer.toString();
      if (str.length() == 8) {
         synchronized (DateField.longFormat) {
            return new XDate(DateField.longFormat.parse(str).getTime());
         }
      } else if (str.length() == 6) {
         synchronized (DateField.shortFormat) {
            return new XDate(DateField.shortFormat.parse(str).getTime());
         }

      }

      // ungültiges Format
      throw new ParseException("tamaño no válido", 0);
   }

   /**
    * Extract numeric characters fom the passed String.
    *
    * @return a StringBuilder containing the numbers.
    */
   private StringBuilder extractDigits(String str) {
      int len = str.length();
      StringBuilder buffer = new StringBuilder(10);
      for (int i=0; i < len; ++i) {
         char c = str.charAt(i);
         if (Character.isDigit(c))
            buffer.append(c);
      }
      return buffer;
   }


   /**
    * Return the represented date as an <code>XDate</code> value.
    *
    * @return the date or <code>null</code> if the field's content is empty or an invalid date string
    */
   public XDate getDate() {
      if (date == null) {
         try {
            // A ParseException leaves date null and the text unchanged.
            setDate(parseInput());
         } catch (ParseException e) {}
      }
      return date;
   }


   /**
    * Set the represented date to the specified <code>XDate</code> value.
    *
    * @param  date - the new date
    */
   public void setDate(XDate date) {
      // An empty text stands for no date.
      if (date == null) {
         setText("");
      }
      else synchronized (format) {
         setText(format.format(date));
      }
      this.date = date;
   }


   /**
    * Generic version of {@link #getDate()}.
    */
   @Override
   public Object get() {
      return getDate();
   }


   /**
    * Generic version of {@link #setDate(XDate)}; other <code>Date</code> instances are converted.
    */
   @Override
   public void set(Object date) {
      // Any value other than an XDate must be a java.util.Date; it is converted through its
      // millisecond value.
      if (date!=null && !(date instanceof XDate))
         date = new XDate(((Date)date).getTime());
      setDate((XDate)date);
   }


   /**
    * Override default Document implementation to return a NumericDocument to enable more complex input checks.
    */
   @Override protected Document createDefaultModel() {
      return new NumericDocument(this);
   }


   /**
    * Overridden method to return the validation state of the displayed date.
    *
    * @param  strict - whether the validation runs in strict mode
    *
    * @return whether the displayed date is valid
    */
   @Override public boolean runValidators(boolean strict) {
      if (date == null) {
         try {
            // The modified flag is read before setDate rewrites the text, and it is handed to
            // saveSnapshot.
            boolean wasModified = isModified();
            setDate(parseInput());
            saveSnapshot(wasModified);
            return super.runValidators(strict);
         } catch (ParseException e) {
            // Unparseable input is cleared. Strict validation then fails; otherwise the remaining
            // validators run in non-strict mode.
            setDate((XDate)null);
            return strict ? false : super.runValidators(false);
         }
      } else {
         return super.runValidators(strict);
      }
   }
}
