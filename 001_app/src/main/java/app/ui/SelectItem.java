package app.ui;

import lib.util.TextUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import lib.util.Holder;
import lib.util.UnwrappingHolder;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Expresión SQL construida a partir de su forma postfija, que puede evaluarse sobre un registro o sobre un mapa de
 * registros por tabla.
 */
public final class SelectItem
{
  // Mapa de los primeros 256 caracteres: las vocales acentuadas pasan a su vocal mayúscula, la 'ñ' a 'N', la 'ç' a
  // 'C', los saltos de línea y tabuladores a espacio y el resto a su mayúscula.
  private static final char[] accentMap;

  /**
   * Built once for the char codes 0 to 255 only; foldAccents and toRegex pass any higher char
   * through unchanged. Because input and pattern go through the same table, LIKE ignores case and
   * accents. For example "Año\tél" becomes "ANO EL".
   */
  static
  {
    accentMap=new char[256];
    char ch;

    for (ch=0;ch<accentMap.length;ch++)
    {
      // Each nested test peels off one vowel group, so only chars outside every group reach the
      // uppercase default.
      if ((ch!='á') && (ch!='à') &&
          (ch!='Á') && (ch!='À'))
      {
        if ((ch!='é') && (ch!='è') &&
            (ch!='É') && (ch!='È'))
        {
          if ((ch!='í') && (ch!='ì') &&
              (ch!='Í') && (ch!='Ì'))
          {
            if ((ch!='ó') && (ch!='ò') &&
                (ch!='Ó') && (ch!='Ò'))
            {
              if ((ch!='ú') && (ch!='ù') &&
                  (ch!='Ú') && (ch!='Ù') &&
                  (ch!='ü') && (ch!='Ü'))
              {
                if (ch=='ñ' || ch=='Ñ')
                {
                  accentMap[ch]='N';
                }
                else
                {
                  if (ch=='ç' || ch=='Ç')
                  {
                    accentMap[ch]='C';
                  }
                  else
                  {
                    // Line breaks become spaces because '.' in a Java regex does not match a line
                    // terminator by default, so '%' and '_' could not span them.
                    if ((ch=='\n') || (ch=='\r') || (ch=='\t'))
                    {
                      accentMap[ch]=' ';
                    }
                    else
                    {
                      accentMap[ch]=Character.toUpperCase(ch);
                    }
                  }
                }
              }
              else
              {
                accentMap[ch]='U';
              }
            }
            else
            {
              accentMap[ch]='O';
            }
          }
          else
          {
            accentMap[ch]='I';
          }
        }
        else
        {
          accentMap[ch]='E';
        }
      }
      else
      {
        accentMap[ch]='A';
      }
    }
  }

  /**
   * Tipo resultado de la expresión evaluada; o <tt>null</tt> cuando no se conoce.
   */
  private ColumnType resultType;

  /**
   * Código del token que califica la expresión (por ejemplo <tt>COUNT</tt>); 0 si no hay ninguno. Accesible mediante
   * {@link #getStatementType()}.
   */
  private int statementType;

  /**
   * Tabla principal, para la expresión.
   */
  private String defaultTable;

  /**
   * Mapa con las tablas accesibles desde la expresión; mapea el nombre de la tabla con su {@link TableDef}.
   */
  private HashMap tables;

  /**
   * Texto de la expresión, calculado por {@link #toString()}; o <tt>null</tt> antes de invocarlo.
   */
  private String text;

  /**
   * Raiz de la estructura de la expresión, permitiendo evaluarla; o <tt>null</tt> si no hay expresión.
   */
  private Object root;

  /**
   * Buffer compartido por {@link #foldAccents(String)} y {@link #toRegex(String)}.
   */
  private StringBuilder builder;

  /**
   * Caché con los patrones LIKE compilados; las claves son los patrones SQL y los valores las compilaciones.
   */
  private HashMap patternCache;

  // Centinela devuelto cuando una tabla no tiene registro en el mapa; se propaga por los operadores.
  private static final UnwrappingHolder nullSentinel=new UnwrappingHolder(null);

  /**
   * Construye una expresión a partir de su forma postfija.
   * <p>
   * La interpretación depende de <i>defaultTable</i> y <i>tables</i>; si una columna de la tabla principal
   * <i>defaultTable</i> se referencia sin indicar su tabla, se asume que es de la tabla principal.
   */
  public SelectItem(String defaultTable,HashMap tables,ArrayList postfix)
  {
    // The fields must be set before parse, because ColumnRef resolves names through them.
    this.defaultTable=defaultTable;
    this.tables=tables;
    parse(postfix);
  }

