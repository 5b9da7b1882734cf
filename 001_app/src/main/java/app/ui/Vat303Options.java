/*
 * Options form for the VAT 303 settlement. It binds start and end date fields into the parameter
 * row as FECHAINI and FECHAFIN, lets VatBookReport.setYearRange set their range, and lays both out
 * on one padded line.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class Vat303Options
extends ReportFrame
{

  private DateField startDateField = new DateField();
  private DateField endDateField   = new DateField();

  final Vat303Report owner;

  Vat303Options( Vat303Report report )
  {
    super( report );
    owner = report;

    Row row = getBindings();

    row.addColumn( "FECHAINI", startDateField );
    row.addColumn( "FECHAFIN", endDateField   );

    VatBookReport.setYearRange( this, startDateField, endDateField );

    GridFormPanel print = new GridFormPanel();
    print.setBorder( new EmptyBorder( 8, 8, 8, 8 ) );

    print.addLabeledText
        (
          "Fecha Inicio:"
        , startDateField
        , "  Fin:"
        );

    print.addComponent( endDateField );
    getContentPane().add( print );
  }

}
