package lib.util;

/**
Guarda y pasa un Object.
*/
public interface
Holder
{
public Object get();
/**
 * Implementations may ignore set, as TodayHolder and UnwrappingHolder do.
 */
public void set(Object o);
}