  /**
   * Construye una expresión sobre una única tabla.
   */
  public SelectItem(TableDef session,ArrayList postfix)
  {
    // The map has one entry, keyed by the session's name.
    defaultTable=session.getName();
    tables=new HashMap(1);
    tables.put(defaultTable,session);
    parse(postfix);
  }

  /**
   * This maps a JDBC type to a token type code. Any type not listed, such as Types.TIMESTAMP,
   * throws.
   */
  private Integer typeCodeFor(int sqlType)
  {
    switch (sqlType)
    {
    case Types.NCHAR:
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      return SqlToken.STRING_VALUE;
    case Types.BIT:
      return SqlToken.BOOLEAN_VALUE;
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.INTEGER:
    case Types.SMALLINT:
      return SqlToken.INTEGER_VALUE;
    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
      return SqlToken.BINARY_TOKEN;
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
      return SqlToken.DECIMAL_VALUE;
    case Types.DATE:
      return SqlToken.DATE_VALUE;
    case Types.TIME:
      return SqlToken.TIME_VALUE;
    default:
      throw new ExpressionException();
    }
  }

  @SuppressWarnings("unchecked")
  private void parse(ArrayList postfix)
  {
    // A second parse on the same instance throws.
    if (root!=null)
    {
      throw new ExpressionException();
    }

    // A lone COUNT or NULL leaves root null, so evaluate returns null and toString gives "COUNT"
    // or "NULL". A lone parameter keeps the token itself as root.
    if (postfix.size()==1)
    {
      // Casos de un solo token con tratamiento propio:
      final SqlToken singleToken=(SqlToken)postfix.get(0);

      switch (singleToken.getCode())
      {
        case 22: // COUNT
          resultType=ColumnType.forSqlType(Types.INTEGER);
          root=null;
          statementType=22;
          return;
        // A lone column takes the column's own declared type, unlike the general path, which maps
        // it through typeCodeFor to a generic type.
        case 59: // columna
          final ColumnRef column=new ColumnRef(defaultTable,tables,singleToken.toString());
          final TableDef session=(TableDef)tables.get(column.table);
          resultType=session.getColumn(column.column).getType();
          root=column;
          return;
        case 61: // NULL
          resultType=null;
          root=null;
          return;
        case 67: // parámetro
          resultType=null;
          root=singleToken;
          return;
        default:
          break;
      }
    }

    // Nodes and their type codes go on two parallel stacks. Each case pops from both and pushes
    // one onto each, so their sizes stay equal.
    final XArray stack=new XArray();
    final ObjectStack typeStack=new ObjectStack();

    Iterator it=postfix.iterator();

    // An empty postfix list throws IndexOutOfBoundsException here. With code 85 the first token
    // only sets statementType and is skipped.
    if (((SqlToken)postfix.get(0)).getCode()==85)
    {
      // El primer token califica la expresión y no forma parte de ella.
      it.next();
      statementType=85;
    }

    while (it.hasNext())
    {
      final SqlToken token=(SqlToken)it.next();
      ColumnRef column;
      TableDef table2;

      switch (token.getCode())
      {
        case 61: // NULL
          typeStack.push(SqlToken.NULL_TOKEN);
          stack.add(null);
          break;
        case 12: // lógico
          typeStack.push(SqlToken.BOOLEAN_VALUE);
          stack.add((Boolean)token.get());
          break;
        case 14: // texto
          typeStack.push(SqlToken.STRING_VALUE);
          stack.add((String)token.get());
          break;
        case 62: // entero
          typeStack.push(SqlToken.INTEGER_VALUE);
          stack.add((Integer)token.get());
          break;
        case 63: // decimal
          typeStack.push(SqlToken.DECIMAL_VALUE);
          stack.add((BigDecimal)token.get());
          break;
        case 34: // fecha
          typeStack.push(SqlToken.DATE_VALUE);
          stack.add((XDate)token.get());
          break;
        // The type comes from the parameter's value when parsing. A null value keeps the parameter
        // code, which the operators below accept in place of any type. Long or Double values
        // throw.
        case 67: // parámetro
          // Determinar el tipo del parámetro a partir de su valor:
          final Object value=token.get();
          Integer typeCode=SqlToken.PARAMETER_TOKEN; // valor por defecto por si valor==null
          if (value!=null)
          {
            if (value instanceof String || value instanceof Character)
            {
              typeCode=SqlToken.STRING_VALUE;
            }
            else if (value instanceof Boolean)
            {
              typeCode=SqlToken.BOOLEAN_VALUE;
            }
            else if (value instanceof Integer || value instanceof Short)
            {
              typeCode=SqlToken.INTEGER_VALUE;
            }
            else if (value instanceof BigDecimal)
            {
              typeCode=SqlToken.DECIMAL_VALUE;
            }
            else if (value instanceof XDate)
            {
              typeCode=SqlToken.DATE_VALUE;
            }
            else if (value instanceof XTime)
            {
              typeCode=SqlToken.TIME_VALUE;
            }
            else
            {
              throw new ExpressionException();
            }
          }
          typeStack.push(typeCode);
          stack.add(token);
          break;
        case 59: // columna
          column=new ColumnRef(defaultTable,tables,token.toString());
          table2=(TableDef)tables.get(column.table);
          typeStack.push(typeCodeFor(table2.getColumn(column.column).getType().getSqlType()));
          stack.add(column);
          break;
        case 60: // NOT
          int code1=(Integer)typeStack.pop();
          Object arg1=stack.remove(stack.size()-1);

          if ((code1!=SqlToken.BOOLEAN_VALUE) &&
              (code1!=SqlToken.PARAMETER_TOKEN))
          {
            throw new ExpressionException("Tipo incompatible");
          }

          typeStack.push(SqlToken.BOOLEAN_VALUE);
          XArray pair=new XArray(2);
          pair.add(token);
          pair.add(arg1);
          stack.add(pair);
          break;
        case 4: // AND
        case 65: // OR
          // The right operand is on top, so code1 and arg2 belong to the right side. Both sides
          // must be a boolean code or a parameter.
          code1=(Integer)typeStack.pop();
          int code2=(Integer)typeStack.pop();
          Object arg2=stack.remove(stack.size()-1);
          arg1=stack.remove(stack.size()-1);

          if ((code1!=SqlToken.BOOLEAN_VALUE) &&
              (code1!=SqlToken.PARAMETER_TOKEN) || 
              (code2!=SqlToken.BOOLEAN_VALUE) &&
              (code2!=SqlToken.PARAMETER_TOKEN))
          {
            throw new ExpressionException("Tipos incompatibles");
          }

          typeStack.push(SqlToken.BOOLEAN_VALUE);
          XArray triplet=new XArray(3);
          triplet.add(token);
          triplet.add(arg1);
          triplet.add(arg2);
          stack.add(triplet);
          break;
        case 51: // LIKE
        case 74: // relacional
          code1=(Integer)typeStack.pop();
          code2=(Integer)typeStack.pop();

          // Un NULL adopta el tipo del otro operando.
          int effectiveCode1=code1;
          if (code1==SqlToken.NULL_TOKEN)
          {
            effectiveCode1=code2;
          }
          int effectiveCode2=code2;
          if (code2==SqlToken.NULL_TOKEN)
          {
            effectiveCode2=code1;
          }
          
          arg2=stack.remove(stack.size()-1);
          arg1=stack.remove(stack.size()-1);

          // If either side is a parameter, type checks are skipped and only evaluation can fail.
          if ((effectiveCode2!=SqlToken.PARAMETER_TOKEN) && (effectiveCode1!=SqlToken.PARAMETER_TOKEN))
          { // No hay ningún parámetro
            // If neither side has one of the listed codes, both must be integer (62) or decimal
            // (63). The two may be mixed, as in 1 < 2.5.
            if (effectiveCode2!=SqlToken.BOOLEAN_VALUE && effectiveCode1!=SqlToken.BOOLEAN_VALUE && effectiveCode2!=SqlToken.STRING_VALUE && effectiveCode1!=SqlToken.STRING_VALUE && effectiveCode2!=SqlToken.DATE_VALUE && effectiveCode1!=SqlToken.DATE_VALUE && effectiveCode2!=SqlToken.TIME_VALUE && effectiveCode1!=SqlToken.TIME_VALUE && effectiveCode2!=SqlToken.NULL_TOKEN && effectiveCode1!=SqlToken.NULL_TOKEN && effectiveCode2!=SqlToken.BINARY_TOKEN && effectiveCode1!=SqlToken.BINARY_TOKEN)
            { // Sólo se admiten operandos numéricos
              if ((effectiveCode2!=SqlToken.INTEGER_VALUE && effectiveCode2!=SqlToken.DECIMAL_VALUE) || (effectiveCode1!=SqlToken.INTEGER_VALUE && effectiveCode1!=SqlToken.DECIMAL_VALUE))
              {
                throw new ExpressionException();
              }
            }
            else if (effectiveCode2!=effectiveCode1 && ((effectiveCode2!=SqlToken.DATE_VALUE && effectiveCode1!=SqlToken.DATE_VALUE) || (effectiveCode2!=SqlToken.STRING_VALUE && effectiveCode1!=SqlToken.STRING_VALUE)))
            { // Tipos distintos: sólo se admite comparar una fecha con un texto
              throw new ExpressionException("Tipos incompatibles "+effectiveCode2+" "+effectiveCode1);
            }
          }

          typeStack.push(SqlToken.BOOLEAN_VALUE);
          triplet=new XArray(3);
          triplet.add(token);
          triplet.add(arg1);
          triplet.add(arg2);
          stack.add(triplet);
          break;
        case 57: // aritmético
        // The right operand's type is checked first, then the left. Either side being decimal
        // makes the result decimal.
        case 86:
          code1=(Integer)typeStack.pop();
          boolean decimal=false;
          arg2=stack.remove(stack.size()-1);
          arg1=stack.remove(stack.size()-1);

          switch (code1)
          {
            // This falls through into the accepted cases after marking the result as decimal.
            case 63:
              decimal=true;
            case 62:
            case 67:
              break;
            default:
              throw new ExpressionException("Tipo erróneo");
          }

          code2=(Integer)typeStack.pop();

          switch (code2)
          {
            case 63:
              decimal=true;
            case 62:
            case 67:
              break;
            default:
              throw new ExpressionException("Tipo erróneo");
          }

          if (decimal)
          { // Si uno de los dos operandos es decimal, el resultado será decimal.
            typeStack.push(SqlToken.DECIMAL_VALUE);
          }
          else
          {
            typeStack.push(SqlToken.INTEGER_VALUE);
          }
          triplet=new XArray(3);
          triplet.add(token);
          triplet.add(arg1);
          triplet.add(arg2);
          stack.add(triplet);

          break;
        default:
          throw new ExpressionException();
      }
    }

    // Well-formed postfix leaves exactly one node. Leftover operands throw, and so does any final
    // code not listed below.
    if ((stack.size()==1) && (typeStack.size()==1))
    {
      root=stack.remove(0);
      switch ((Integer)typeStack.pop())
      {
        case 62:
          resultType=ColumnType.forSqlType(Types.INTEGER);
          break;
        case 12:
          resultType=ColumnType.forSqlType(Types.BIT);
          break;
        case 63:
          resultType=ColumnType.forSqlType(Types.DECIMAL);
          break;
        case 34:
          resultType=ColumnType.forSqlType(Types.DATE);
          break;
        case 10:
          resultType=ColumnType.forSqlType(Types.BINARY);
          break;
        case 14:
          resultType=ColumnType.forSqlType(Types.VARCHAR);
          break;
        default:
          throw new ExpressionException();
      }
    }
    else
    {
      throw new ExpressionException();
    }
  }

