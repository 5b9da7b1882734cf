/*
 * Paginates the contacts listing. Each pageAt call copies the template ColumnTable, carries over
 * observation lines left from the previous page, then adds records from the query while the page
 * has room and records remain. The query cursor and the pendingObservLines list persist between
 * calls, and the page number argument is not used, so pages must be produced in sequence.
 * buildTable fixes the columns once, and fillRow and fillObservations move one record and its note
 * lines onto the current page.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class ContactReportPages extends PageSource
{
  private SQLQuery query;
  private ColumnTable table;
  /**
   * The main column keys, captured before the observations column is added, so neither fillRow's
   * loop nor the group underline includes OBSERV.
   */
  private ArrayList columnKeys;
  /**
   * Non-null only when observations were requested, so it also serves as that flag; it holds note
   * lines that did not fit on the previous page.
   */
  private LinkedList pendingObservLines;

  final ContactsReport owner;


  ContactReportPages (ContactsReport owner, Rectangle bounds, Connection dbCon,
                      Row params)
  {
    super (bounds);
    this.owner = owner;
    buildTable (params);
    query = owner.buildQuery (dbCon, params);
  }


  private void buildTable (Row params)
  {
    table = new ColumnTable (getSize (), FontStyles.VAR_9_SCALED_80);
    table.addColumn ("CODIGO", "Código", new TextFormatter (owner.model.getSummaryLevel ()));
    table.addSpacerAtEnd ();
    table.addColumn ("NOMBREF", "Nombre Fiscal / Comercial", -2);
    table.addSpacerAtEnd ();
    table.addColumn ("DOMICILIO", "Domicilio", -2);
    table.addSpacerAtEnd ();
    table.addColumn ("POBLACION", "Población", -1);
    table.addSpacerAtEnd ();
    table.addColumn ("TELEFONO1", "Tel / Fax", new AlphanumericFormatter (12));
    columnKeys = table.getColumnOrder ();
    table.fitWidth ();
    if (params.getBooleanByName ("OBSERV"))
    {
      // Add the observations column, starting at the name column
      table.fitWidth (table.getColumnBounds ("NOMBREF"));
      table.addColumn ("OBSERV", FontStyles.FIX_9_SCALED_86);
      table.fitWidth ();
      pendingObservLines = new LinkedList ();
    }
    table.underlineGroup (columnKeys);
  }


  private void fillRow (ColumnTable table)
  {
    Object name, street, city;

    ColumnTable tableRow;

    tableRow = table;
    // Copies every main column from the same-named query field. The alternate fields below are set
    // into the same columns only when non-null, so a null alternate leaves the value set here.
    for (String column : (ArrayList<String>) columnKeys)
      tableRow.setColumnValue (column, query.get(column));
    name = query.get ("NOMBREC");
    if (name != null)
      tableRow.setColumnValue ("NOMBREF", name);
    street = query.get ("DOMICILIO2");
    if (street != null)
      tableRow.setColumnValue ("DOMICILIO", street);
    city = query.get ("CPOSTAL");
    if (city != null)
      tableRow.setColumnValue ("POBLACION", city);
    city = query.get ("FAX");
    if (city != null)
      tableRow.setColumnValue ("TELEFONO1", city);
    tableRow.updateHeights ();
    // Splits the observation text into lines for the OBSERV column; fillObservations places them
    // afterwards, possibly across several pages.
    if (pendingObservLines != null)
      pendingObservLines = tableRow.getCells ("OBSERV", query.getString ("OBSERV"));
    // The cursor is advanced here, so the hasNext test below asks whether this was the last
    // record.
    query.next ();

    // When there are no pending observations and this was the last record
    // close it with a line
    if ((pendingObservLines == null || pendingObservLines.isEmpty()) && !query.hasNext ())
      tableRow.addUnderline ("CODIGO", "TELEFONO1");
  }


  private void fillObservations (ColumnTable tableRow, boolean underline)
  {
    // Does nothing unless lines are pending and getMinX is non-zero. Lines are placed one at a
    // time, and any that do not fit stay in the list for the next page.
    if (pendingObservLines != null && !pendingObservLines.isEmpty () && tableRow.getMinX () != 0)
    {
      // Add as many lines of the notes as fit in the page
      if (underline)
        tableRow.addUnderline ("NOMBREF", "TELEFONO1");
      while (!pendingObservLines.isEmpty () && tableRow.getMinX () > 0)
      {
        tableRow.setColumnValue ("OBSERV", pendingObservLines.removeFirst ());
        tableRow.updateHeights ();
      }
      return;
    }
  }

  @Override
  public PageFrame pageAt (int n)
  {
    PageFrame pg;
    ColumnTable row;
    int minx;

    pg = createElement ();
    row = new ColumnTable (table);
    minx = row.getMinX ();
    pg.addChild (row);

    // Carry over the observations left over from the previous page
    fillObservations (row, false);

    // Continue adding ordinary records while the page has room for more and
    // there are some left
    while (row.getMinX () > 1 && query.hasNext ())
    {
      // Once getMinX has dropped below its starting value, an underline is added before each
      // further record.
      if (row.getMinX () < minx)
        row.addUnderline ("CODIGO", "TELEFONO1");
      fillRow (row);
      fillObservations (row, true);
    }
    // A page is returned only when getMinX fell below its starting value, otherwise null, for
    // example on a call made after the last record and its notes were placed.
    return row.getMinX () < minx ? pg : null;
  }

}
