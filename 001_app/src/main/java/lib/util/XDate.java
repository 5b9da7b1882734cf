package lib.util;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
Esta clase extendida de Date sólo guarda fechas, truncadas a la
medianoche del día.

Tal y como funciona el JDBC, este tipo de objecto genera SQL de tipo
DATE cuando encuentra uno.  No hay que confundirse entre fecha y
tiempo, el campo DATE sólo tiene fecha, se ha de usar un TIMESTAMP
para tener un instante en el tiempo.
*/
public final class
XDate
extends Date
{
public XDate() { this(System.currentTimeMillis()); }
/**
 * Normalizes the instant to local midnight of its day, so two XDates on the same day hold equal
 * millis.
 */
public XDate(long time)
   {
   super(time);
   int y;
   int m;
   int d;
   // The shared calendar is mutable, so every use holds its lock from setting the fields to
   // reading them.
   synchronized(calendar)
      {
      calendar.setTimeInMillis(time);
      y = calendar.get(Calendar.YEAR);
      m = calendar.get(Calendar.MONTH);
      d = calendar.get(Calendar.DAY_OF_MONTH);
      // clear() drops the time fields so that set(y,m,d) yields midnight.
      calendar.clear();
      calendar.set(y,m,d);
      super.setTime(calendar.getTimeInMillis());
      }
   // ymd packs the date as YYYYMMDD; Calendar.MONTH is zero-based, hence m + 1. Example: 5 March
   // 2024 gives 20240305.
   ymd = (y * 10000) + ((m + 1) * 100) + d;
   }
/**
 * Takes a packed YYYYMMDD value as it is; only the range test in toMillis applies.
 */
public XDate(int _ymd)
   {
   super(toMillis(_ymd));
   ymd = _ymd;
   }
public XDate(java.util.Date date)
   {
   this(date.getTime());
   }
public XDate(GregorianCalendar gc)
   {
   /*
   El constructor Date(long) ya me basta y sobra siempre y cuando
   me pueda asegurar que se llega con un instante de medianoche.
   */
   super(truncateToDay(gc.getTimeInMillis()));
   int y = gc.get(Calendar.YEAR);
   int m = gc.get(Calendar.MONTH);
   int d = gc.get(Calendar.DAY_OF_MONTH);
   // This clears and rewrites the caller's calendar, which is left at midnight of its own day.
   gc.clear();
   gc.set(y,m,d);
   super.setTime(gc.getTimeInMillis());
   ymd = (y * 10000) + ((m + 1) * 100) + d;
   }
/**
Admite "DD-MM-AAAA" y "AAAA-MM-DD", con cualquier separador no numérico.
*/
public XDate(String s)
   {
   this(parseDate(s));
   }
// ----------------------------------------------------------------
// Calendario singleton, y métodos privados que lo usan.
// ----------------------------------------------------------------
private static long
toMillis(int _ymd)
   {
   long ret;
   // Rejects negatives and anything above 99991231; month and day are not range-checked here, and
   // the lenient calendar rolls them over.
   if (_ymd < 0 || _ymd > MAX_VALUE)
      throw new AssertionError("Fecha errónea: " + _ymd);
   int y = _ymd / 10000;
   int m = (_ymd / 100) % 100;
   int d = _ymd % 100;
   synchronized(calendar)
      {
      calendar.clear();
      // Calendar months are zero-based, so the packed month is reduced by one.
      calendar.set(y,m-1,d);
      ret = calendar.getTimeInMillis();
      }
   return ret;
   }
private static long
truncateToDay(long time)
   {
   long ret;
   synchronized(calendar)
      {
      calendar.setTimeInMillis(time);
      int y = calendar.get(Calendar.YEAR);
      int m = calendar.get(Calendar.MONTH);
      int d = calendar.get(Calendar.DAY_OF_MONTH);
      calendar.clear();
      calendar.set(y,m,d);
      ret = calendar.getTimeInMillis();
      }
   return ret;
   }
// ----------------------------------------------------------------
private static int
parseDate(String s)
   {
   int y;
   int m;
   int d;
   try {
      // Only 10 characters are accepted. DD-MM-YYYY is chosen when positions 2 and 5 are
      // non-digits; otherwise YYYY-MM-DD needs non-digits at 4 and 7.
      if (s.length() != 10)
         throw new IllegalArgumentException("Fecha errónea: " + s);
      else if (!Character.isDigit(s.charAt(2)) && !Character.isDigit(s.charAt(5)))
         {
         y = Integer.parseInt(s.substring(6,10));
         m = Integer.parseInt(s.substring(3,5));
         d = Integer.parseInt(s.substring(0,2));
         }
      else if (Character.isDigit(s.charAt(4)) || Character.isDigit(s.charAt(7)))
         throw new IllegalArgumentException("Fecha errónea: " + s);
      else
         {
         y = Integer.parseInt(s.substring(0,4));
         m = Integer.parseInt(s.substring(5,7));
         d = Integer.parseInt(s.substring(8,10));
         }
      }
   catch (NumberFormatException e)
      {
      // Non-numeric fields surface as IllegalArgumentException, like length and separator errors.
      throw new IllegalArgumentException("Fecha errónea: " + s);
      }
   // The month is already one-based here. Example: "05-03-2024" gives 20240305.
   return (y * 10000) + (m * 100) + d;
   }
/**
DANGER DANGER DANGER
Debo de evitar el acceso a esta función: la fecha es inmutable.
*/
public void setTime(long time) { throw new UnsupportedOperationException(); }
// ----------------------------------------------------------------
// getInt, en forma YMD como SQL: AAAAMMDD
// ----------------------------------------------------------------
public int
getInt()
   {
   return ymd;
   }
public static int
getInt(Date date)
   {
   // Reuses the cached ymd for an XDate; any other Date is truncated to its local day first.
   return date instanceof XDate ? ((XDate)date).ymd : new XDate(date).ymd;
   }
// ----------------------------------------------------------------
public String
toString()
   {
   return getDMY();
   }
public String
getDMY()
   {
   // Adding 100000000 keeps leading zeros for small years, so every digit position exists.
   // Example: 20240305 gives "05-03-2024".
   int idate = 100000000 + getInt();
   char[] carray = new char[10];
   carray[0] = Character.forDigit((idate / 10) % 10,10);
   carray[1] = Character.forDigit(idate % 10,10);
   carray[2] = '-';
   carray[3] = Character.forDigit((idate / 1000) % 10,10);
   carray[4] = Character.forDigit((idate / 100) % 10,10);
   carray[5] = '-';
   carray[6] = Character.forDigit(((idate / 10000000)) % 10,10);
   carray[7] = Character.forDigit(((idate / 1000000)) % 10,10);
   carray[8] = Character.forDigit(((idate / 100000)) % 10,10);
   carray[9] = Character.forDigit(((idate / 10000)) % 10,10);
   return new String(carray);
   }
public String
getYMD()
   {
   // Same padding trick as getDMY. Example: 20240305 gives "2024-03-05".
   int idate = 100000000 + getInt();
   char[] carray = new char[10];
   carray[0] = Character.forDigit((idate / 10000000) % 10,10);
   carray[1] = Character.forDigit((idate / 1000000) % 10,10);
   carray[2] = Character.forDigit((idate / 100000) % 10,10);
   carray[3] = Character.forDigit((idate / 10000) % 10,10);
   carray[4] = '-';
   carray[5] = Character.forDigit((idate / 1000) % 10,10);
   carray[6] = Character.forDigit((idate / 100) % 10,10);
   carray[7] = '-';
   carray[8] = Character.forDigit((idate / 10) % 10,10);
   carray[9] = Character.forDigit(idate % 10,10);
   return new String(carray);
   }
/**
Genera la fecha legible por los legos: día, nombre del mes y año.
*/
public String
getTextoFormal()
   {
   // The day is not zero-padded. Example: 20240305 gives "5 de Marzo de 2024". A month outside
   // 1..12 fails with AssertionError.
   int t = getInt();
   int anio = t / 10000;
   int mes = (t / 100) % 100;
   int dia = t % 100;
   String nombreMes;
   switch (mes)
      {
   case  1: nombreMes = "Enero";      break;
   case  2: nombreMes = "Febrero";    break;
   case  3: nombreMes = "Marzo";      break;
   case  4: nombreMes = "Abril";      break;
   case  5: nombreMes = "Mayo";       break;
   case  6: nombreMes = "Junio";      break;
   case  7: nombreMes = "Julio";      break;
   case  8: nombreMes = "Agosto";     break;
   case  9: nombreMes = "Septiembre"; break;
   case 10: nombreMes = "Octubre";    break;
   case 11: nombreMes = "Noviembre";  break;
   case 12: nombreMes = "Diciembre";  break;
   default: throw new AssertionError();
      }
   return dia + " de " + nombreMes + " de " + anio;
   }
// ----------------------------------------------------------------
// auxiliar de conversión desde XDate, Date o String
// ----------------------------------------------------------------
public static XDate
get(Object o)
   {
   // Null passes through. A type other than XDate, Date or String fails the String cast.
   return o == null
      ? (XDate) null
      : o instanceof XDate
      ? (XDate)o
      : o instanceof java.util.Date
      ? new XDate((java.util.Date)o)
      : new XDate((String)o);
   }
// ----------------------------------------------------------------
/**
Calendario compartido; todo acceso se sincroniza sobre él.
*/
private final static GregorianCalendar
   calendar = new GregorianCalendar();
// ----------------------------------------------------------------
/**
Días transcurridos entre dos fechas, contados con el día del año
del calendario.
*/
public static int
getElapsedDays(XDate d1, XDate d2)
   {
   // The whole computation holds the shared calendar lock, since the calendar is repositioned
   // twice.
   synchronized(calendar)
      {
      // d1 must not be after d2.
      if (d1.compareTo(d2) > 0)
         throw new IllegalArgumentException();
      calendar.setTime(d2);
      int y2 = calendar.get(Calendar.YEAR);
      int t2 = calendar.get(Calendar.DAY_OF_YEAR);
      calendar.setTime(d1);
      int y1 = calendar.get(Calendar.YEAR);
      int t1 = calendar.get(Calendar.DAY_OF_YEAR);

      // Mismo año
      if (y1 == y2)
         return t2 - t1;
      // ----------------------------
      else
         {
         /*
         Resto del primer año, más días del último, más años intermedios
         */
         int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) - t1 + t2;
         // The calendar still holds d1's year. Each step advances it and adds that year's length,
         // so leap years count. Example: 2023-12-31 to 2025-01-01 gives 365-365+1 plus 366, which
         // is 367.
         for (int i = y1 + 1; i < y2; ++i)
            {
            calendar.add(Calendar.YEAR,1);
            days += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
         return days;
         }
      }
   }
// ----------------------------------------------------------------
// Internals
// ----------------------------------------------------------------
private final int ymd;
// ----------------------------------------------------------------
public final static int MAX_VALUE = 99991231;
}