  /**
   * Tipo resultado de la expresión evaluada; o <tt>null</tt> cuando no se conoce.
   */
  public ColumnType getResultType()
  {
    return resultType;
  }

  /**
   * Código del token que califica la expresión, como <tt>COUNT</tt>; 0 si no hay ninguno.
   */
  public int getStatementType()
  {
    return statementType;
  }

  /**
   * Conjunto de nombres de columna de la tabla indicada que aparecen en la expresión.
   */
  public HashSet columnsOfTable(String table)
  {
    final HashSet columns=new HashSet();
    collectColumns(root,table,columns);
    return columns;
  }

  /**
   * This walks nested nodes depth-first and ignores non-column leaves. The table name must match
   * exactly, and repeated columns collapse in the set.
   */
  private void collectColumns(Object o,String table,HashSet columns)
  {
    if (o instanceof ArrayList)
    {
      for (Object element: (ArrayList)o)
      {
        collectColumns(element,table,columns);
      }
    }
    else
    {
      if (o instanceof ColumnRef)
      {
        ColumnRef column=(ColumnRef)o;
        if (table.equals(column.table))
        {
          columns.add(column.column);
        }
      }
    }
  }

  /**
   * Conjunto de tablas que aparece en la expresión.
   */
  public HashSet tablesUsed()
  {
    final HashSet tables=new HashSet();
    collectTables(root,tables);
    return tables;
  }

