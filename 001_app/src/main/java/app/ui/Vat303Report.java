/*
 * Defines the VAT 303 report. Creating it opens its date options form, and each page source it
 * builds receives the parameter row.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public
class Vat303Report
extends ReportBase
{

  public
  Vat303Report(Application frame)
  {
    super(frame, "Liquidación IVA - Modelo 303");

    new Vat303Options( this );
  }

  @Override
  public
  PageSource createPage( Rectangle copy, Connection db, Row param )
  {
    return new Vat303ReportPage( this, copy, db, param );
  }

}
