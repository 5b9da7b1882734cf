/*
 * Text helpers for showing values and handling comma-separated lists. toDisplayString chooses a
 * format by type: a BigDecimal goes through formatDecimal with '.' for thousands and ',' for
 * decimals, an XDate becomes day-month-year, and an XTime becomes hours and minutes.
 * toDisplayStringWithUnit appends a unit to that result. splitCsv and the two joinCsv overloads
 * convert between arrays or lists and comma-joined text. joinExcluding uses containsString to skip
 * listed entries. countChar and normalizeQuotes are standalone character scans.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.StringTokenizer;

public class
TextUtil
{
public static String
toDisplayString(Object o)
   {
   if (o == null)
      return null;
   return o instanceof BigDecimal
      ? formatDecimal((BigDecimal)o,true)
      : o instanceof XDate
      ? ((XDate)o).getDMY()
      : o instanceof XTime
      ? ((XTime)o).getHM()
      : o.toString();
   }
// ----------------------------------------------------------------
/**
Formatea decimales para ser lidos por humanos:
- separador de millar
- ignora dígitos decimales a 0

Con decimalOnDot el separador de millar es '.' y el decimal ','; si no,
al revés.
*/
public static String
formatDecimal(BigDecimal d, boolean decimalOnDot)
   {
   // toPlainString avoids exponent notation, so the integer part and the fraction can be split at
   // the single '.'.
   String src = d.toPlainString();
   String groupSep = decimalOnDot ? "." : ",";
   String mantSep = decimalOnDot ? "," : ".";
   // -----------------------------------------------------------------
   int i = src.indexOf('.');
   // Cálculo mantissa
   String mantZ = null;
   String entZ = null;
   if (i == -1)
      entZ = src;
   else
      {
      entZ = src.substring(0,i);
      StringBuilder mantSB = new StringBuilder(src.substring(i+1));
      int l;
      // Drops trailing zeros of the fraction, so "12.500" keeps "5". "12.000" keeps nothing, so no
      // decimal separator is written.
      while ((l = mantSB.length()) > 0 && mantSB.charAt(l - 1) == '0')
         mantSB.deleteCharAt(l-1);
      if (mantSB.length() > 0)
         mantZ = mantSB.toString();
      }
   // -----------------------------------------------------------------
   StringBuilder ret = new StringBuilder();
   int l = entZ.length();
   // Walks the integer digits right to left and puts a group separator before every third one.
   // With decimalOnDot, "1234567" gives "1.234.567".
   for (i = 0; i < l; ++i)
      {
      char c = entZ.charAt(l-i-1);
      // The '-' check stops "-123" from becoming "-.123".
      if (i > 0 && i % 3 == 0 && c != '-')
         ret.insert(0,groupSep);
      ret.insert(0,c);
      }
   if (mantZ != null)
      {
      ret.append(mantSep);
      ret.append(mantZ);
      }
   return ret.toString();
   }
// ----------------------------------------------------------------
public static String
toDisplayStringWithUnit(Object o, String unit)
   {
   String s = toDisplayString(o);
   return s == null ? null : (s + ' ' + unit);
   }
// ----------------------------------------------------------------
public static String[]
splitCsv(String csv)
   {
   // A null input gives an empty array, not an error.
   if (csv == null)
      return new String[0];
   // StringTokenizer skips empty fields, so "a,,b" yields two tokens. Each token is trimmed and
   // interned.
   StringTokenizer st = new StringTokenizer(csv,",");
   String[] ret = new String[st.countTokens()];
   for (int i = 0; i < ret.length; ++i)
      ret[i] = st.nextToken().trim().intern();
   if (st.hasMoreTokens())
      // Absurdo;
      throw new AssertionError();
   return ret;
   }
// ----------------------------------------------------------------
public static String
joinCsv(String[] arr)
   {
   if (arr.length == 0)
      return "";
   else if (arr.length == 1)
      return arr[0];
   else
      {
      // Pre-sizes the builder to the string lengths plus one comma per gap. ["ab","c"] needs 2+1+1
      // = 4.
      int l = arr.length - 1;
      for (String s : arr)
         l += s.length();
      StringBuilder sb = null;
      for (String s : arr)
         {
         if (sb == null)
            sb = new StringBuilder(l);
         else
            sb.append(',');
         sb.append(s);
         }
      return sb.toString();
      }
   }
// ----------------------------------------------------------------
public static String
joinCsv(List arr)
   {
   // Works like the array form. Every element must be a String, or the cast throws.
   int l0 = arr.size();
   if (l0 == 0)
      return "";
   else if (l0 == 1)
      return (String)arr.get(0);
   else
      {
      int l = l0 - 1;
      for (Object o : arr)
         l += ((String)o).length();
      StringBuilder sb = null;
      for (Object o : arr)
         {
         if (sb == null)
            sb = new StringBuilder(l);
         else
            sb.append(',');
         sb.append((String)o);
         }
      return sb.toString();
      }
   }
// ----------------------------------------------------------------
public static boolean
containsString(String[] arr, String s)
   {
   // s must not be null. Null entries in arr just fail the match.
   for (int i = 0; i < arr.length; ++i)
      if (s.equals(arr[i]))
         return true;
   return false;
   }
// ----------------------------------------------------------------
public static String
joinExcluding(List arr, String[] exclude)
   {
   StringBuilder sb = null;
   for (Object o : arr)
      {
      String s = (String)o;
      if (! containsString(exclude,s))
         {
         if (sb == null)
            sb = new StringBuilder();
         else
            sb.append(',');
         sb.append(s);
         }
      }
   // Returns an empty string when the list is empty or every entry is excluded.
   return sb == null ? "" : sb.toString();
   }
// ----------------------------------------------------------------
public static int
countChar(String s, char c)
   {
   int ret = 0;
   // Each indexOf resumes one past the last hit, and each hit adds one to ret. "banana" with 'a'
   // gives 3.
   for (int i = -1; (i = s.indexOf(c,i+1)) >= 0; ++ret)
      ;
   return ret;
   }
// ----------------------------------------------------------------
/**
Sustituye comillas tipográficas por sus equivalentes ASCII, conserva
el € y descarta el resto de caracteres fuera de Latin-1.
*/
public static String
normalizeQuotes(String s)
   {
   int l = s.length();
   StringBuilder sb = new StringBuilder(l);
   for (int i = 0; i < l; ++i)
      {
      char c = s.charAt(i);
      // Characters up to 0xFF pass as they are. Others are mapped below, or dropped when no case
      // matches.
      if ((c & 0xFF00) == 0x0000)
         sb.append(c);
      else switch (c)
         {
      case 0x20AC: // €
         sb.append(c);
         break;
      // -----------------------------------
      case 0x2018:
      case 0x2019:
      case 0x201B:
      case 0x2032:
         sb.append('\'');
         break;
      // -----------------------------------
      case 0x201c:
      case 0x201d:
      case 0x201f:
      case 0x2033:
         sb.append('"');
         break;
      // -----------------------------------
      case 0x201a:
         sb.append(',');
         break;
      // -----------------------------------
      }
      }
   return sb.toString();
   }
}
