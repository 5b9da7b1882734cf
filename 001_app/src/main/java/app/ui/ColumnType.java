package app.ui;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Descripción de un tipo de columna de una tabla
 * a partir de su código de {@link java.sql.Types} y su precisión.
 */
public final class ColumnType
{
  /** Valor del campo {@link java.sql.Types}. */
  private final int sqlType;
  /** Precisión: número de caracteres o de decimales. */
  private final int precision;
  /** Longitud usada al codificar los valores. */
  private final int length;
  /** Tamaño del valor en disco. */
  private final int byteSize;
  /** Código del tipo de dato al codificar. */
  private final int kind;
  /** Nombre del tipo. */
  private final String typeName;
  /** Valor máximo del tipo, o null si no lo tiene. */
  private final Object defaultValue;

  /** Instancias creadas, por tipo y precisión. */
  private static final HashMap instances = new HashMap();

  /**
   * Obtiene el tipo con su precisión por defecto.
   * @param  type  Código de {@link java.sql.Types}.
   * @return  Descripción del tipo.
   */
  public static ColumnType forSqlType(int type) {
    // For example, Types.DECIMAL gets precision -1 and Types.INTEGER gets precision 0.
    return getInstance(type, defaultScaleFor(type));
  }
  /**
   * @param  type  Código de {@link java.sql.Types}.
   * @return  -1 para DECIMAL y NUMERIC, 0 para el resto.
   */
  public static int defaultScaleFor(int type) {
    return type == Types.DECIMAL
            || type == Types.NUMERIC
        ? -1 : 0;
  }
  /**
   * Obtiene el tipo a partir de su código y su precisión.
   * @param  sqlType  Código de {@link java.sql.Types}.
   * @param  precision  Precisión del tipo.
   * @return  Descripción del tipo.
   */
  public static ColumnType getInstance(int sqlType, int precision) {
    final ColumnType result;
    // instances is a raw HashMap, and every access to it goes through this lock.
    synchronized (instances) {
      // The cache key holds the precision in the high 32 bits and the type code in the low 32
      // bits. The assert checks that a cached hit has
      // the same type and precision.
      final Long code = ((long) precision << 32) | (sqlType & 0xFFFFFFFFL);
      ColumnType type = (ColumnType) instances.get(code);
      if (type == null) {
        type = new ColumnType(sqlType, precision);
        instances.put(code, type);
      }
      else {
        assert sqlType == type.sqlType
            && precision == type.precision;
      }
      result = type;
    }
    return result;
  }

  private ColumnType(int sqlType, int precision) {
    this.sqlType = sqlType;
    this.precision = precision;
    switch (sqlType) {
      case Types.BINARY:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
        assert precision >= 0;
        length = 0;
        // Four bytes plus the precision; for example, VARBINARY(16) takes 20.
        byteSize = 4 + precision;
        kind = 12;
        typeName = "LONG BINARY" + precisionSuffix(0);
        defaultValue = null;
        break;
      case Types.BIT:
        assert precision == 0;
        length = 0;
        byteSize = 1;
        kind = 6;
        typeName = "BIT";
        defaultValue = Boolean.TRUE;
        break;
      case Types.TINYINT:
        assert precision == 0;
        length = 0;
        byteSize = 1;
        kind = 1;
        typeName = "TINYINT";
        defaultValue = Byte.MAX_VALUE;
        break;
      case Types.SMALLINT:
        assert precision == 0;
        length = 0;
        byteSize = 2;
        kind = 2;
        typeName = "SMALLINT";
        defaultValue = Short.MAX_VALUE;
        break;
      case Types.INTEGER:
        assert precision == 0;
        length = 0;
        byteSize = 4;
        kind = 3;
        typeName = "INTEGER";
        defaultValue = Integer.MAX_VALUE;
        break;
      case Types.BIGINT:
        assert precision == 0;
        length = 0;
        byteSize = 8;
        kind = 4;
        typeName = "BIGINT";
        defaultValue = Long.MAX_VALUE;
        break;
      case Types.DECIMAL:
      case Types.NUMERIC:
        assert precision >= -1;
        length = precision;
        // Precision -1 takes one extra byte: 9 instead of 8.
        byteSize = 8 + (precision == -1 ? 1 : 0);
        kind = 5;
        typeName = "DECIMAL" + precisionSuffix(-1);
        defaultValue = BigDecimal.valueOf(Long.MAX_VALUE);
        break;
      case Types.CHAR:
      case Types.VARCHAR:
        assert precision >= 0;
        length = precision;
        byteSize = precision;
        // A one-character string gets kind 7. Longer strings, like LONGVARCHAR, get kind 8.
        kind = precision == 1
                ? 7
                : 8;
        typeName = "CHAR" + precisionSuffix(1);
        StringBuilder builder = new StringBuilder();
        for (int n = 0; n < precision; n++) {
          builder.append('\uffff');
        }
        defaultValue = builder.toString();
        break;
      case Types.NCHAR:
        assert precision >= 0;
        length = precision;
        byteSize = precision;
        kind = 9;
        typeName = "NCHAR" + precisionSuffix(1);
        builder = new StringBuilder();
        for (int n = 0; n < precision; n++) {
          builder.append('\uffff');
        }
        defaultValue = builder.toString();
        break;
      case Types.LONGVARCHAR:
        assert precision >= 0;
        length = 0;
        byteSize = precision;
        kind = 8;
        typeName = "LONG CHAR" + precisionSuffix(0);
        defaultValue = null;
        break;
      case Types.DATE:
        assert precision == 0;
        length = 0;
        byteSize = 4;
        kind = 10;
        typeName = "DATE";
        defaultValue = new XDate(99991231);
        break;
      case Types.TIME:
        assert precision == 0;
        length = 0;
        byteSize = 4;
        kind = 11;
        typeName = "TIME";
        defaultValue = new XTime(235959999);
        break;
      case Types.ARRAY:
        assert precision == 0;
        length = 0;
        byteSize = 0;
        kind = 13;
        defaultValue = null;
        typeName = "ARRAY" + precisionSuffix(0);
        break;
      case Types.BLOB:
        assert precision == 0;
        length = 0;
        byteSize = 0;
        kind = 15;
        defaultValue = null;
        typeName = "BLOB";
        break;
      default:
        // Any type code not listed fails with AssertionError, even with assertions disabled.
        throw new AssertionError();
    }
  }