  private void collectTables(Object o,HashSet tables)
  {
    if (o instanceof ArrayList)
    {
      for (Object element: (ArrayList)o)
      {
        collectTables(element,tables);
      }
    }
    else
    {
      if (o instanceof ColumnRef)
      {
        ColumnRef column=(ColumnRef)o;
        tables.add(column.table);
      }
    }
  }

  /**
   * Devuelve el resultado de evaluar la expresión sobre el registro indicado; <tt>null</tt> para <tt>NULL</tt>.
   */
  public Object evaluate(Record row)
  {
    // At the top level the column value is not normalised. A Holder result, including the
    // sentinel, is replaced by what it holds.
    final Object result=evaluateNode(root,row,false);
    return (result instanceof Holder?((Holder)result).get():result);
  }

  // Devuelve el valor del nodo; el centinela nullSentinel se propaga.
  @SuppressWarnings("unchecked")
  private Object evaluateNode(Object o,Record row,boolean unwrapObject)
  {
    if (o instanceof ColumnRef)
    {
      return readColumn((ColumnRef)o,row,unwrapObject);
    }
    // This is checked by identity before the Holder case, so the sentinel is returned as is.
    if (o==nullSentinel)
    {
      return nullSentinel;
    }
    if (o instanceof Holder)
    {
      return ((Holder)o).get();
    }
    if ((o instanceof ArrayList))
    {
      ArrayList array=(ArrayList)o;
      int n=array.size();
      final SqlToken operator=(SqlToken)array.get(0);
      // Two-element nodes are unary, and only NOT is accepted. A NULL or sentinel operand passes
      // through NOT unchanged.
      if (n==2)
      {
        final Object operand=evaluateNode(array.get(1),row,true);
        if ((operand==null) || (operand==nullSentinel))
        {
          return operand;
        }
        else
        {
          if (operator.getCode()==60)
          {
            return !((Boolean)operand);
          }
          else
          {
            throw new ExpressionException();
          }
        }
      }
      else
      {
        if (n==3)
        {
          // Both operands are always evaluated, even when the left one already decides AND or OR.
          // Children are read with normalisation on, so the operators see Integer and BigDecimal
          // values.
          final Object operand1=evaluateNode(array.get(1),row,true);
          final Object operand2=evaluateNode(array.get(2),row,true);

          switch (operator.getCode())
          {
            case 4:
              return and(operand1,operand2);
            case 65:
              return or(operand1,operand2);
            case 57:
            case 86:
              return arithmetic(operator.toString(),operand1,operand2);
            case 74:
              return compare(operator.toString(),operand1,operand2);
            case 51:
              return like(operand1,operand2);
          }
          throw new ExpressionException();
        }
        else
        {
          throw new ExpressionException();
        }
      }
    }

    // Literals, including null, are returned as is.
    return o;
  }

