/*
 * SQLRow holds one record's column values in an array addressed by 1-based field ids, and its
 * layout comes from a shared SQLRowType that the constructor closes so the column count can no
 * longer grow. Values come in through set overloads from a ResultSet, an SQLQuery, an XMap or
 * another SQLRow, which match columns by name and all pass through set(int, Object). That method
 * checks each non-null value against the column's java.sql.Types code and stores dates and times
 * as XDate and XTime. The typed getters cast stored values back, turning null into false or 0 for
 * primitives. equals, hashCode, compareTo and getDifferentColumns walk the fields in id order and
 * expect both rows to share the same type object.
 */
package db.jdbc;

import app.ui.TypeCodes;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;

import lib.util.ValueEquality;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/** Valores de los campos <tt>SQLQuery</tt>. */
public final class SQLRow implements Comparable
{
  //===========================================================================
  private final SQLRowType type;
  /**
   * Slot i holds field id i+1, and its length is fixed to the type's column count at construction.
   */
  private final Object[] values;

  //===========================================================================
  public SQLRow(SQLRowType type_)
  {
    // Closing the type before reading getColumnCount keeps this array's length in step with the
    // type, because add asserts the type is still open.
    type_.setClosed();
    type = type_;
    values = new Object[type.getColumnCount()];
  }

  //===========================================================================
  public SQLRow(SQLRow otherRow)
  {
    // The array copy copies references, so mutable values such as byte[] or List are shared with
    // the source row.
    this(otherRow.type);
    System.arraycopy(otherRow.values, 0, values, 0, values.length);
  }

  //===========================================================================
  public SQLRow(SQLRowType type, ResultSet resultSet_) throws SQLException
  {
    // Fields whose names are not among the result set's columns stay null, and result set columns
    // unknown to the type are ignored.
    this(type);
    set(resultSet_);
  }

  //===========================================================================
  public SQLRow(SQLRowType type, SQLQuery query_) throws SQLException
  {
    // As with the ResultSet constructor, only columns whose names exist in both the query and the
    // type are filled.
    this(type);
    set(query_);
  }

  //===========================================================================
  public SQLRowType getType()
  {
    return type;
  }

  //===========================================================================
  @Override
  public String toString()
  {
    StringBuilder ret = new StringBuilder();
    // The output joins values with ", ", so a row holding 3, "x" and null prints as "3, x, null".
    ret.append(values[ 0 ]);
    for (int fieldIndex = 1; fieldIndex < values.length; ++fieldIndex)
      ret.append(", " + values[ fieldIndex ]);
    return ret.toString();
  }

  //===========================================================================
  /** Borra los valores de todos los campos, como <tt>null</tt>. */
  public void setNulls()
  {
    // Unlike setDefaults, this ignores the per-column defaults held by the type.
    Arrays.fill(values, null);
  }

  //===========================================================================
  /** Asigna a todos los campos los valores asociados a los campos por defecto,
    * elegidos al crear las cabeceras del resultado de las búsquedas. */
  public void setDefaults()
  {
    // getDefault takes a 1-based id, hence the +1. Defaults are written directly, without the type
    // checks in set.
    for (int fieldIndex = 0; fieldIndex < values.length; ++fieldIndex)
      values[ fieldIndex ] = type.getDefault(fieldIndex + 1);
  }

  //===========================================================================
  public Object get(int fieldId)
  {
    // Field ids are 1-based and the pre-decrement converts them, so id 1 reads values[0], while id
    // 0 or an id above the column count throws ArrayIndexOutOfBoundsException.
    return values[ --fieldId ];
  }

  //===========================================================================
  public Object get(String fieldName)
  {
    return get(type.getId(fieldName));
  }

  //===========================================================================
  public boolean isNull(int fieldId)
  {
    return get(fieldId) == null;
  }

  //===========================================================================
  public boolean isNull(String fieldName)
  {
    return get(fieldName) == null;
  }

  //===========================================================================
  private boolean isByteValue(Object value)
  {
    // An Integer in byte range is accepted and stored as an Integer, not a Byte. For example 200
    // is rejected and -128 is accepted.
    if (value instanceof Byte) return true;
    if (value instanceof Integer)
    {
      int intValue = (Integer)value;
      return intValue >= -128 && intValue <= 127;
    }
    return false;
  }

