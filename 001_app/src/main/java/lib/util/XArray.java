package lib.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList subclass that adds only constructors and no behaviour.
 */
public final class XArray<E>
extends ArrayList<E>
{
public XArray() { super(); }
public XArray(int n)
   {
   super(n);
   }
public XArray(Collection<? extends E> c) { super(c); }
}