  /**
   * Escribe la precisión para el nombre del tipo.
   * @param  basePrecision  Precisión cuyo valor se suprime.
   * @return  "({@link #precision})" o vacío si coincide precisión con la base.
   */
  private String precisionSuffix(int basePrecision) {
    // For example, DECIMAL with precision 2 is named "DECIMAL(2)" and with -1 just "DECIMAL";
    // CHAR(1) is "CHAR".
    return precision != basePrecision ? "(" + precision + ")" : "";
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ColumnType)) {
      return false;
    }
    final ColumnType other = (ColumnType) obj;
    return this == obj || sqlType == other.sqlType
        && precision == other.precision
        && byteSize == other.byteSize
        && kind == other.kind;
  }

  @Override
  public int hashCode() {
    // typeName follows from sqlType and precision, so equal instances also have equal hashes.
    return typeName.hashCode();
  }

  /**
   * @return  Código de {@link java.sql.Types} de la columna.
   */
  public int getSqlType() {
    return sqlType;
  }

  /**
   * @return  Precisión del tipo.
   */
  public int getPrecision() {
    return precision;
  }

  /**
   * @return  Longitud usada al codificar los valores.
   */
  public int getLength() {
    return length;
  }

  /**
   * @return  Espacio que este tipo ocupa en disco.
   */
  public int getByteSize() {
    return byteSize;
  }

  /**
   * @return  Código del tipo de dato al codificar.
   */
  public int getKind() {
    return kind;
  }

  /**
   * Entrega la máxima magnitud del tipo.
   * @return  Límite superior del tipo.
   */
  public Object getDefaultValue() {
    // Binary, LONGVARCHAR, ARRAY and BLOB types have no maximum, so callers must not ask them for
    // one.
    assert defaultValue != null;
    return defaultValue;
  }

  /**
   * @return  Nombre del tipo; p.e.: DECIMAL(2).
   */
  @Override
  public String toString() {
    return typeName;
  }

  /**
   * Salta en el flujo un valor de este tipo.
   * @param  stream  Flujo de los registros.
   */
  public void writeTo(StreamValueReader stream) {
    stream.skipTyped(kind, length);
  }

  /**
   * Lee un valor de este tipo.
   * @param  reader  Flujo de entrada.
   * @return  El objeto que contiene el valor.
   */
  public Object readFrom(DataReader reader) {
    return reader.readTyped(kind, length);
  }

  /**
   * Escribe el valor de una celda.
   * @param  writer  Flujo de salida.
   * @param value  Contenido de la celda.
   */
  public void writeValue(DataWriter writer, Object value) {
    writer.writeValue(value, kind, length);
  }

  /**
   * Compara dos valores de este tipo.
   * @param  a  Primer valor.
   * @param  b  Segundo valor.
   * @return  Resultado de la comparación.
   */
  public int compare(Object a,Object b) {
    return TypeCodes.compareValues(kind, a, b);
  }
}
