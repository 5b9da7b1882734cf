/*
 * Defines the accounting inventory report. It keeps the accounting parameters and opens its
 * options form when constructed. It returns two page sources: a graphical one that ignores the
 * parameter row, and a text one built from the form's TITULO, FECHAINF, PAGINI and MARGENIZQ
 * values.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public
class AccountingInventoryReport
extends ReportBase
{

  AccountingParams options;

  public
  AccountingInventoryReport
      ( Application frame
      , AccountingParams defaultValues
      )
  {
    super
      ( frame
      , "Inventario Contable"
      );

    options = defaultValues;

    new AccountingInventoryOptions( this );
  }

  @Override
  public
  PageSource createPage( Rectangle printArea, Connection db, Row param )
  {
    return new AccountingInventoryPage( this, printArea, db );
  }

  @Override
  public
  PageSource createTextPage
      ( Rectangle printArea
      , Connection db
      , Row param
      )
  {
    return new ReportPage
        ( this
        , printArea
        , param.getStringByName( "TITULO" )
        , param.getDate( "FECHAINF" )
        , param.getIntByName( "PAGINI" )
        , param.getIntByName( "MARGENIZQ" )
        );
  }

}
