/*
 * Compares values by content. BigDecimals compare numerically, so 1.0 equals 1.00, and byte arrays
 * compare element by element.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.Arrays;

public class
ValueEquality
{
public static boolean
equalValues(Object v0, Object v1)
   {
   // v1 is cast to v0's type. A BigDecimal compared with another type throws ClassCastException.
   return v0 == v1
      ? true
      : (v0 == null || v1 == null)
      ? false
      : v0 instanceof BigDecimal
      ? (((BigDecimal)v0).compareTo((BigDecimal)v1) == 0)
      : v0 instanceof byte[]
      ? Arrays.equals((byte[])v0,(byte[])v1)
      : (v0.equals(v1));
   }
// -----------------------------------------------------------------
public static boolean
equalArrays(Object[] v0, Object[] v1)
   {
   if (v0 == v1)
      return true;
   else if (v0 == null || v1 == null || v0.length != v1.length)
      return false;
   else
      for (int i = 0; i < v0.length; ++i)
         if (! equalValues(v0[i],v1[i]))
            return false;
   return true;
   }
}
