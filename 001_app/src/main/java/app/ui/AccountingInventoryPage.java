/*
 * Paginates the accounting inventory returned by the INF_INVENTARIO_CONTABLE call. The constructor
 * builds a template ColumnTable, runs the call and consumes the first group header. Each pageAt
 * call then copies the template and keeps reading the shared query cursor, so pages must be
 * requested in order. Rows are dispatched on TIPO: G opens a group, L prints an item line, and C,
 * M and other types print a name and balance. The running group total is kept in fields between
 * calls until it is printed.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class AccountingInventoryPage
extends PageSource
{

  private SQLQuery query;
  private ColumnTable table;
  private ArrayList columnLayout;
  /**
   * Name of the open group, written at the top of every page until the next G row replaces it.
   */
  private String currentGroup;
  /**
   * Sum of the balances of the open group's C rows. It is set to null once its total line is
   * written, which stops the end-of-data total from printing twice.
   */
  private BigDecimal groupTotal;

  final AccountingInventoryReport owner;

  AccountingInventoryPage
      ( AccountingInventoryReport report
      , Rectangle region
      , Connection db
      )
  {
    super( region );
    owner = report;

    buildLayout();
    query = new SQLQuery( db, "CALL INF_INVENTARIO_CONTABLE" );
    query.run();
    // Must run after query.run so the cursor is positioned. It consumes a leading G row so the
    // first page starts with that group's name.
    readGroupHeader();
  }

  private
  void buildLayout()
  {
    DecimalFormatter totals = new DecimalFormatter( 12, 2 );
    DecimalFormatter quantity = new DecimalFormatter( 9, 2 );
    // Prefix for the bold overlay columns. writeGroupTotal names BSALDO literally, so it relies on
    // this being "B".
    String summary = "B";

    table = new ColumnTable( getSize(), FontStyles.VAR_9_SCALED_86 );

    table.addColumn( "GRUPO", FontStyles.BOLD_VAR_11, -1, HAlign.CENTER );
    table.fitWidth();

    table.addColumn( "NOMBRE", "Nombre", -1 );
    table.addSpacerAtEnd();
    table.addColumn( "SALDO", "Saldo", totals );

    // Snapshot of the balance row's columns, taken before the overlays are added and used at the
    // end to underline that header group.
    ArrayList summaryColumns = table.getColumnOrder();
    table.fitWidth();

    Rectangle nombre = table.getColumnBounds( "NOMBRE" );

    // Bold name and balance columns over the plain ones, used for "C" rows
    // and the group total.
    table.addColumn
        (
          summary + "NOMBRE"
        , FontStyles.BOLD_VAR_9_SCALED_86
        , nombre.x
        , nombre.width
        );

    table.addColumn
        (
          "TOTGRUPO"
        , FontStyles.BOLD_VAR_9_SCALED_86
        , nombre.x
        , nombre.width
        , HAlign.RIGHT
        );

    Rectangle saldo = table.getColumnBounds( "SALDO" );

    table.addColumn
        (
          summary + "SALDO"
        , FontStyles.BOLD_VAR_9_SCALED_86
        , saldo.x
        , saldo.width
        , HAlign.RIGHT
        );
    table.setColumnContent( summary + "SALDO", totals );

    table.fitWidth();
    // Detail columns start after a gap as wide as the balance column, and a second gap of that
    // width closes the row.
    table.addSpacer( saldo.width );

    table.addColumn( "LINEA", "Nombre", -1 );
    table.addSpacerAtEnd();
    table.addColumn( "CANTIDAD", "Cantidad", quantity );
    table.addSpacerAtEnd();
    table.addColumn( "PRECIO", "Precio", quantity );
    table.addSpacerAtEnd();
    table.addColumn( "TOTAL", "Total", quantity );
    table.addSpacer( saldo.width );

    columnLayout = table.getColumnOrder();
    table.fitWidth();

    table.underlineGroup( summaryColumns );
  }

  private
  void readGroupHeader()
  {
    // Only a G row is consumed. Any other row leaves the cursor, the current group and its total
    // as they were.
    if ( query.hasNext()
        && query.getString( "TIPO" ).equals( "G" ) )
    {
      currentGroup = query.getString( "NOMBRE" );
      query.next();
      groupTotal = AppConstants.CERO;
    }
  }

  private
  void writeGroupTotal( ColumnTable buffer )
  {
    buffer.updateHeights();
    buffer.setColumnValue( "TOTGRUPO", "Total:" );
    buffer.setColumnValue( "BSALDO", groupTotal );
    buffer.layoutAndUnderline( "BSALDO", "BSALDO" );
    groupTotal = null;
  }

  @Override
  public
  PageFrame pageAt( int pageCount )
  {
    boolean morePages = false;
    boolean summaryStream = false;
    PageFrame  page      = createElement();
    ColumnTable buffer = new ColumnTable( table );

    page.addChild( buffer );
    buffer.updateHeights();
    buffer.setColumnValue( "GRUPO", currentGroup );
    buffer.updateHeights();
    buffer.updateHeights();

    // Each pass prints one row and advances the cursor, as long as getMinX() is above 0 and rows
    // remain.
    while ( buffer.getMinX() > 0 && query.hasNext() )
    {
      String type = query.getString( "TIPO" );

      if ( type.equals( "G" ) )
      {
        // A new group always ends the page. With getMinX() above 1, the old group's total is
        // written here and the new header is read. Otherwise the G row stays unread, and the next
        // page repeats the old group name, prints its total and stops.
        if ( buffer.getMinX() > 1 )
        {
          morePages = true;
          writeGroupTotal( buffer );
          readGroupHeader();
        }
        break;
      }

      String summary = "";

      if ( type.equals( "C" ) ) summary = "B";
      else if ( type.equals( "M" ) )
      {
        buffer.setColumnText( "NOMBRE", "            " );
      }

      // The first L row after any other row opens a detail block and draws the detail underline
      // once.
      if ( type.equals( "L" ) )
      {
        if ( !summaryStream )
        {
          // With getMinX() at 3 or less the page ends, so the block and its underline start on the
          // next page instead of at the bottom.
          if ( buffer.getMinX() <= 3 )
          {
            break;
          }
          else
          {
            summaryStream = true;

            if ( morePages )
            {
              buffer.updateHeights();
            }

            buffer.underlineGroup( columnLayout );
          }
        }

        BigDecimal cantidad = query.getBigDecimal( "CANTIDAD" );
        BigDecimal valor    = query.getBigDecimal( "VALOR" );
        // The line value is quantity times unit value, e.g. 4 × 2.50 = 10.00. It is printed but
        // not added to groupTotal.
        BigDecimal total    = cantidad.multiply( valor );

        buffer.setColumnValue( "LINEA", query.get( "NOMBRE" ) );
        buffer.setColumnValue( "CANTIDAD", cantidad );
        buffer.setColumnValue( "PRECIO", valor );
        buffer.setColumnValue( "TOTAL", total );
        buffer.layoutAndUnderline( "LINEA", "TOTAL" );
      }
      else
      {
        // Any non-L row ends the detail block, so the next L row opens a new one with its own
        // underline.
        summaryStream      = false;
        BigDecimal balance = query.getBigDecimal( "VALOR" );

        buffer.setColumnValue( summary + "NOMBRE", query.get( "NOMBRE" ) );
        buffer.setColumnValue( summary + "SALDO", balance );
        buffer.layoutAndUnderline( "NOMBRE", "SALDO" );

        if ( type.equals( "C" ) )
        {
          // Only C rows feed the group total. M and other rows print their balance without adding
          // it.
          groupTotal = groupTotal.add( balance );
        }
      }

      morePages = true;
      query.next();
    }

    // Closes the last group when data runs out and getMinX() is above 1. If it does not fit, the
    // next call prints it under the group heading on a fresh page.
    if ( buffer.getMinX() > 1
        && !query.hasNext()
        && groupTotal != null )
    {
      morePages = true;
      writeGroupTotal( buffer );
    }

    // Null when nothing was printed on this page, for example on the call after the final total.
    return morePages ? page : null;
  }

}
