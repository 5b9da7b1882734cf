/*
 * Paginates a VAT ledger returned by the INF_IVA call for the book type held in settings, IVAREP
 * or IVASOP. The result mixes three kinds of rows, told apart by which columns are null: section
 * headers carry SERIE, ledger entries have neither SERIE nor BIM, and rate-summary rows carry BIM.
 * The constructor builds a template ColumnTable and runs the call. Each pageAt copies the template
 * and prints a heading, then entries with running sums carried across pages in fields, then a
 * closing total and as many summary rows as fit. Calls must come in page order because they share
 * the cursor and the sums.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class VatLedgerReport
  extends PageSource {

  private SQLQuery query;
  private ColumnTable table;
  private XDate startDate;
  private XDate endDate;
  private ArrayList summaryColumns;
  /**
   * Series and label of the current section. buildRowLabel sets them, and they are reused in the
   * heading of every page until the next header row.
   */
  private String series;
  private String invoiceTypeLabel;
  private boolean nonDeductible;
  /**
   * Running sums for the current section. buildRowLabel resets them, and they are printed as the
   * carry-forward, carry-on and closing totals.
   */
  private BigDecimal runningBase;
  private BigDecimal runningSurchargeBase;
  private BigDecimal runningTax;
  private BigDecimal runningSurcharge;
  private BigDecimal runningTotal;

  final VatBookReport settings;

  VatLedgerReport( VatBookReport settings, Rectangle pageSize
                       , Connection call, Row args ) {
    super( pageSize );
    this.settings= settings;

    // The dates are kept for the page heading. The same parameter values are also passed to the
    // call below.
    this.startDate= args.getDate( "FECHAINI" );
    this.endDate= args.getDate( "FECHAFIN" );

    // Only for IVASOP, and only when the company has no equivalence surcharge (PARIVA.REQUIV, the
    // flag INF_IVA reads); this switches the RECARGO heading to "IVA No Deducible".
    this.nonDeductible= settings.type.equals( "IVASOP" )
                        && !settings.company.getVatParams()
                                               .isEquivalenceSurcharge();

    // Must run after settings is assigned, since the layout branches on settings.type.
    buildLayout();

    query= new SQLQuery
                   ( call
                   , "CALL INF_IVA (?,?,?,?,?,?,?,?)"
                   );
    // JDBC parameters are 1-based. offset++ fills the eight placeholders in the order of these set
    // calls: book type, date range, series, CONTIP, CONCOD, then the class filter's selection and
    // items.
    int offset= 1;
    query.set( offset++, settings.type );
    query.set( offset++, args.getValueByName( "FECHAINI" ) );
    query.set( offset++, args.getValueByName( "FECHAFIN" ) );
    query.set( offset++, args.getValueByName( "SERIE" ) );
    query.set( offset++, args.getValueByName( "CONTIP" ) );
    query.set( offset++, args.getValueByName( "CONCOD" ) );
    query.set( offset++, settings.classFilter.getSelection() );
    query.set( offset++, settings.classFilter.getItems() );

    query.run();
  }

  private void buildLayout() {
    DateFormatter dateFormat= new DateFormatter( false );
    DecimalFormatter totals= new DecimalFormatter ( 12, 2 );
    DecimalFormatter amounts= new DecimalFormatter(  9, 2 );
    DecimalFormatter taxes= new DecimalFormatter(  8, 2 );
    DecimalFormatter percentages= new DecimalFormatter( 4, 2 );

    table= new ColumnTable( getSize(), FontStyles.VAR_9_SCALED_86 );
    ColumnTable table= this.table;
    table.addColumn( "NUMERO", new IntegerFormatter( 6 ) );
    table.addSpacerAtEnd();
    table.addColumn( "FECHAREG", dateFormat );
    table.addSpacerAtEnd();
    table.addColumn( "FECHAOPE", "Operaci\u00f3n", dateFormat );
    table.addSpacerAtEnd();
    // CONTIP and DOCUMENTO exist only in IVASOP layouts, so later code that touches them repeats
    // this check.
    if ( settings.type.equals( "IVASOP" ) )
      table.addColumn( "CONTIP", new TextFormatter( "W" ) );
    table.addColumn( "CONCOD"
                   , new IntegerFormatter( settings.company
                                                  .getSummaryLevel() )
                   );
    table.addSpacerAtEnd();
    table.addColumn( "NOMBRE" );
    table.addSpacerAtEnd();
    if ( settings.type.equals( "IVASOP" ) ) {
      table.addColumn( "DOCUMENTO", FontStyles.DOCUMENT
                     , new TextFormatter( 15 ) );
      table.addSpacerAtEnd();
    }
    table.addColumn( "IVABIM", amounts );
    table.addSpacerAtEnd();
    table.addColumn( "IVAPOR", percentages );
    table.addSpacerAtEnd();
    table.addColumn( "IVAIMP", taxes );
    table.addSpacerAtEnd();
    table.addColumn( "RECBIM", amounts );
    table.addSpacerAtEnd();
    table.addColumn( "RECPOR", percentages );
    table.addSpacerAtEnd();
    table.addColumn( "RECIMP", taxes );
    table.addSpacerAtEnd();
    table.addColumn( "TOTAL", amounts );
    // Snapshot of the entry row's columns, which fillCells receives for each entry. REFERENCIA is
    // appended once the second entry line is laid out.
    summaryColumns= table.getColumnOrder();
    table.fitWidth();

    // Second entry line: after a spacer as wide as NOMBRE's offset, REFERENCIA is laid out between
    // x 0 and the left edge of IVABIM, so it stays clear of the amounts.
    table.addSpacer( table.getColumnBounds( "NOMBRE" ).x );
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn( "REFERENCIA" );
    table.addSpacerAtEnd();
    table.layoutColumns( 0, table.getColumnBounds( "IVABIM" ).x );
    summaryColumns.add( "REFERENCIA" );

    // Heading columns: TEXTO for series and dates in fixed font, and TIPOFAC for the right-aligned
    // section label.
    table.addColumn( "TEXTO", FontStyles.FIX_9, -1 );
    table.fitWidth();

    table.addColumn( "TIPOFAC", FontStyles.BOLD_VAR_9, -1
                   , HAlign.RIGHT );
    table.fitWidth();

    // Overlay columns reuse existing bounds. TTOTAL sits over TOTAL, and IVA and RECARGO span
    // their base, rate and amount triples. SUMA sits over DOCUMENTO or NOMBRE, so subtotal labels
    // end left of the amounts.
    Rectangle totalCell= table.getColumnBounds( "TOTAL" );
    table.addColumn( "TTOTAL", totalCell.x, totalCell.width
                   , HAlign.CENTER );
    final String VAT= "IVA";
    Rectangle combined= table.getSpanBounds( "IVABIM", "IVAIMP" );
    table.addColumn( VAT, combined.x, combined.width
                   , HAlign.CENTER );
    final String SURCHARGE= "RECARGO";
    combined= table.getSpanBounds( "RECBIM", "RECIMP" );
    table.addColumn( SURCHARGE, combined.x, combined.width
                   , HAlign.CENTER );
    String chargeName= ( settings.type.equals( "IVASOP" )?
                           "DOCUMENTO" : "NOMBRE"
                       );
    Rectangle chargeNameCell= table.getColumnBounds( chargeName );
    table.addColumn( "SUMA", chargeNameCell.x, chargeNameCell.width
                   , HAlign.RIGHT );

    table.fitWidth();

    // Rate-summary line of base, "al", rate, tax name and amount, placed between two spacers of
    // width -1.
    table.addSpacer( -1 );
    table.addColumn( "RESUMEN_BIM", totals  );
    table.addSpacerAtEnd();
    table.addColumn( "RESUMEN_AL", new TextFormatter( "al" ) );
    table.addSpacerAtEnd();
    table.addColumn( "RESUMEN_POR", percentages );
    table.addSpacerAtEnd();
    table.addColumn( "RESUMEN_NOM", new TextFormatter
                       ( " % de Recargo de equivalencia " ) );
    table.addSpacerAtEnd();
    table.addColumn( "RESUMEN_IMP", totals );
    table.addSpacer( -1 );
    table.fitWidth();
  }

  /**
   * A null amount counts as zero, so the running sums never add null.
   */
  private BigDecimal decimalOrZero( String name ) {
    BigDecimal amount= query.getBigDecimal( name );
    return amount==null? AppConstants.CERO : amount;
  }

  /**
   * Consumes one section-header row. All its fields are read before query.next(), which moves the
   * cursor past it.
   */
  private void buildRowLabel() {
    String invoiceType= query.getString( "TIPOFAC" );
    String regimeType= query.getString( "TIPOREG" );
    String operationType= query.getString( "TIPOPER" );
    Boolean usedGoods= (Boolean)query.get( "REBU" );
    Boolean reverseCharge= (Boolean)query.get( "ISP" );
    String propertyType= query.getString( "INMUEBLE" );
    Boolean customsDoc= (Boolean)query.get( "DUA" );
    series= query.getString( "SERIE" );
    
    query.next();

    StringBuilder builder=new StringBuilder();

    // An unknown regime code throws AssertionError whether or not assertions are enabled.
    if (regimeType.equals( "V" )) {
      builder.append( "Facturas Expedidas" );
    }
    else if (regimeType.equals( "C" )) {
      builder.append( "Facturas Recibidas" );
    }
    else if (regimeType.equals( "B" )) {
      builder.append( "Bienes de Inversi\u00f3n" );
    }
    else if (regimeType.equals( "I" )) {
      builder.append("Determinadas Operaciones Intracomunitarias");
      // Adquisiciones or Entregas, no difference in label.
    }
    else
      throw new AssertionError(regimeType);

    if ( this.settings.type.equals( "IVAREP" ) ) {
      if (operationType.equals( "N" ))
        builder.append( " Nacionales" );
      else if (operationType.equals( "X" )) {
        builder.append( " de Exportaci\u00f3n" );
      }
      else if (operationType.equals( "I" ))
        builder.append(" de Entregas Intracomunitarias" );
      else
        throw new AssertionError(operationType);

      if (usedGoods)
        builder.append( " - R\u00e9gimen Especial de Bienes Usados" );
    }
    else {
      // For IVASOP, the asserts are checked only when assertions are enabled, and an unknown
      // operation type adds no text.
      assert this.settings.type.equals( "IVASOP" );
      if (operationType.equals( "N" ))
        builder.append( " Nacionales" );
      else if (operationType.equals( "X" )) {
        builder.append( " de Importaci\u00f3n" );
        if (!customsDoc)
          builder.append( " sin DUA" );
      }
      else if (operationType.equals( "I" )) {
        assert operationType.equals( "I" );
        builder.append( " de Adquisiciones Intracomunitarias" );
      }

      if (reverseCharge)
        builder.append( " - Inversi\u00f3n del Sujeto Pasivo" );
    }

    // Compared as "A".equals(...), so a null INMUEBLE adds nothing.
    if ("A".equals(propertyType))
      builder.append(" - Arrendamiento de Inmuebles");
    else if ("T".equals(propertyType))
      builder.append(" - Transmisi\u00f3n de Inmuebles");

    // For example, IVASOP with regime C, operation X, DUA false, ISP false, INMUEBLE null and
    // TIPOFAC R yields "Facturas Recibidas de Importación sin DUA - Rectificativas".
    if (invoiceType.equals( "R" ))
      builder.append( " - Rectificativas" );
    else if (invoiceType.equals( "X" ))
      builder.append( " - Rectificadas" );
    else if (invoiceType.equals( "D" ))
      builder.append( " - Diferidas" );
    else if (invoiceType.equals( "T" ))
      builder.append( " - Tickets" );
    else
      assert invoiceType.equals( "N" );

    invoiceTypeLabel= builder.toString();
    // A new section restarts all five running sums at zero.
    runningBase= runningTax= AppConstants.CERO;
    runningTotal= runningSurcharge= runningSurchargeBase= AppConstants.CERO;
  }

  @Override
  public PageFrame pageAt( int index ) {
    PageFrame frame= createElement();

    boolean subtotal= false;
    boolean morePages= false;
    ColumnTable buffer= new ColumnTable( table );
    frame.addChild( buffer );

    // The first row decides the page kind. An entry (NUMERO set) continues a section and gets a
    // carry-forward line, a header starts a new section, and a summary row keeps the previous
    // series and label.
    if ( !query.hasNext() )
      return null;

    else if ( query.get( "NUMERO" )!=null )
      subtotal= true;
    else if ( query.get( "SERIE" )!=null )
      buildRowLabel();

    // Heading.
    buffer.setColumnValue( "TEXTO", "Serie  "+series );
    buffer.updateHeights();
    buffer.setColumnText( "TEXTO", "Desde  "+startDate.getDMY()+"  " );
    String endDateText= "Hasta  "+endDate.getDMY();
    buffer.setColumnText( "TEXTO", endDateText );
    buffer.setColumnValue( "TIPOFAC", invoiceTypeLabel );
    buffer.updateHeights();
    buffer.updateHeights();

    // Separators frame the column heading block above and below.
    buffer.addSeparator( "NUMERO", "TOTAL" );

    // Titles for the two spanning overlays. RECARGO's wording depends on nonDeductible.
    buffer.setColumnValue( "IVA", "IVA" );
    if ( this.nonDeductible )
      buffer.setColumnValue( "RECARGO", "IVA No Deducible" );
    else
      buffer.setColumnValue( "RECARGO", "Recargo de Equivalencia" );

    buffer.addUnderline( "IVA", "IVA" );
    buffer.addUnderline( "RECARGO", "RECARGO" );

    // The leading newline puts single-line headings on the second line, level with the second line
    // of "Total\nFactura".
    buffer.setColumnText( "NUMERO", "\nN\u00ba" );
    buffer.setColumnText( "FECHAREG", "\nFecha" );
    buffer.setColumnText( "FECHAOPE", "\nOperaci\u00f3n" );
    if ( settings.type.equals( "IVASOP" ) )
      buffer.setColumnText( "CONTIP", "\nT" );
    buffer.setColumnText( "CONCOD", "\nC\u00f3d." );
    buffer.setColumnText( "NOMBRE", "\nSujeto Pasivo" );
    if ( settings.type.equals( "IVASOP" ) )
      buffer.setColumnText( "DOCUMENTO", "\nDocumento" );
    buffer.setColumnText( "IVABIM", "\nB.Imponible" );
    buffer.setColumnText( "IVAPOR", "\n%" );
    buffer.setColumnText( "IVAIMP", "\nImporte" );
    buffer.setColumnText( "RECBIM", "\nB.Imponible" );
    buffer.setColumnText( "RECPOR", "\n%" );
    buffer.setColumnText( "RECIMP", "\nImporte" );
    buffer.setColumnText( "TTOTAL", "Total\nFactura" );

    buffer.addSeparator( "NUMERO", "TOTAL" );

    // Subtotal forward.
    if ( subtotal ) {
      // On a continuation page the carried sums open the entries as "Suma Anterior". The rate
      // columns stay blank.
      buffer.setColumnValue( "SUMA", "Suma Anterior:" );
      buffer.setColumnValue( "IVABIM", this.runningBase );
      buffer.setColumnValue( "IVAIMP", this.runningTax );
      buffer.setColumnValue( "RECBIM", this.runningSurchargeBase );
      buffer.setColumnValue( "RECIMP", this.runningSurcharge );
      buffer.setColumnValue( "TOTAL", this.runningTotal );
      buffer.updateHeights();
      buffer.updateHeights();
    }

    // Transfer ledger entries.
    while ( query.hasNext() && query.get( "SERIE" )==null
                            && query.get( "BIM" )==null )
    {
      // Split check.
      final int minHeightAtSplit= 3;
      // An entry prints only when getMinX() is at least RESTO plus 3. For example, RESTO 4 needs
      // 7, so a page with 6 left stops here and the row waits for the next page.
      if ( buffer.getMinX() < query.getInt( "RESTO" )+minHeightAtSplit )
        break;

      // Each printed entry adds to the section sums, which persist in fields, so the next page's
      // carry line includes it.
      this.runningBase= this.runningBase.add( decimalOrZero( "IVABIM" ) );
      this.runningTax= this.runningTax.add( decimalOrZero( "IVAIMP" ) );
      this.runningSurchargeBase= this.runningSurchargeBase
                                    .add( decimalOrZero( "RECBIM" ) );
      this.runningSurcharge= this.runningSurcharge
                                .add( decimalOrZero( "RECIMP" ) );

      this.runningTotal= this.runningTotal.add( decimalOrZero( "TOTAL" ) );
      // The row and the entry columns are handed to settings.fillCells for printing on both entry
      // lines.
      settings.fillCells( query, summaryColumns, buffer );
      morePages= true;

      query.next();
    }

    if ( morePages ) {
      buffer.updateHeights();
      boolean closing= false;
      // If another entry follows, the section continues on the next page with "Suma y Sigue".
      // Otherwise it closes with "Total:" between two separators.
      if ( query.hasNext() && query.get( "NUMERO" )!=null )
        buffer.setColumnValue( "SUMA", "Suma y Sigue:" );
      else {
        closing= true;
        buffer.addSeparator( "NUMERO", "TOTAL" );
        buffer.setColumnValue( "SUMA", "Total:" );
      }
      buffer.setColumnValue( "IVABIM", this.runningBase );
      buffer.setColumnValue( "IVAIMP", this.runningTax );
      buffer.setColumnValue( "RECBIM", this.runningSurchargeBase );
      buffer.setColumnValue( "RECIMP", this.runningSurcharge );
      buffer.setColumnValue( "TOTAL", this.runningTotal );

      if ( closing )
        buffer.addSeparator( "NUMERO", "TOTAL" );
    }

    // Rate summary, only when it fits in the remaining space.
    if ( query.hasNext() && query.get( "BIM" )!=null
         && buffer.getMinX() > query.getInt( "RESTO" )+2 )
    {
      buffer.updateHeights();
      buffer.updateHeights();

      while ( query.hasNext() && query.get( "BIM" )!=null ) {
        // Split check.
        final int minHeightAtSplit= 0;
        // The block starts only if getMinX() exceeds RESTO plus 2. Each row then needs getMinX()
        // above RESTO, e.g. 3 or more for RESTO 2. Leftover rows go to the next page, which
        // repeats the current heading.
        if ( buffer.getMinX() <= query.getInt( "RESTO" )+minHeightAtSplit )
          break;

        // Add summary line.
        buffer.setColumnValue( "RESUMEN_BIM", query.get( "BIM" ) );
        buffer.setColumnValue( "RESUMEN_AL", "al" );
        buffer.setColumnValue( "RESUMEN_POR", query.get( "POR" ) );
        buffer.setColumnValue( "RESUMEN_NOM", query.get( "NOMBRE" ) );
        buffer.setColumnValue( "RESUMEN_IMP", query.get( "IMP" ) );
        buffer.addUnderline( "RESUMEN_BIM", "RESUMEN_IMP" );

        buffer.updateHeights();
        morePages= true;
        query.next();
      }
    }

    // Null when neither entries nor summary rows were printed on this page.
    return morePages?frame:null;
  }

}
