/*
 * Both constructors pass straight to FallbackHolder and add no behaviour.
 */
package lib.util;

public class
DefaultFallbackHolder
extends FallbackHolder
{
public DefaultFallbackHolder(Holder holder, Object fallback)
   {
   super(holder,fallback);
   }
public DefaultFallbackHolder(Holder holder) { super(holder); }
}
