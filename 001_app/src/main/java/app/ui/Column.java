package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.TextUtil;
import lib.util.ValueEquality;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Metadatos descriptivos de una columna perteneciente a una tabla.
 * No contiene el valor almacenado en la columna.
 */

public final class Column implements Comparable {

//-----Referencias a otros objetos

    /**
     * Posición de la columna dentro de la tabla.
     */
    private int position;

    /**
     * Tipo de la columna.
     */
    private ColumnType type;

//-----Conjunto de atributos de la columna

    /**
     * Nombre de la columna.
     */
    private final String name;

    /**
     * Comentarios acerca de la columna.
     */
    private String comment;

    /**
     * Indica si la columna admite valores nulos.
     */
    private boolean nullable;

    /**
     * Valor por defecto.
     */
    private Object defaultValue;

//-----Constructores

    /**
     * Crea una nueva columna.
     *
     * @param name nombre de la columna
     * @param pos  número de columna
     * @param nul  indica si admite nulos
     * @param def  descripción textual del valor por defecto
     */
    public Column(String name, int pos, String remarks, int sqlType,
                  int precision, boolean nul, String def) {
        position = pos;
        // Names are interned so equal column names share one String instance; the copy constructor
        // reuses that same instance.
        this.name = name.intern();
        comment = remarks;
        type = ColumnType.getInstance(sqlType, precision);
        nullable = nul;
        // This must run after the type is assigned, because parsing switches on the type's SQL
        // type and precision.
        parseDefault(def);
    }

    /**
     * Construye una columna idéntica a <code>col</code>.
     *
     * @param col columna de la que copiar los metadatos
     */
    public Column(Column col) {
        // The copy shares the type and default value objects with the source column rather than
        // building new ones.
        position     = col.position;
        name         = col.name;
        comment      = col.comment;
        type         = col.type;
        nullable     = col.nullable;
        defaultValue = col.defaultValue;
    }

    /**
     * Analiza el valor por defecto y lo almacena en la forma que usa
     * el driver.
     *
     * @param def valor por defecto en forma textual (nulo si no hay defecto)
     */
    private void parseDefault(String def) {
        // A null text means there is no default, and any earlier default is cleared; changeType
        // relies on this too.
        if (def == null) {
            defaultValue = null;
            return;
        }

        try {
            switch (type.getSqlType()) {
            case Types.BIT:
                if (def.equalsIgnoreCase("TRUE"))
                    defaultValue = Boolean.TRUE;
                else if (def.equalsIgnoreCase("FALSE"))
                    defaultValue = Boolean.FALSE;
                else
                    throw new BadColumnTypeException("Valor booleano erróneo: "
                                                     + def);
                break;

            case Types.SMALLINT:
                // Out-of-range text such as "40000" for SMALLINT throws NumberFormatException,
                // which is caught below like malformed text.
                defaultValue = Short.valueOf(def);
                break;

            case Types.TINYINT:
                defaultValue = Byte.valueOf(def);
                break;

            case Types.INTEGER:
                defaultValue = Integer.valueOf(def);
                break;

            case Types.BIGINT:
                defaultValue = Long.valueOf(def);
                break;

            case Types.NUMERIC:
            case Types.DECIMAL:
                BigDecimal n = new BigDecimal(def);
                // For NUMERIC and DECIMAL the precision holds the scale, and -1 means no fixed
                // scale, so the value is kept as written.
                int scale = type.getPrecision();
                if (scale >= 0)
                    n = n.setScale(scale, RoundingMode.UNNECESSARY);
                defaultValue = n;
                break;

            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
                // The precision is the maximum length here, so "abcd" is rejected for a column of
                // length 3.
                if (def.length() > type.getPrecision())
                    throw new BadColumnTypeException("Cadena demasiado larga: "
                        + def.length() + " > " + type.getPrecision());
                defaultValue = def.intern();
                break;

            case Types.LONGVARCHAR:
                // LONGVARCHAR defaults are not length-checked.
                defaultValue = def.intern();
                break;

            case Types.DATE:
                defaultValue = XDate.get(def);
                break;

            case Types.TIME:
                defaultValue = XTime.get(def);
                break;

            // Any other SQL type with a non-null default ends in AssertionError.
            default:
                throw new AssertionError();
            }
        }
        catch (NumberFormatException | ArithmeticException e) {
            BadColumnTypeException e1;
            e1 = new BadColumnTypeException(def);
            // The new exception carries the parse failure's stack trace, but the original
            // exception is not attached as its cause.
            e1.setStackTrace(e.getStackTrace());
            throw e1;
        }
    }

//-----Conversión de los metadatos de la columna a una cadena

