package lib.util;

import java.math.BigDecimal;

/**
Valor mutable.
*/
public final class
MutableValue
{
/**
 * Starts as null; add2 needs a BigDecimal set first, since it casts and adds.
 */
public MutableValue() {}
public MutableValue(Object o) { value = o; }
public void setValue(Object o) { value = o; }
public Object getValue() { return value; }
/**
Suma al valor, que ha de ser un BigDecimal.
*/
public void add2(BigDecimal bd) { value = ((BigDecimal)value).add(bd); }
public String toString() { return value == null ? "null" : value.toString(); }
private Object value;
}
