/*
 * Builds the options form for the accounting inventory report. Four input fields are bound into
 * the frame's parameter row as TITULO, FECHAINF, PAGINI and MARGENIZQ, given starting values and
 * laid out in a grid panel. AccountingInventoryReport.createTextPage reads the row back by these
 * same names, so a renamed column here needs the matching change there.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class AccountingInventoryOptions
extends ReportFrame
{

  private CodeTextField titleField = new CodeTextField( 40 );
  private DateField dateField = new DateField();
  private IntegerField pagesField = new IntegerField( 5 );
  private IntegerField marginField = new IntegerField( 3 );

  final AccountingInventoryReport owner;

  AccountingInventoryOptions( AccountingInventoryReport report )
  {
    super( report );
    owner = report;
    Row row = getBindings();


    row.addColumn( "TITULO", titleField );
    row.addColumn( "FECHAINF", dateField );
    row.addColumn( "PAGINI", pagesField );
    row.addColumn( "MARGENIZQ", marginField );

    // Starting values are the report's title, a new XDate, page 1 as the first page number, and
    // the margin taken from the report options.
    setValue( (Holder) titleField, (Object) report.getTitle() );
    setValue( dateField, new XDate() );
    setValue( pagesField, 1 );
    setValue
        ( marginField
        , report.options.getSelectedPeriod()
        );

    GridFormPanel print = new GridFormPanel();

    print.addTextSpanned( "Opciones Página", 2 );
    print.nextRow();

    print.addLabeledRow( "Título:", titleField );

    print.addLabeledText
        (
          "Fecha:" , dateField , "  Página Inicio:"
        );

    print.addComponent( pagesField );

    print.addLabeledText
        ( "Margen:", marginField, "milímetros a la izquierda" );

    getContentPane().add( print );
  }

}