    /**
     * Devuelve el nombre de la columna.
     *
     * @return cadena con el nombre de la columna
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Devuelve una cadena descrita tal como se indica en la instrucción
     * CREATE TABLE, incluyendo NOT NULL y DEFAULT, pero no comentarios.
     * Ejemplo:
     *
     * <pre>  <code>"edad   SMALLINT  NOT NULL DEFAULT 2"</code>
     * </pre>
     *
     * @param colWidth anchura total reservada a los nombres de las columnas
     *                 (para que las descripciones de las restantes columnas
     *                 aparezcan alineadas)
     * @return cadena descrita tal como se muestra en el ejemplo
     */
    public String toDeclaration(int colWidth) {
        StringBuilder s;

        s = new StringBuilder(name);
        // Pads the name with spaces up to colWidth, for example "edad" at width 7 gives "edad
        // SMALLINT". A longer name is not cut, so the type follows it with no space.
        while (s.length() < colWidth)
            s.append(' ');
        s.append(type.toString());

        if (!nullable)
            s.append(" NOT NULL");

        if (defaultValue != null) {
            s.append(" DEFAULT ");

            // Strings, dates and times are written in single quotes. Booleans are written as the
            // SQL words, and numbers in display form.
            if (defaultValue instanceof String
                || defaultValue instanceof XDate
                || defaultValue instanceof XTime)
                s.append("'" + defaultValue + "'");  //llama a toString()
            else if (defaultValue instanceof Boolean)
                s.append(((Boolean)defaultValue) ? "TRUE" : "FALSE");
            else                                     //números
                s.append(TextUtil.toDisplayString(defaultValue));
        }
        return s.toString();
    }

//-----Métodos para acceder a los atributos de la columna

    /**
     * Establece el número de la columna dentro de la tabla.
     *
     * @param pos posición numérica de la columna
     */
    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Devuelve el número de la columna dentro de la tabla.
     *
     * @return posición numérica de la columna
     */
    public int getPosition() {
        return position;
    }

    /**
     * Devuelve el nombre de la columna.
     *
     * @return nombre de la columna
     */
    public String getName() {
        return name;
    }

    /**
     * Establece el comentario de la columna.
     *
     * @param comment comentario de la columna (nulo si no tiene)
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Devuelve el comentario de la columna.
     *
     * @return comentario de la columna (nulo si no tiene)
     */
    public String getComment() {
        return comment;
    }

    /**
     * Devuelve el tipo de la columna.
     *
     * @return descripción del tipo de la columna
     */
    public ColumnType getType() {
        return type;
    }

    /**
     * Devuelve la categoría del tipo de la columna, tal como la da
     * <code>ColumnType.getKind()</code>.
     *
     * @return categoría del tipo de la columna
     */
    public int getLength() {
        return type.getKind();
    }

    /**
     * Cambia el valor de nullable. Conviene tener presente que la
     * columna puede haberse creado especificando un valor por defecto
     * no nulo, por lo que puede resultar útil obtenerlo con getDefaultValue()
     * para modificarlo si es necesario.
     *
     * @param nullable true=admite valores nulos; false=no admite valores nulos
     */
    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * Indica si la columna admite valores nulos.
     *
     * @return true=admite nulos; false=no admite nulos
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * Devuelve el valor por defecto de la columna.
     *
     * @return valor por defecto convertido a los tipos usados por el driver
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Devuelve el valor por defecto de la columna.
     *
     * @return valor por defecto en forma textual
     */
    public Object getDefaultText() {
        return (defaultValue == null) ? null : defaultValue.toString();
    }

    /**
     * Verifica la validez de un valor para la columna. No lanza ninguna
     * excepción en caso de verificación exitosa, pero si la comprobación
     * falla lanza una excepción.
     *
     * @param obj objeto a verificar
     */
    public void checkValue(Object obj) {
        // Null is accepted only when the column is nullable. Any other value must match the type's
        // kind.
        if (obj == null) {
            if (!nullable)
                throw new NullColumnException(name);
            return;
        }
        TypeCodes.checkType(type.getKind(), obj);
    }

