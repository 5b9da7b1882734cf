/*
 * Immutable time of day, kept both as a Time and as an int hms packed as hh*10^7 + mm*10^5 +
 * ss*1000 + ms. Each constructor breaks its input into hour, minute, second and millisecond. It
 * then rebuilds the instant from a cleared calendar, whose date part falls back to the calendar's
 * default epoch day, and fills hms. setTime throws, so the two forms never diverge. The shared
 * static calendar is mutable, so every use of it is synchronized. toString, getHM and getIntString
 * all format from hms.
 */
package lib.util;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class
XTime
extends Time
{
public XTime() { this(System.currentTimeMillis()); }
public XTime(long time)
   {
   super(time);
   int hh;
   int mm;
   int ss;
   int ms;
   // Holds the lock on the shared calendar across the set, get, clear and set steps, so another
   // thread cannot interleave.
   synchronized(calendar)
      {
      calendar.setTimeInMillis(time);
      hh = calendar.get(Calendar.HOUR_OF_DAY);
      mm = calendar.get(Calendar.MINUTE);
      ss = calendar.get(Calendar.SECOND);
      ms = calendar.get(Calendar.MILLISECOND);
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY,hh);
      calendar.set(Calendar.MINUTE,mm);
      calendar.set(Calendar.SECOND,ss);
      calendar.set(Calendar.MILLISECOND,ms);
      super.setTime(calendar.getTimeInMillis());
      }
   // 14:30:05.250 gives 140000000 + 3000000 + 5000 + 250 = 143005250.
   hms = (hh * 10000000) + (mm * 100000) + (ss * 1000) + ms;
   }
public XTime(int _hms)
   {
   super(toMillis(_hms));
   hms = _hms;
   }
public XTime(Date date)
   {
   this(date.getTime());
   }
public XTime(GregorianCalendar gc)
   {
   // The caller's calendar is cleared and reset, so this constructor modifies it.
   super(gc.getTimeInMillis());
   int hh = gc.get(Calendar.HOUR_OF_DAY);
   int mm = gc.get(Calendar.MINUTE);
   int ss = gc.get(Calendar.SECOND);
   int ms = gc.get(Calendar.MILLISECOND);
   gc.clear();
   gc.set(Calendar.HOUR_OF_DAY,hh);
   gc.set(Calendar.MINUTE,mm);
   gc.set(Calendar.SECOND,ss);
   gc.set(Calendar.MILLISECOND,ms);
   super.setTime(gc.getTimeInMillis());
   hms = (hh * 10000000) + (mm * 100000) + (ss * 1000) + ms;
   }
public XTime(String s)
   {
   this(parseTime(s));
   }
// ----------------------------------------------------------------
// Calendario singleton, y métodos privados que lo usan.
// ----------------------------------------------------------------
private static long
toMillis(int _hms)
   {
   long ret;
   // MAX_VALUE is 23:59:59.999 in packed form. Values outside 0 to MAX_VALUE raise AssertionError.
   if (_hms < 0 || _hms > MAX_VALUE)
      throw new AssertionError("Hora errónea: " + _hms);
   // Unpacks the fields. 143005250 gives hh 14, mm 30, ss 5 and ms 250.
   int hh = _hms / 10000000;
   int mm = (_hms / 100000) % 100;
   int ss = (_hms / 1000) % 100;
   int ms = _hms % 1000;
   synchronized(calendar)
      {
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY,hh);
      calendar.set(Calendar.MINUTE,mm);
      calendar.set(Calendar.SECOND,ss);
      calendar.set(Calendar.MILLISECOND,ms);
      ret = calendar.getTimeInMillis();
      }
   return ret;
   }