  /**
   * Similar a {@link #evaluate(Record)}, evalúa la expresión tomando de <i>map</i> el registro de cada tabla; si falta
   * el registro de alguna tabla, sus columnas se evalúan como el centinela.
   */
  public Object evaluateMap(HashMap map)
  {
    final Object result = evaluateNodeMap(root,map,false);
    return (result instanceof Holder?((Holder)result).get():result);
  }

  // Igual que evaluateNode, pero leyendo las columnas de los registros del mapa.
  private Object evaluateNodeMap(Object o,HashMap map,boolean unwrapObject)
  {
    if (o instanceof ColumnRef)
    {
      return evaluateColumnFromMap((ColumnRef)o,map,unwrapObject);
    }
    if (o==nullSentinel)
    {
      return nullSentinel;
    }
    if (o instanceof Holder)
    {
      return ((Holder)o).get();
    }
    if (o instanceof ArrayList)
    {
      final ArrayList array=(ArrayList)o;
      int n=array.size();
      final SqlToken operator=(SqlToken)array.get(0);
      if (n==2)
      {
        final Object operand=evaluateNodeMap(array.get(1),map,true);
        if ((operand==null) || (operand==nullSentinel))
        {
          return operand;
        }
        else
        {
          if (operator.getCode()==60)
          {
            return !((Boolean)operand);
          }
          else
          {
            throw new ExpressionException();
          }
        }
      }
      else
      {
        if (n==3)
        {
          final Object operand1=evaluateNodeMap(array.get(1),map,true);
          final Object operand2=evaluateNodeMap(array.get(2),map,true);

          switch (operator.getCode())
          {
            case 4:
              return and(operand1,operand2);
            case 65:
              return or(operand1,operand2);
            case 57:
            case 86:
              return arithmetic(operator.toString(),operand1,operand2);
            case 74:
              return compare(operator.toString(),operand1,operand2);
            case 51:
              return like(operand1,operand2);
          }
          throw new ExpressionException();
        }
        else
        {
          throw new ExpressionException();
        }
      }
    }

    return o;
  }

  private Object evaluateColumnFromMap(ColumnRef column,HashMap map,boolean unwrapBoolean)
  {
    final Record row=(Record)map.get(column.table);
    if (row==null)
    {
      // A missing record gives the sentinel, which is distinct from a NULL column value and wins
      // over NULL in the operators.
      return nullSentinel;
    }
    return readColumn(column,row,unwrapBoolean);
  }

