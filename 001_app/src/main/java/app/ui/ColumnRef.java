/*
 * Resolves reference text against a map of TableDef objects by name and stores the table and
 * column it denotes. Unresolvable names throw ExpressionException.
 */
package app.ui;

import java.util.HashMap;

// Referencia a una columna de una expresión, escrita como "columna", "tabla.columna" o "tabla".
class ColumnRef
{
  private String text;
  String table;
  String column;

  ColumnRef(String defaultTable,HashMap tables,String o)
  {
    this.text=o;

    // The last dot splits table from column, so "a.b.c" gives table "a.b" and column "c".
    final int i=o.lastIndexOf('.');
    TableDef session;

    if (i==-1)
    {
      if (((TableDef)tables.get(defaultTable)).hasColumn(o))
      {
        table=defaultTable;
        column=o;
      }
      else
      { // Si es una tabla con exactamente una columna, vale.
        // A bare name that is not a column of the default table is accepted only as an
        // unrestricted table with exactly one column.
        session=(TableDef)tables.get(o);
        if (session==null || session.getColumnCount()!=1 || session.isRestricted())
        {
          throw new ExpressionException("No puedo acceder a la columna '"+o+"'");
        }
        else
        {
          this.table=o;
          this.column=session.getColumn(0).getName();
        }
      }
    }
    else
    {
      table=o.substring(0,i);
      column=o.substring(i+1);

      session=(TableDef)tables.get(table);
      if (session==null || session.hasColumn(column)==false)
      {
        throw new ExpressionException("No puedo acceder a la columna '"+o+"'");
      }
    }
  }

  @Override
  public final String toString()
  {
    return text;
  }
}
