/*
 * HashMap whose typed getters cast the value stored under a String key. A missing key gives null.
 * Dates and times go through XDate.get and XTime.get, so a stored Date or String is converted into
 * a new object rather than cast.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class XMap
extends HashMap
{
public XMap() { super(); }
public XMap(int n)
   {
   super(n);
   }
public XMap(Map map)
   {
   super(map);
   }
// ----------------------------------------------------------------
// Accesos tipados por clave.
// ----------------------------------------------------------------
public Boolean getBoolean(String key)
   {
   // A stored value of another type throws ClassCastException.
   return (Boolean) get(key);
   }
// ----------------------------------------------------------------
public String getString(String key)
   {
   return (String) get(key);
   }
// ----------------------------------------------------------------
public Integer getInteger(String key)
   {
   return (Integer) get(key);
   }
// ----------------------------------------------------------------
public BigDecimal getBigDecimal(String key)
   {
   return (BigDecimal) get(key);
   }
// ----------------------------------------------------------------
public XDate getDate(String key)
   {
   return XDate.get(get(key));
   }
// ----------------------------------------------------------------
public XTime getTime(String key)
   {
   return XTime.get(get(key));
   }
// ----------------------------------------------------------------
}