    /**
     * Cambia el tipo de la columna. El tipo sólo puede mantenerse, salvo
     * el cambio de CHAR a NCHAR y viceversa.
     *
     * @param sqlType tipo SQL de la columna
     * @param length tamaño de la columna (o escala, en DECIMAL y NUMERIC,
     * los únicos tipos que admiten -1)
     * @param nullable false=no se admiten valores nulos
     * @param def valor por defecto de la columna
     * @throws DbException si el cambio es no válido
     */
    public void changeType(int sqlType, int length, boolean nullable, String def) {
        //El tamaño de las columnas CHAR, NCHAR, BINARY, LONG CHAR y
        //LONG BINARY podrá variarse libremente. Así mismo, podrá cambiarse la
        //escala de las columnas numéricas DECIMAL.

        int oldSqlType = type.getSqlType();

        // CHAR and NCHAR may be swapped for each other; any other change of SQL type is rejected.
        boolean convert =      //se puede cambiar CHAR a NCHAR y viceversa
            (sqlType == Types.CHAR || sqlType == Types.NCHAR)
            && (oldSqlType == Types.CHAR || oldSqlType == Types.NCHAR);
        if (!convert && oldSqlType != sqlType)
            throw new DbException("No se puede cambiar el tipo de la columna '"
                + name + "'");

        // -1, meaning no fixed scale, is allowed only for NUMERIC and DECIMAL. Any other negative
        // length, such as -2 for DECIMAL or -1 for VARCHAR, is rejected.
        if (length < 0 && (length != -1 || sqlType != Types.NUMERIC
                           && sqlType != Types.DECIMAL))
            throw new DbException("No se puede cambiar el tamaño de la columna"
                + " a un valor negativo");

        // For types not listed, the new length must equal the current precision.
        if (type.getPrecision() != length)
            switch (oldSqlType) {
            case Types.NCHAR:
            case Types.BINARY:
            case Types.CHAR:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.VARBINARY:
            case Types.VARCHAR:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
                break;
            default:
                throw new DbException("Sólo se permite cambiar el tamaño de las"
                    + " columnas de tipo CHAR, NCHAR, BINARY, LONG CHAR y"
                    + " LONG BINARY, y la escala de DECIMAL");
            }

        // Type and nullability are replaced before the default is parsed, so the default is
        // checked against the new type. If parsing fails, the previous type and nullability are
        // restored.
        ColumnType oldType = type;
        boolean oldNullable = this.nullable;
        type = ColumnType.getInstance(sqlType, length);
        this.nullable = nullable;
        try {
            parseDefault(def);
        }
        catch (RuntimeException e) {
            type = oldType;
            this.nullable = oldNullable;
            throw e;
        }
    }

//-----Métodos sobreescritos

    /**
     * Compara esta columna con otra según su nombre.
     *
     * @param o columna con la que comparar ésta, o nombre de la columna
     *
     * @return un entero negativo, cero o uno positivo según si esta
     *         columna es menor que, igual a o mayor que la recibida
     */
    @Override
    public int compareTo(Object o) {
        // A String argument is taken as a column name, so a column can be compared directly with a
        // name. Any other class throws ClassCastException.
        return name.compareTo((o instanceof String) ? (String)o
                                                    : ((Column)o).name);
    }

    /**
     * Devuelve un código para búsquedas eficaces.
     *
     * @return código hash de la columna
     */
    @Override
    public int hashCode() {
        // Hashes on the name only, which agrees with equals, since equal columns always have equal
        // names.
        return name.hashCode();
    }

    /**
     * Indica si esta columna es igual a otra.
     *
     * @param col objeto con el que comparar esta columna
     *
     * @return true=iguales; false=distintas
     */
    @Override
    public boolean equals(Object col) {
        if (!(col instanceof Column))
            return false;
        final Column c = (Column)col;

        // Position and default value take no part in equality. Comments may be null on either
        // side.
        return this == col
            || name.equals(c.name)
               && type.equals(c.type)
               && nullable == c.nullable
               && ValueEquality.equalValues(comment, c.comment);
    }

} //class Column