  private Object readColumn(ColumnRef o,Record row,boolean unwrapObject)
  {
    final TableDef session2=(TableDef)tables.get(o.table);
    final int i=session2.columnIndexOf(o.column);

    Object object=row.getValue(i);

    if (object==null)
    {
      return null;
    }
    else
    {
      // Decimal columns become BigDecimal through their text, so 1.5 becomes 1.5. Integer columns
      // are narrowed to int. Binary, boolean, text and date values are kept as is, and any other
      // code throws.
      if (unwrapObject)
      {
        switch (typeCodeFor(session2.getColumn(i).getType().getSqlType()))
        {
        case 63:
          object=new BigDecimal(object.toString());
          break;
        case 62:
          object=((Number)object).intValue();
          break;
        case 10:
        case 12:
        case 14:
        case 34:
           break;
        default:
          throw new ExpressionException(); 
        }
      }
    }

    return object;
  }

  /**
   * Operador lógico <tt>AND</tt> en expresiones SQL.
   */
  private Object and(Object operand1,Object operand2)
  {
    // This is three-valued logic. When one side is FALSE the result is FALSE. When one side is
    // TRUE the result is the other operand (null or sentinel). When neither is known, the sentinel
    // takes precedence over null. For example, TRUE AND NULL gives null.
    final Boolean v1=(operand1==null || operand1==nullSentinel?null:(Boolean)operand1);
    final Boolean v2=(operand2==null || operand2==nullSentinel?null:(Boolean)operand2);

    if ((v1!=null) && (v2!=null))
    {
      return (boolean)v1 && (boolean)v2;
    }

    if (v1!=null)
    {
      return (v1?operand2:Boolean.FALSE);
    }

    if (v2!=null)
    {
      return (v2?operand1:Boolean.FALSE);
    }

    return (operand1==nullSentinel?operand1:operand2);
  }

  /**
   * Operador lógico <tt>OR</tt> en expresiones SQL.
   */
  private Object or(Object operand1,Object operand2)
  {
    // Like and, but TRUE decides and FALSE yields the other operand. For example, FALSE OR NULL
    // gives null, and TRUE OR sentinel gives TRUE.
    final Boolean v1=(operand1==null || operand1==nullSentinel?null:(Boolean)operand1);
    final Boolean v2=(operand2==null || operand2==nullSentinel?null:(Boolean)operand2);

    if ((v1!=null) && (v2!=null))
    {
      return (boolean)v1 || (boolean)v2;
    }

    if (v1!=null)
    {
      return (v1?Boolean.TRUE:operand2);
    }

    if (v2!=null)
    {
      return (v2?Boolean.TRUE:operand1);
    }

    return (operand1==nullSentinel?operand1:operand2);
  }

  private Object compare(String operator,Object operand1,Object operand2)
  {
    // The sentinel is checked before NULL, so a missing record never takes part in a comparison.
    if ((operand1==nullSentinel) || (operand2==nullSentinel))
    {
      return nullSentinel;
    }

    if (operand1==null || operand2==null)
    {
      // When the right side is NULL, "*=" is always true.
      if (operand2==null && operator.equals("*="))
      {
        return true;
      }

      // NULL se compara como menor que cualquier valor.
      operand1=(operand1==null?0:1);
      operand2=(operand2==null?0:1);
    }

    if ((operand1 instanceof Integer) && (operand2 instanceof Integer))
    {
      return satisfies(operator,Integer.compare(((Integer)operand1).intValue(),((Integer)operand2).intValue()));
    }

    if (((operand1 instanceof String) || (operand1 instanceof Character)) && ((operand2 instanceof String) || (operand2 instanceof Character)))
    {
      return satisfies(operator,TypeCodes.compareStrings(operand1.toString(),operand2.toString()));
    }

    // A text side is parsed into a date or time before comparing.
    if ((operand1 instanceof XDate) || (operand2 instanceof XDate))
    {
      if (operand1 instanceof String)
      {
        operand1=new XDate((String)operand1);
      }
      if (operand2 instanceof String)
      {
        operand2=new XDate((String)operand2);
      }
      return satisfies(operator,((XDate)operand1).compareTo((XDate)operand2));
    }

    if ((operand1 instanceof XTime) || (operand2 instanceof XTime))
    {
      if (operand1 instanceof String)
      {
        operand1=new XTime((String)operand1);
      }
      if (operand2 instanceof String)
      {
        operand2=new XTime((String)operand2);
      }
      return satisfies(operator,((XTime)operand1).compareTo((XTime)operand2));
    }

    if ((operand1 instanceof Boolean) && (operand2 instanceof Boolean))
    {
      final boolean v1=(Boolean)operand1;
      final boolean v2=(Boolean)operand2;

      // Booleans accept only equality and inequality. Any other operator throws.
      if (operator.equals("=") || operator.equals("*="))
      {
        return v1==v2;
      }
      if (operator.equals("<>"))
      {
        return v1!=v2;
      }
      throw new ExpressionException();
    }

    // The fallback compares both values numerically through their text, so Integer 2 equals
    // BigDecimal 2.0.
    return satisfies(operator,new BigDecimal(operand1.toString()).compareTo(new BigDecimal(operand2.toString())));
  }

