/*
 * Each get returns a new XDate for today. set does nothing.
 */
package lib.util;

public class
TodayHolder
implements Holder
{
public Object get() { return new XDate(); }
public void set(Object dummy) {}
}
