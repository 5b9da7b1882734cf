package lib.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Raw ArrayList subclass that adds only constructors and no behaviour.
 */
public final class XArray
extends ArrayList
{
public XArray() { super(); }
public XArray(int n)
   {
   super(n);
   }
public XArray(Collection c) { super(c); }
}
