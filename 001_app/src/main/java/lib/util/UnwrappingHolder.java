package lib.util;

/**
Devuelve el valor, desenvolviéndolo si es un Holder; ignora el set.
*/
public class
UnwrappingHolder
implements Holder
{
public UnwrappingHolder(Object value)
   {
   this.value = value;
   }
public Object get()
   {
   // Unwraps only one level and reads the inner Holder on every get.
   return value instanceof Holder
      ? ((Holder)value).get() : value;
   }
public void set(Object dummy) {}
// -----------------------------------------------------------------
private Object value;
}