  /**
   * Indica si el resultado <i>cmp</i> de una comparación satisface al operador <i>operator</i>: se cumple cuando el
   * operador contiene '<' para un resultado negativo, '>' para uno positivo o '=' para cero.
   */
  private Object satisfies(String operator,int cmp)
  {
    // "<=" holds for a negative or zero result, and "<>" for a negative or positive one. For
    // example, cmp -3 with "<=" finds '<' and gives true.
    return (operator.indexOf(  (cmp<0?'<':(cmp>0?'>':'='))  ) != -1);
  }

  private Object arithmetic(String operator,Object operand1,Object operand2)
  {
    if (operator.length()!=1)
    {
      throw new ExpressionException();
    }
    // The sentinel takes precedence over NULL, and NULL in either operand gives NULL.
    if ((operand1==nullSentinel) || (operand2==nullSentinel))
    {
      return nullSentinel;
    }
    if ((operand1==null) || (operand2==null))
    {
      return null;
    }

    final char op=operator.charAt(0);
    // Integer arithmetic stays in int, so 7/2 gives 3. Dividing by zero throws
    // ArithmeticException.
    if ((operand1 instanceof Integer) && (operand2 instanceof Integer))
    {
      final int i=((Integer)operand1);
      final int j=((Integer)operand2);

      switch (op)
      {
      case '+':
        return i+j;
      case '-':
        return i-j;
      case '*':
        return i*j;
      case '/':
        return i/j;
      default:
        throw new ExpressionException();
      }
    }

    final BigDecimal bd1=(operand1 instanceof BigDecimal?(BigDecimal)operand1:new BigDecimal(operand1.toString()));
    final BigDecimal bd2=(operand2 instanceof BigDecimal?(BigDecimal)operand2:new BigDecimal(operand2.toString()));

    switch (op)
    {
    case '*':
      return bd1.multiply(bd2);
    case '+':
      return bd1.add(bd2);
    case '-':
      return bd1.subtract(bd2);
    case '/':
      // The quotient keeps bd1's scale, so 10.00/3 gives 3.33 and 1/3 gives 0. A zero divisor
      // throws ArithmeticException.
      return bd1.divide(bd2,RoundingMode.HALF_UP);
    default:
      throw new ExpressionException();
    }
  }

  @SuppressWarnings("unchecked")
  private Object like(Object operand,Object pattern)
  {
    // The sentinel is checked first. Then a NULL pattern matches anything, and a NULL operand
    // matches nothing.
    if ((operand==nullSentinel) || (pattern==nullSentinel))
    {
      return nullSentinel;
    }

    if (pattern==null)
    {
      return true;
    }

    if (operand==null)
    {
      return false;
    }

    if (operand instanceof String==false)
    {
      throw new ExpressionException("La columna a comprobar mediante LIKE debe ser de tipo String");
    }

    if (pattern instanceof String==false)
    {
      throw new ExpressionException("El patrón del operador LIKE debe ser de tipo String");
    }

    final String input=foldAccents((String)operand);
    final Pattern regularExpression=likePattern((String)pattern);

    // The whole text must match. For example, 'Árbol' LIKE 'ar%' folds to ARBOL against AR.* and
    // gives true.
    return regularExpression.matcher(input).matches();
  }

  private Pattern likePattern(String like)
  {
    Pattern pattern;

    // The cache is created on first use and keyed by the raw SQL pattern.
    if (patternCache==null)
    {
      patternCache=new HashMap();
      pattern=null;
    }
    else
    {
      pattern=(Pattern)patternCache.get(like);
    }

    if (pattern==null)
    {
      try
      {
        pattern=Pattern.compile(toRegex(like));
        patternCache.put(like,pattern);
      }
      catch (RuntimeException e)
      {
        // A compile failure is wrapped in DbException that keeps the original stack trace.
        final RuntimeException stored=new DbException(e);
        stored.setStackTrace(e.getStackTrace());
        throw stored;
      }
    }

    return pattern;
  }

