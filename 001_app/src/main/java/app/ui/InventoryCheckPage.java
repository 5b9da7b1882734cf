/*
 * Prints the inventory check listing from INVENLIN lines ordered by account, name and line. The
 * constructor builds a template table and opens both the line query and a per-account name lookup.
 * Each pageAt call copies the template and continues from the shared cursor, so pages must be
 * requested in sequence. Lines are grouped under an account heading, with per-line values, account
 * totals, carry-forward lines across page breaks, and one grand total at the end.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lombok.SneakyThrows;

class InventoryCheckPage
extends PageSource
{

  private SQLQuery query;
  private PreparedStatement nameLookup;
  private ColumnTable table;
  /**
   * Starts empty so the first row takes the new-account branch.
   */
  private String currentAccount = "";
  private BigDecimal accountTotal = AppConstants.CERO;
  /**
   * Sum over all lines. It is set to null after the grand total prints, so later calls print
   * nothing and return no page.
   */
  private BigDecimal grandTotal   = AppConstants.CERO;

  final InventoryCheckReport owner;

  InventoryCheckPage
      ( InventoryCheckReport report
      , Rectangle region
      , Connection con
      )
  throws SQLException
  {
    super( region );
    // Must be assigned before buildLayout, which reads owner.options for the account column's
    // formatter.
    owner = report;

    buildLayout();

    query = new SQLQuery( con, new StringBuilder()
      .append( "SELECT" )
      .append( " CUENTA,NOMBRE,CANTIDAD,PRECIO" )
      .append( " FROM INVENLIN" )
      .append( " ORDER BY CUENTA,NOMBRE,LINEA" )
      .toString()
      );
    nameLookup = con.prepareStatement( new StringBuilder()
      .append( "SELECT" )
      .append( " NOMBRE FROM CUENTAS WHERE CODIGO=?" )
      .toString()
      );

    query.run();
  }

  private
  void buildLayout()
  {
    DecimalFormatter quantityFormat = new DecimalFormatter( 12, 2 );
    Dimension size                  = getSize();

    table = new ColumnTable( size, FontStyles.VAR_9 );
    table.addColumn
        ( "CUENTA"
        , "Cuenta"
        , new TextFormatter
            ( owner.options.getMovementLevel()
            )
        );
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn( "NOMBRE", "Nombre", -1 );
    table.addSpacerAtEnd();
    table.addColumn( "CANTIDAD", "Cantidad", quantityFormat );
    table.addSpacerAtEnd();
    table.addColumn( "PRECIO", "Precio", quantityFormat );
    table.addSpacerAtEnd();
    table.addColumn( "TOTAL", "Total", quantityFormat );

    ArrayList list = table.getColumnOrder();
    table.fitWidth();

    Rectangle cuenta = table.getColumnBounds( "CUENTA" );
    Rectangle total  = table.getColumnBounds( "TOTAL" );

    // Label column spanning from the account column to the start of TOTAL. It is right-aligned, so
    // texts such as "Total Cuenta: " end just before the amount.
    table.addColumn
        ( "OBSERV"
        , cuenta.x
        , total.x - cuenta.x
        , HAlign.RIGHT
        );

    table.underlineGroup( list );
  }

  /**
   * SneakyThrows lets the SQLException from the name lookup leave pageAt without a throws clause.
   */
  @Override
  @SneakyThrows
  public
  PageFrame pageAt( int unused )
  {
    boolean  morePages = false;
    PageFrame page     = createElement();
    ColumnTable buffer = new ColumnTable( table );

    page.addChild( buffer );

    // Keeps printing while getMinX() is above 2 and lines remain.
    while ( buffer.getMinX() > 2 && query.hasNext() )
    {
      if ( currentAccount.equals( query.get( "CUENTA" ) ) )
      {
        // Only on the first row of a page that continues an account: the account total so far is
        // repeated as "Suma Anterior".
        if ( !morePages )
        {
          buffer.setColumnValue
              ( "OBSERV"
              , "Cuenta  " + currentAccount + ".  Suma Anterior: "
              );
          buffer.setColumnValue( "TOTAL", accountTotal );
          buffer.updateHeights();
          buffer.updateHeights();
        }

        BigDecimal quantity = query.getBigDecimal( "CANTIDAD" );
        BigDecimal price    = query.getBigDecimal( "PRECIO" );
        // For example, quantity 3 × price 12.50 = 37.50, which is added to both the account total
        // and the grand total.
        BigDecimal total    = quantity.multiply( price );

        accountTotal = accountTotal.add( total );
        grandTotal   = grandTotal.add( total );

        buffer.setColumnValue( "NOMBRE", query.get( "NOMBRE" ) );
        buffer.setColumnValue( "CANTIDAD", quantity );
        buffer.setColumnValue( "PRECIO", price );
        buffer.setColumnValue( "TOTAL", total );
        buffer.layoutAndUnderline( "NOMBRE", "TOTAL" );

        query.next();

        // Checked after next(), so the account's total line is written right after its last line,
        // whether another account or the end of data follows.
        if ( !query.hasNext()
            || !currentAccount.equals
                   ( query.get( "CUENTA" ) ) )
        {
          buffer.setColumnValue
              ( "OBSERV"
              , "Total Cuenta: "
              );
          buffer.setColumnValue( "TOTAL", accountTotal );
          buffer.updateHeights();
        }
      }
      else if ( buffer.getMinX() < 4 )
      {
        // A new account heading needs getMinX() of at least 4. Otherwise the page ends and the
        // heading moves to the next page.
        break;
      }
      else
      {
        currentAccount = query.getString( "CUENTA" );
        accountTotal   = BigDecimal.valueOf( 0 );

        nameLookup.setObject( 1, currentAccount );

        ResultSet account = nameLookup.executeQuery();

        // The account name is read from the first CUENTAS row matching the code.
        account.next();

        if ( morePages )
        {
          buffer.updateHeights();
        }

        buffer.setColumnValue( "CUENTA", currentAccount );
        buffer.setColumnValue( "NOMBRE", account.getObject( 1 ) );
        buffer.layoutAndUnderline( "CUENTA", "TOTAL" );
      }

      morePages = true;
    }

    // The grand total prints once, only when all lines are done and getMinX() is above 2.
    // Otherwise the next call prints it on a page of its own.
    if ( grandTotal != null
        && !query.hasNext()
        && buffer.getMinX() > 2 )
    {
      buffer.updateHeights();
      buffer.setColumnValue
          ( "OBSERV", "Total Inventario: " );
      buffer.setColumnValue( "TOTAL", grandTotal );
      buffer.updateHeights();
      grandTotal = null;
      morePages  = true;
    }
    else if (
      buffer.getMinX() > 1
      && query.hasNext()
      && currentAccount.equals( query.get( "CUENTA" ) ) )
    {
      // When the page breaks inside an account, the running account total is printed as "Suma y
      // Sigue", so it matches the "Suma Anterior" line that opens the next page.
      buffer.setColumnValue( "OBSERV", "Suma y Sigue: " );
      buffer.setColumnValue( "TOTAL", accountTotal );
      buffer.updateHeights();
    }

    // Null when nothing was printed, which happens once the grand total has been written.
    return morePages ? page : null;
  }

}