// ----------------------------------------------------------------
private static int
parseTime(String s)
   {
   int hh;
   int mm;
   int ss;
   try {
      // Accepts "HH:MM" or "HH:MM:SS". Any non-digit works as the separator at index 2 and index
      // 5.
      if (s.length() != 5 && s.length() != 8)
         throw new IllegalArgumentException("Hora errónea: " + s);
      else if (Character.isDigit(s.charAt(2)))
         throw new IllegalArgumentException("Hora errónea: " + s);
      else
         {
         hh = Integer.parseInt(s.substring(0,2));
         mm = Integer.parseInt(s.substring(3,5));
         ss = 0;
         if (s.length() == 8)
            {
            if (Character.isDigit(s.charAt(5)))
               throw new IllegalArgumentException("Hora errónea: " + s);
            ss = Integer.parseInt(s.substring(6,8));
            }
         // Rejects out-of-range fields such as "24:00" or "12:60", which parse as numbers but are
         // not valid times.
         if (hh < 0 || hh > 23
            || mm < 0 || mm > 59
            || ss < 0 || ss > 59)
            throw new IllegalArgumentException("Hora errónea: " + s);
         }
      }
   catch (NumberFormatException e)
      {
      throw new IllegalArgumentException("Hora errónea: " + s);
      }
   // Parsed times carry zero milliseconds. "08:15" gives 81500000.
   return hh * 10000000 + mm * 100000 + ss * 1000;
   }
// ----------------------------------------------------------------
// La hora es inmutable.
// ----------------------------------------------------------------
public void setTime(long time) { throw new UnsupportedOperationException(); }
// ----------------------------------------------------------------
// getInt, en forma HHMMSSmmm (horas, minutos, segundos, milisegundos)
// ----------------------------------------------------------------
public int
getInt()
   {
   return hms;
   }
public static int
getInt(Time time)
   {
   // A null Time yields the hms of the current time.
   return time instanceof XTime ? ((XTime)time).hms
      : time == null ? new XTime().hms : new XTime(time).hms;
   }
/**
getInt con ceros a la izquierda, siempre de 9 dígitos.
*/
public String
getIntString()
   {
   // Adding 10^9 forces a leading 1, which substring then removes, padding to nine digits.
   // 81500000 gives "081500000".
   return Integer.toString(1000000000 + getInt()).substring(1);
   }
// ----------------------------------------------------------------
public static XTime
get(Object o)
   {
   // Any other type is cast to String, so a wrong type throws ClassCastException.
   return o == null
      ? (XTime) null
      : o instanceof XTime
      ? (XTime)o
      : o instanceof Date
      ? new XTime((Date)o)
      : new XTime((String)o);
   }
// ----------------------------------------------------------------
public String
toString()
   {
   // Uses the same padding trick. The digits at 10^8 down to 10^3 form HH:MM:SS and the
   // milliseconds are dropped, so 143005250 gives "14:30:05".
   int ihms = 1000000000 + getInt();
   char[] carray = new char[8];
   carray[0] = Character.forDigit((ihms / 100000000) % 10,10);
   carray[1] = Character.forDigit((ihms / 10000000) % 10,10);
   carray[2] = ':';
   carray[3] = Character.forDigit((ihms / 1000000) % 10,10);
   carray[4] = Character.forDigit((ihms / 100000) % 10,10);
   carray[5] = ':';
   carray[6] = Character.forDigit((ihms / 10000) % 10,10);
   carray[7] = Character.forDigit((ihms / 1000) % 10,10);
   return new String(carray);
   }
public String
getHM()
   {
   // Keeps only the hour and minute digits. 143005250 gives "14:30".
   int ihms = 1000000000 + getInt();
   char[] carray = new char[5];
   carray[0] = Character.forDigit((ihms / 100000000) % 10,10);
   carray[1] = Character.forDigit((ihms / 10000000) % 10,10);
   carray[2] = ':';
   carray[3] = Character.forDigit((ihms / 1000000) % 10,10);
   carray[4] = Character.forDigit((ihms / 100000) % 10,10);
   return new String(carray);
   }
// ----------------------------------------------------------------
// Internals
// ----------------------------------------------------------------
private final int hms;
public final static int MAX_VALUE = 235959999;
// internals .....................................................
private final static GregorianCalendar
   calendar = new GregorianCalendar();
}
