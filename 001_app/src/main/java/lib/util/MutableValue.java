package lib.util;

import java.math.BigDecimal;

/**
Valor mutable.
*/
public final class
MutableValue<T>
{
/**
 * Starts as null; addDecimal needs a BigDecimal set first, since it casts and adds.
 */
public MutableValue() {}
public MutableValue(T o) { value = o; }
public void setValue(T o) { value = o; }
public T getValue() { return value; }
/**
Suma al valor, que ha de ser un BigDecimal.
*/
@SuppressWarnings("unchecked")
public void addDecimal(BigDecimal bd) { value = (T)((BigDecimal)value).add(bd); }
public String toString() { return value == null ? "null" : value.toString(); }
private T value;
}
