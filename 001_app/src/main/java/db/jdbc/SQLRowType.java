/*
 * SQLRowType describes a row layout: ordered column names, java.sql.Types codes and default
 * values, with 1-based ids given in the order columns are added and a map from names to ids.
 * Columns are added and retyped while the type is open. SQLRow's constructor calls setClosed,
 * after which add and setType fail their assertions, so the layout is fixed once rows exist.
 * Lookups go from a name to an id through getId or searchId, then from the id to a name, type or
 * default at list index id-1. valueOf parses text into the Java object used for a given type code.
 */
package db.jdbc;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.XDate;
import lib.util.XTime;

/** Tipo de una fila en una consulta. */
public final class SQLRowType
{
  //===========================================================================
  private boolean closed = false;
  /**
   * The names, types and defaults lists run in parallel, so index i describes id i+1.
   */
  private final ArrayList names = new ArrayList();
  private final ArrayList types = new ArrayList();
  private final ArrayList defaults = new ArrayList();
  /**
   * The map goes from each interned name to its 1-based id.
   */
  private final HashMap ids = new HashMap();
  //===========================================================================

  //===========================================================================
  public SQLRowType newCopy()
  {
    // The copy starts open even when this type is closed, so more columns can be added to it; list
    // elements and defaults are shared, not cloned.
    SQLRowType ret = new SQLRowType();
    ret.names.addAll(names);
    ret.types.addAll(types);
    ret.defaults.addAll(defaults);
    ret.ids.putAll(ids);
    return ret;
  }

  //===========================================================================
  public synchronized void setClosed()
  {
    // Closing only happens once; later calls return early.
    if (closed) return;
    closed = true;
    names.trimToSize();
    types.trimToSize();
  }

  //===========================================================================
  public void add(String name, int type)
  {
    add(name, type, null);
  }

  //===========================================================================
  public void add(String name, int type, Object default_)
  {
    assert !closed : "Tipo cerrado";

    name = name.intern();
    names.add(name);
    types.add(type);
    defaults.add(default_);
    // The new id is the list size after adding, so the first column gets 1. A repeated name throws
    // AssertionError explicitly, so the error is raised even with assertions disabled.
    if (ids.put(name, names.size()) != null) throw new AssertionError("Columna repetida: " + name);
  }

  //===========================================================================
  public void add(String name)
  {
    // Untyped columns become OTHER, for which SQLRow.set accepts any object.
    add(name, Types.OTHER);
  }

  //===========================================================================
  public boolean contains(String name)
  {
    return ids.containsKey(name);
  }

  //===========================================================================
  /** Devuelve el código <tt>id</tt> del campo, cero si no existe. */
  public int searchId(String name)
  {
    // Ids start at 1, so 0 never names a column, and callers test for id > 0.
    Integer ret = (Integer)ids.get(name);
    return ret == null ? 0 : ret;
  }

  //===========================================================================
  public int getId(String name)
  {
    Integer ret = (Integer)ids.get(name);
    // With assertions disabled, an unknown name reaches the unboxing of null and throws
    // NullPointerException instead.
    assert ret != null : "No existe la columna " + name;
    return ret;
  }

  //===========================================================================
  public int getColumnCount()
  {
    return names.size();
  }

  //===========================================================================
  public String getName(int id)
  {
    // The id is 1-based, so id 0 makes the list throw IndexOutOfBoundsException.
    return (String)names.get(id - 1);
  }

  //===========================================================================
  public int getType(int id)
  {
    return (Integer)types.get(id - 1);
  }

  //===========================================================================
  public int getType(String name)
  {
    return getType(getId(name));
  }

  //===========================================================================
  public Object getDefault(int id)
  {
    return defaults.get(id - 1);
  }

  //===========================================================================
  public Object getDefault(String name)
  {
    return getDefault(getId(name));
  }

  //===========================================================================
  public void setType(int id, int type)
  {
    // Changing the type this way also resets the column's default to null.
    setType(id, type, null);
  }

  //===========================================================================
  public void setType(int id, int type, Object default_)
  {
    assert !closed : "Tipo cerrado";

    // Only the type and default change; the name and id stay the same.
    types.set(id - 1, type);
    defaults.set(id - 1, default_);
  }

  //===========================================================================
  public void setType(String name, int type)
  {
    setType(getId(name), type);
  }

  //===========================================================================
  public void setType(String name, int type, Object default_)
  {
    setType(getId(name), type, default_);
  }

  //===========================================================================
  public static Object valueOf(int type, String value)
  {
    // Null gives null for every type code.
    if (value == null) return null;

    try { switch (type)
    {
      case   Types.NCHAR:
      case   Types.LONGVARCHAR:
      case   Types.CHAR:
      case   Types.VARCHAR:
        return value;
      case   Types.BIT:
        // The match ignores case, so "True" works, but "1" or "yes" throw AssertionError.
        if (value.equalsIgnoreCase("TRUE")) return true;
        else if (value.equalsIgnoreCase("FALSE")) return false;
        else throw new AssertionError("Valor booleano erróneo: " + value);
      case   Types.TINYINT:
        // A parse failure here and in the other numeric cases throws NumberFormatException, which
        // the catch below turns into an AssertionError.
        return Byte.valueOf(value);
      case   Types.BIGINT:
        return Long.valueOf(value);
      case   Types.INTEGER:
        return Integer.valueOf(value);
      case   Types.SMALLINT:
        return Short.valueOf(value);
      case   Types.DECIMAL:
      case   Types.NUMERIC:
        return new BigDecimal(value);
      case   Types.DATE:
        return XDate.get(value);
      case   Types.TIME:
        return XTime.get(value);
    }} catch (NumberFormatException e) {AssertionError ae = new AssertionError(value); ae.setStackTrace(e.getStackTrace()); throw ae;}

    // This is reached for any type code with no case, such as BINARY or OTHER.
    throw new AssertionError();
  }

  //===========================================================================
} // End of SQLRowType