  private String sqlText(ArrayList list)
  {
    // La lista contiene un valor, un operador unario con su operando o un operador binario con sus dos operandos.
    switch (list.size())
    {
    case 1:
      return list.get(0).toString();
    case 2:
      final String operator=((SqlToken)list.get(0)).toString();
      Object o1=list.get(1);
      // A bare token operand is printed without parentheses, while a nested node gets them.
      if (!(o1 instanceof ArrayList))
      {
        return operator+" "+o1.toString();
      }
      else
      {
        return operator+" ("+sqlText((ArrayList)o1)+")";
      }
    case 3:
      // Operador binario.
      final String operator2=((SqlToken)list.get(0)).toString();
      final Object o21=list.get(1);
      final String s21;
      if(o21 instanceof ArrayList)
      {
        s21="("+sqlText((ArrayList)o21)+")";
      }
      else
      {
        s21=(o21==null?"NULL":o21.toString());
      }

      // Un literal de texto como segundo operando va entrecomillado.
      final Object o22=list.get(2);
      final String s22;
      if(o22 instanceof ArrayList)
      {
        s22="("+sqlText((ArrayList)o22)+")";
      }
      else
      {
        // Only the right operand is quoted when it is a string. A null on either side prints NULL.
        if(o22 instanceof String)
        {
          s22="'"+o22+"'";
        }
        else
        {
          s22=(o22==null?"NULL":o22.toString());
        }
      }

      return s21+ " "+operator2+" "+s22;
    default:
      throw new ExpressionException();
    }
  }

  /**
   * Devuelve el texto de la expresión; "NULL" cuando no hay expresión y "COUNT" para la expresión <tt>COUNT</tt>.
   */
  @Override
  public String toString()
  {
    // The text is computed once and cached, since the tree never changes after parse.
    if (text==null)
    {
      if (root==null)
      {
        text=statementType==22?"COUNT":"NULL";
      }
      else
      {
        if (root instanceof ArrayList)
        {
          text=sqlText((ArrayList)root);
        }
        else
        {
          text=root.toString();
        }
      }
    }
    return text;
  }

  /**
   * Pasa el texto por {@link #accentMap}: quita los acentos y lo convierte a mayúsculas.
   */
  private String foldAccents(String string)
  {
    char currentChar;
    final int n=string.length();

    // builder is shared with toRegex and reset on each call, so one instance must not evaluate
    // LIKE from two threads at once.
    if (builder==null)
    {
      builder=new StringBuilder(n);
    }
    else
    {
      builder.setLength(0);
      builder.ensureCapacity(n);
    }

    for (int i=0;i<n;i++)
    {
      currentChar=string.charAt(i);
      builder.append(((int)currentChar<accentMap.length)?accentMap[currentChar]:currentChar);
    }

    return builder.toString();
  }

  /**
   * Convierte un patrón del operador SQL <tt>LIKE</tt> a una expresión regular Java.
   * <ul>
   *   <li>'_' se convierte en '.'.
   *   <li>'%' se convierte en '.*'.
   *   <li>Los metacaracteres de las expresiones regulares se escapan.
   *   <li>El resto de caracteres pasa por {@link #accentMap}.
   * </ul>
   */
  private String toRegex(String string)
  {
    char currentChar;

    if (builder==null)
    {
      builder=new StringBuilder();
    }
    else
    {
      builder.setLength(0);
    }

    for (int i=0,n=string.length();i<n;i++)
    {
      currentChar=string.charAt(i);

      // The backslash is escaped too, so the pattern has no escape character. '_' and '%' are
      // always wildcards. For example, "50%_x." becomes "50.*.X\.".
      switch (currentChar)
      {
        case '\\':
          builder.append("\\\\");
          break;
        case '.':
          builder.append("\\.");
          break;
        case '{':
          builder.append("\\{");
          break;
        case '+':
          builder.append("\\+");
          break;
        case '*':                   
          builder.append("\\*");
          break;
        case '(':
        case ')':
        case '[':
        case ']':
        case '?':
        case '^':
        case '$':
        case '|':
          builder.append('\\').append(currentChar);
          break;
        case '_':                   
          builder.append(".");
          break;
        case '%':                   
          builder.append(".*");
          break;
        default:
          // Ordinary chars are folded like the input, so the match ignores case and accents.
          builder.append(((int)currentChar<accentMap.length)?accentMap[currentChar]:currentChar);
      }
    }

    return builder.toString();
  }
}
