/*
 * Defines the inventory check listing report. It keeps the accounting parameters that
 * InventoryCheckPage reads for its account column, and creates that page source on each request,
 * ignoring the parameter row.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public
class InventoryCheckReport
extends ReportBase
{

  AccountingParams options;

  public
  InventoryCheckReport
      ( Application frame
      , AccountingParams defaultValues
      )
  {
    super
      ( frame
      , "Listado de Comprobación de Inventario"
      );

    options= defaultValues;
  }

  @Override
  public
  PageSource createPage
      ( Rectangle printArea
      , Connection con
      , Row args
      )
  throws SQLException
  {
    return new InventoryCheckPage( this, printArea, con );
  }

}
