package lib.util;

/**
Delega lecturas y escrituras en un Holder; al asignar null escribe
en él el valor de respaldo (desenvuelto si es un Holder).
 */
public class
FallbackHolder
implements Holder
{
public FallbackHolder(Holder holder, Object fallback)
   {
   this.delegate = holder;
   this.fallback = fallback;
   }
/**
 * With no fallback given, the delegate itself is the fallback, so setting null leaves the delegate
 * unchanged.
 */
public FallbackHolder(Holder holder) { this(holder,holder); }
// -----------------------------------------------------------------
public Object get() { return delegate.get(); }
public void set(Object value)
   {
   if (value != null)
      delegate.set(value);
   else if (delegate != fallback) // Fallback puede ser valor, y delegar un get()
      {
      // A Holder fallback is read at set time, so null writes its current value.
      Object val = fallback instanceof Holder
         ? ((Holder)fallback).get()
         : fallback;
      delegate.set(val);
      }
   }
// -----------------------------------------------------------------
public final Holder getDelegate() { return delegate; }
public final Object getFallback() { return fallback; }
// -----------------------------------------------------------------
private Holder delegate;
private Object fallback;
// -----------------------------------------------------------------
}
