/*
 * Holder that keeps whatever was last set, starting from null or the constructor value, and
 * returns it from get unchanged.
 */
package lib.util;

/**
Guardar, y ahí se queda el pobre.
*/
public class
SimpleHolder
implements Holder
{
public SimpleHolder() {}
public SimpleHolder(Object im) { value = im; }
// -----------------------------------------------------------------
public Object get() { return value; }
public void set(Object m) { value = m; }
// -----------------------------------------------------------------
private Object value;
}
