package lib.util;

public class
ValueSignal
implements Holder
{
public ValueSignal(Object value)
   {
   this.value = value;
   signaled = false;
   }
public ValueSignal() { this(null); }
/**
 * Throws if the value is null or not an Integer.
 */
public int getInteger() { return (Integer)value; }
public Object get()
   {
   return value;
   }
public void set(Object o)
   {
   value = o;
   }
/**
Espera hasta que se llame a signal().
*/
synchronized public void
await()
   {
   try {
      // The loop guards against spurious wakeups; an interrupt reports the error and ends the
      // process.
      while (!signaled)
         wait();
      }
   catch (InterruptedException e)
      {
      PlatformUtil.reportError(e);
      PlatformUtil.exitWithCode(-1);
      }
   }
/**
Despierta a los que esperan; sólo se puede llamar una vez.
*/
synchronized public void
signal()
   {
   if (signaled)
      throw new AssertionError();
   signaled = true;
   notifyAll();
   }
private Object value;
private boolean signaled;
}