  //===========================================================================
  private boolean isShortValue(Object value)
  {
    // As with isByteValue, an Integer within the short range is accepted and kept as an Integer.
    if (value instanceof Short) return true;
    if (value instanceof Integer)
    {
      int intValue = (Integer)value;
      return intValue >= Short.MIN_VALUE && intValue <= Short.MAX_VALUE;
    }
    return false;
  }

  //===========================================================================
  public void set(int fieldId, Object value)
  {
    // Null skips every type check, so any column, whatever its type, can be cleared.
    if (value == null)
    {
      values[ --fieldId ] = null;
      return;
    }
    // The type lookup uses the 1-based id; the decrement happens only at the final store.
    switch (type.getType(fieldId))
    {
      case   Types.NCHAR:
      case   Types.LONGVARCHAR:
      case   Types.CHAR:
      case   Types.VARCHAR:
        // A Character becomes a one-character String, so getString and getChar can later cast it.
        if (value instanceof Character) value = value.toString();
        else if (!(value instanceof String)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es String");
      break;
      case   Types.BIT:
        if (!(value instanceof Boolean)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es Boolean");
      break;
      case   Types.TINYINT:
        if (!isByteValue(value)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es Byte");
      break;
      case   Types.BINARY:
      case   Types.VARBINARY:
      case   Types.LONGVARBINARY:
        if (!(value instanceof byte[])) throw new AssertionError(type.getName(fieldId) + ": El objeto no es byte[]");
      break;
      case   Types.DECIMAL:
        if (!(value instanceof BigDecimal)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es BigDecimal");
      break;
      case   Types.INTEGER:
        if (!(value instanceof Integer)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es Integer");
      break;
      case   Types.SMALLINT:
        if (!isShortValue(value)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es Short");
      break;
      case   Types.DATE:
        if (!(value instanceof java.sql.Date)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es java.sql.Date");
        // The field stores an XDate, not the java.sql.Date it was given.
        value = XDate.get(value);
      break;
      case   Types.TIME:
        if (!(value instanceof java.sql.Time)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es java.sql.Time");
        value = XTime.get(value);
      break;
      // OTHER columns accept any object; only a Character is turned into a String.
      case   Types.OTHER:
        if (value instanceof Character) value = value.toString();
      break;
      case   Types.ARRAY:
        if (!(value instanceof java.util.List)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es java.util.List");
      break;
      case   Types.BLOB:
        if (!(value instanceof java.io.InputStream)) throw new AssertionError(type.getName(fieldId) + ": El objeto no es java.io.InputStream");
      break;
      default:
        // Any code without a case, such as BIGINT or NUMERIC, rejects every non-null value.
        throw new AssertionError(type.getName(fieldId) + ": Tipo no definido: " + type.getType(fieldId));
    }
    // The decrement happens here so that every earlier lookup used the 1-based id.
    values[ --fieldId ] = value;
  }

  //===========================================================================
  public void setNull(String fieldName)
  {
    set(type.getId(fieldName), null);
  }

  //===========================================================================
  public void set(String fieldName, Object value)
  {
    set(type.getId(fieldName), value);
  }

  //===========================================================================
  public void set(String fieldName, SQLRow otherRow)
  {
    set(fieldName, otherRow, fieldName);
  }

  //===========================================================================
  public void set(String fieldName, XMap otherMap)
  {
    set(fieldName, otherMap, fieldName);
  }

  //===========================================================================
  public void set(String fieldName, SQLQuery otherQuery)
  {
    set(fieldName, otherQuery, fieldName);
  }

  //===========================================================================
  public void set(String fieldName, ResultSet resultSet) throws SQLException
  {
    set(fieldName, resultSet, fieldName);
  }

  //===========================================================================
  public void set(String fieldName, ResultSet resultSet, String otherFieldName) throws SQLException
  {
    set(type.getId(fieldName), resultSet.getObject(otherFieldName));
  }

  //===========================================================================
  public void set(ResultSet resultSet) throws SQLException
  {
    ResultSetMetaData otherType = resultSet.getMetaData();
    int fieldCount = otherType.getColumnCount();
    // The loop walks the source columns. searchId returns 0 for names this type lacks, so those
    // columns are skipped, and each value copied must still pass set's checks; a DATE column, for
    // example, must yield a java.sql.Date.
    for (int fieldIndex = 1; fieldIndex <= fieldCount; ++fieldIndex)
    {
      String otherName = otherType.getColumnName(fieldIndex);
      int id = type.searchId(otherName);
      if (id > 0) set(id, resultSet.getObject(fieldIndex));
    }
  }

  //===========================================================================
  public void set(String fieldName, SQLQuery otherQuery, String otherFieldName)
  {
    set(type.getId(fieldName), otherQuery.get(otherFieldName));
  }

  //===========================================================================
  public void set(SQLQuery otherQuery) throws SQLException
  {
    int fieldCount = otherQuery.getColumnCount();
    for (int fieldIndex = 1; fieldIndex <= fieldCount; ++fieldIndex)
    {
      // Names are matched exactly as the query reports them, and unmatched columns are skipped.
      String otherName = otherQuery.getColumnName(fieldIndex);
      int id = type.searchId(otherName);
      if (id > 0) set(id, otherQuery.get(fieldIndex));
    }
  }

  //===========================================================================
  public void set(String fieldName, XMap otherMap, String otherFieldName)
  {
    set(type.getId(fieldName), otherMap.get(otherFieldName));
  }

  //===========================================================================
  public void set(XMap otherMap)
  {
    int fieldCount = type.getColumnCount();
    for (int fieldId = 1; fieldId <= fieldCount; ++fieldId)
    {
      String name = type.getName(fieldId);
      if (otherMap.containsKey(name)) set(fieldId, otherMap.get(name));
    }
  }

  //===========================================================================
  public void set(String fieldName, SQLRow otherRow, String otherFieldName)
  {
    set(type.getId(fieldName), otherRow.get(otherFieldName));
  }

  //===========================================================================
  public void set(SQLRow otherRow)
  {
    // Copying a row onto itself does nothing.
    if (this == otherRow) return;

    // With the same type object, positions match, so references are copied directly and set's
    // checks are skipped.
    if (type == otherRow.type) System.arraycopy(otherRow.values, 0, values, 0, values.length);
    else if (values.length <= otherRow.values.length)
    {
      // The loop runs over the row with fewer columns to keep name lookups few. If this row has 3
      // fields and the other has 10, only 3 searchId calls are made.
      for (int fieldId = 1; fieldId <= values.length; ++fieldId)
      {
        String name = type.getName(fieldId);
        int otherId = otherRow.type.searchId(name);
        if (otherId > 0) set(fieldId, otherRow.get(otherId));
      }
    }
    else
    {
      // Here the other row is the smaller one, so its names are looked up in this type instead.
      for (int otherId = 1; otherId <= otherRow.values.length; ++otherId)
      {
        String otherName = otherRow.type.getName(otherId);
        int fieldId = type.searchId(otherName);
        if (fieldId > 0) set(fieldId, otherRow.get(otherId));
      }
    }
  }

  //===========================================================================
  public boolean getBoolean(int fieldId)
  {
    // Null reads as false; a non-Boolean value throws ClassCastException.
    Boolean value = (Boolean)get(fieldId);
    return value == null ? false : value;
  }

  //===========================================================================
  public boolean getBoolean(String fieldName)
  {
    return getBoolean(type.getId(fieldName));
  }

  //===========================================================================
  public char getChar(int fieldId)
  {
    // set stores characters as Strings. Null or "" give char 0, "A" gives 'A', and "AB" throws
    // AssertionError.
    String value = (String)get(fieldId);
    if (value == null) return 0;
    int valueLen = value.length();
    if (valueLen == 0) return 0;
    if (valueLen == 1) return value.charAt(0);
    throw new AssertionError("El objeto no es un carácter");
  }

  //===========================================================================
  public char getChar(String fieldName)
  {
    return getChar(type.getId(fieldName));
  }

  //===========================================================================
  public String getString(int fieldId)
  {
    // No conversion is done; an OTHER column holding a non-String throws ClassCastException.
    return (String)get(fieldId);
  }

  //===========================================================================
  public String getString(String fieldName)
  {
    return (String)get(fieldName);
  }

  //===========================================================================
  public int getInt(int fieldId)
  {
    // Null reads as 0, so this cannot tell null from zero; getInteger keeps the null.
    Integer value = (Integer)get(fieldId);
    return value == null ? 0 : value;
  }

  //===========================================================================
  public int getInt(String fieldName)
  {
    return getInt(type.getId(fieldName));
  }

  //===========================================================================
  public Integer getInteger(int fieldId)
  {
    return (Integer)get(fieldId);
  }

  //===========================================================================
  public Integer getInteger(String fieldName)
  {
    return (Integer)get(fieldName);
  }

  //===========================================================================
  public BigDecimal getBigDecimal(int fieldId)
  {
    return (BigDecimal)get(fieldId);
  }

  //===========================================================================
  public BigDecimal getBigDecimal(String fieldName)
  {
    return (BigDecimal)get(fieldName);
  }

  //===========================================================================
  public XDate getDate(int fieldId)
  {
    // set already stores DATE columns as XDate, and XDate.get is applied to whatever value is
    // stored.
    return XDate.get(get(fieldId));
  }

  //===========================================================================
  public XDate getDate(String fieldName)
  {
    return XDate.get(get(fieldName));
  }

  //===========================================================================
  public XTime getTime(int fieldId)
  {
    // As with getDate, TIME columns are already held as XTime.
    return XTime.get(get(fieldId));
  }

  //===========================================================================
  public XTime getTime(String fieldName)
  {
    return XTime.get(get(fieldName));
  }

  //===========================================================================
  public void add(String fieldName, int addValue)
  {
    // The int version unboxes the current Integer, so a null field throws NullPointerException.
    // The sum goes back through set, and int overflow wraps, so Integer.MAX_VALUE + 1 stores
    // Integer.MIN_VALUE.
    add(type.getId(fieldName), addValue);
  }

  //===========================================================================
  public void add(int fieldId, int addValue)
  {
    set(fieldId, ((Integer)get(fieldId)) + addValue);
  }

  //===========================================================================
  public void add(String fieldName, BigDecimal addValue)
  {
    // A null current value throws NullPointerException. The BigDecimal sum goes back through set,
    // so the column must be DECIMAL or OTHER.
    add(type.getId(fieldName), addValue);
  }

  //===========================================================================
  public void add(int fieldId, BigDecimal addValue)
  {
    set(fieldId, ((BigDecimal)get(fieldId)).add(addValue));
  }

  //===========================================================================
  public HashSet getDifferentColumns(SQLRow otherRow)
  {
    // The result holds the names of fields whose values differ under ValueEquality; comparing a
    // row with itself gives an empty set.
    if (this == otherRow) return new HashSet();
    // Fields are compared position by position, so both rows must share the SQLRowType instance.
    assert type == otherRow.type;

    int fieldCount = type.getColumnCount();
    HashSet diffFields = new HashSet(fieldCount);
    for (int fieldId = 1; fieldId <= fieldCount; ++fieldId)
    {
      Object value1 = this.get(fieldId);
      Object value2 = otherRow.get(fieldId);
      if (!ValueEquality.equalValues(value1, value2)) diffFields.add(type.getName(fieldId));
    }
    return diffFields;
  }

  //===========================================================================
  @Override
  public int hashCode()
  {
    int ret = 1;
    // The value hashes are combined with the multiplier 31, and strings use
    // TypeCodes.collationHash instead of String.hashCode. Because equals uses
    // ValueEquality.equalValues, both must stay consistent for the rows to work in hash
    // collections.
    for (Object value : values) ret = 31 * ret + (value == null ? 0 : value instanceof String ? TypeCodes.collationHash((String)value) : value.hashCode());
    return ret;
  }

  //===========================================================================
  @Override
  public boolean equals(Object arg)
  {
    if (this == arg) return true;
    if (!(arg instanceof SQLRow)) return false;
    SQLRow otherRow = (SQLRow)arg;
    // Fields are compared by id, so both rows must share the type instance, and the first unequal
    // field returns false.
    assert type == otherRow.type;

    int fieldCount = type.getColumnCount();
    for (int fieldId = 1; fieldId <= fieldCount; ++fieldId)
    {
      Object value1 = this.get(fieldId);
      Object value2 = otherRow.get(fieldId);
      if (!ValueEquality.equalValues(value1, value2)) return false;
    }
    return true;
  }

  //===========================================================================
  public int compareTo(SQLRow otherRow)
  {
    // The first field that differs decides the order. For example, rows (1, "b") and (1, "a") tie
    // on field 1 and are ordered by field 2.
    if (this == otherRow) return 0;
    assert type == otherRow.type;

    int fieldCount = type.getColumnCount();
    int ret;
    for (int fieldId = 1; fieldId <= fieldCount; ++fieldId)
    {
      // Each column's declared type code picks the comparison used for that field.
      int index1 = type.getType(fieldId);
      Object value1 = get(fieldId);
      Object value2 = otherRow.get(fieldId);
      ret = compareValues(index1, value1, value2);
      if (ret != 0) return ret;
    }
    return 0;
  }

  //===========================================================================
  private static int compareValues(int index, Object value1, Object value2)
  {
    int ret;
    // Null sorts before any value, so comparing null with 5 gives -1, and two nulls tie.
    if (value1 == null || value2 == null)
    {
      if (value1 == null && value2 == null) ret = 0;
      else if (value1 == null) ret = -1;
      else ret = 1;
    }

    else
    {
      // Se usa información adicional del objeto si Types.OTHER genérico.
      if (index == Types.OTHER)
      {
        // For OTHER columns, only value1's runtime class picks the comparison, and value2 is cast
        // on the assumption that it is the same kind. If no class matches, the index stays OTHER
        // and the switch throws.
        if (value1 instanceof Integer) index = Types.INTEGER;
        else if (value1 instanceof String) index = Types.CHAR;
        else if (value1 instanceof Boolean) index = Types.BIT;
        else if (value1 instanceof BigDecimal) index = Types.DECIMAL;
        else if (value1 instanceof XDate) index = Types.DATE;
        else if (value1 instanceof XTime) index = Types.TIME;
      }

      // Each column type passes a different first argument to TypeCodes.compareValues; NCHAR uses
      // a different one from the other character types.
      switch (index)
      {
        case   Types.NCHAR:
          ret = TypeCodes.compareValues(9, value1, value2);
        break;
        case   Types.LONGVARCHAR:
        case   Types.CHAR:
        case   Types.VARCHAR:
          ret = TypeCodes.compareValues(8, value1, value2);
        break;
        case   Types.TINYINT:
        case   Types.SMALLINT:
          // set may store a Byte, a Short or an in-range Integer here, so both sides are widened
          // through Number.intValue; Byte 5 against Integer 7 gives -1.
          ret = Integer.compare(((Number)value1).intValue(), ((Number)value2).intValue());
        break;
        case   Types.INTEGER:
          ret = TypeCodes.compareValues(3, value1, value2);
        break;
        case   Types.DECIMAL:
          ret = TypeCodes.compareValues(5, value1, value2);
        break;
        case   Types.BIT:
          ret = TypeCodes.compareValues(6, value1, value2);
        break;
        case   Types.DATE:
          ret = TypeCodes.compareValues(10, value1, value2);
        break;
        case   Types.TIME:
          ret = TypeCodes.compareValues(11, value1, value2);
        break;
        case   Types.BINARY:
        case   Types.VARBINARY:
        case   Types.LONGVARBINARY:
          // This is reached only when all earlier fields tie and both values here are non-null.
          throw new AssertionError("No se ha definido la comparación de datos binarios.");
        case   Types.OTHER:
          throw new AssertionError("No se ha definido la comparación de datos no definidos.");
        default:
          throw new AssertionError("Tipo no definido: " + index);
      }
    }

    return ret;
  }

  //===========================================================================
  public void copyTo(Object[] arg)
  {
    // Exactly arg.length elements are copied. With assertions off, a shorter arg receives a prefix
    // of the values and a longer one makes arraycopy throw IndexOutOfBoundsException.
    assert values.length == arg.length;

    System.arraycopy(values, 0, arg, 0, arg.length);
  }

  //===========================================================================
  @Override
  public int compareTo(Object arg)
  {
    // This implements the raw Comparable interface, so an argument that is not an SQLRow throws
    // ClassCastException.
    return compareTo((SQLRow)arg);
  }

  //===========================================================================
} // End of SQLRow
