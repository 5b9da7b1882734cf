/*
 * Produces a VAT report one row at a time: run checks the arguments, picks the series to report
 * and prepares one document query, and each call to next returns a single row. For every series
 * with documents in the date range it yields a header row. It then yields one or more lines per
 * included document (exempt base and up to three rate slots, with a reference and the document
 * total), and finally totals rows grouped by rate. Rows are built in batches into a pending queue
 * and handed out one by one, so the query cursor, the series iterator and the two rate maps are
 * state shared between calls. run must come before next, and close resets everything.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
* Informe de IVA por series.
*
* Devuelve una fila de cabecera por cada serie con documentos, las lineas
* de cada documento (bases, porcentajes y cuotas) y, al acabar la serie,
* los totales agrupados por porcentaje.
*/
public class INF_IVA extends SQLResultSetProcedure {

  /**
   * Queue of rows already built for the current document or totals block; next refills it only
   * when empty and hands rows out from the front.
   */
  private LinkedList pendingRows=new LinkedList();

  private SQLQuery query;
  /**
   * True when the summary table is IVAREP; it changes which columns the query selects, so every
   * getter reading DUA or ticket columns tests it first.
   */
  private boolean isReportMode;
  /**
   * Set only for IVASOP, from the PARIVA parameter row; it picks the label of the second totals
   * block and makes surcharge bases count in the document total.
   */
  private boolean nonDeductible;

  /**
   * Series rows still to report, in the order loadTypeRows read them; currentType is the one whose
   * documents the query currently holds.
   */
  private Iterator typeRows;
  private SQLRow currentType;

  /**
   * Totals for the current series keyed by rate, each value a two-element array of base and quota.
   * The TreeMap orders the totals rows by rate, and since BigDecimal keys compare by value, 21 and
   * 21.00 share one entry.
   */
  private TreeMap ivaTotals=new TreeMap();
  private TreeMap surchargeTotals=new TreeMap();

  /**
   * Created on first use by isIncluded, and only when a type filter is present; close releases it.
   */
  private TIPOS_COMPROBAR checker;
  /**
   * Chosen by selectTables from the contact type and passed on to the checker.
   */
  private String typeTable,partyTable;
  private boolean checkFlag;
  private XArray filter;

  /**
   * Static column layouts shared by all instances; the rows themselves are built per call.
   */
  private static final SQLRowType returnRowType=new SQLRowType();
  private static final SQLRowType typeRowType=new SQLRowType();

  static {
    // Series header columns, filled by nextSummaryRow.
    returnRowType.add("SERIE",Types.CHAR);
    returnRowType.add("TIPOFAC",Types.CHAR);
    returnRowType.add("TIPOREG",Types.CHAR);
    returnRowType.add("TIPOPER",Types.CHAR);
    returnRowType.add("REBU",Types.BIT);
    returnRowType.add("ISP",Types.BIT);
    returnRowType.add("INMUEBLE",Types.CHAR);
    returnRowType.add("DUA",Types.BIT);

    // Rows still to come in the current batch, counting the row itself.
    returnRowType.add("RESTO",Types.INTEGER);

    // Document line columns: one line per exempt base or rate slot of a document.
    returnRowType.add("NUMERO",Types.INTEGER);
    returnRowType.add("FECHAREG",Types.DATE);
    returnRowType.add("FECHAOPE",Types.DATE);
    returnRowType.add("CONTIP",Types.CHAR);
    returnRowType.add("CONCOD",Types.INTEGER);
    returnRowType.add("NOMBRE",Types.CHAR);
    returnRowType.add("DOCUMENTO",Types.CHAR);
    returnRowType.add("REFERENCIA",Types.CHAR);
    returnRowType.add("IVABIM",Types.DECIMAL);
    returnRowType.add("IVAPOR",Types.DECIMAL);
    returnRowType.add("IVAIMP",Types.DECIMAL);
    returnRowType.add("RECBIM",Types.DECIMAL);
    returnRowType.add("RECPOR",Types.DECIMAL);
    returnRowType.add("RECIMP",Types.DECIMAL);
    returnRowType.add("TOTAL",Types.DECIMAL);

    // Totals columns, filled by flushTotals with the rate in POR.
    returnRowType.add("BIM",Types.DECIMAL);
    returnRowType.add("POR",Types.DECIMAL);
    returnRowType.add("IMP",Types.DECIMAL);
  }

  static {
    // Columns read from each series row; the type columns share their names with the return layout
    // so the header row can take them over.
    typeRowType.add("CODIGO",Types.CHAR);
    typeRowType.add("NOMBRE",Types.CHAR);
    typeRowType.add("TIPOFAC",   Types.CHAR);
    typeRowType.add("TIPOREG",   Types.CHAR);
    typeRowType.add("TIPOPER",   Types.CHAR);
    typeRowType.add("REBU",      Types.BIT);
    typeRowType.add("ISP",       Types.BIT);
    typeRowType.add("INMUEBLE",  Types.CHAR);
    typeRowType.add("DUA",       Types.BIT);
  }

  public INF_IVA() {
    setReturnRowType(returnRowType);
  }

  /**
  * Entrada
  * 0 - String tabla de resumen
  * 1 - XDate Fecha de inicio
  * 2 - XDate Fecha de fin
  * 3 - String Codigo de la serie (null: todas)
  * 4 - String Tipo del contacto (C,P,A)
  * 5 - Integer Codigo del contacto
  * 6 - Boolean Indicador para la comprobacion de tipos
  * 7 - XArray Filtro de tipos (null: sin filtro)
  */
  @Override
  public void run(XArray args) throws SQLException {
    // get Args
    Iterator it = args.iterator();
    // Arguments are read strictly by position, so their order must match the list above; a wrong
    // type fails at the cast.
    String tableRESUMEN = (String) it.next();
    XDate start = (XDate)it.next();
    XDate end   = (XDate)it.next();
    String tableLISCA = (String) it.next();
    String tipcon = (String) it.next();
    Integer concod = (Integer) it.next();
    // Unboxing means argument 6 must not be null.
    checkFlag = ((Boolean) it.next()).booleanValue();
    filter = (XArray) it.next();
    // a single contact needs no type filter
    if(tipcon!=null && concod!=null) filter=null;
    // check
    assert !it.hasNext();
    // Must follow the filter assignment, because selectTables rejects a filter that has no contact
    // type.
    selectTables(tipcon);
    checkTableName(tableRESUMEN);
    // series table matching the summary table
    String seriessumm = "IVAS" + tableRESUMEN.substring(3);
    // Clears queued rows and totals and releases any query and checker left from an earlier run
    // before new ones are made.
    close();
    // check the Report IVA Dates
    comprobarFechas(start, end);
    // Must run before builQuery, whose column list depends on isReportMode.
    readRegime(tableRESUMEN);
    loadTypeRows(tableLISCA, seriessumm);
    builQuery(tableRESUMEN, seriessumm, start, end, tipcon, concod);
  }

  /**
   * Accepts only letters, digits and underscores because the name is pasted into SQL text rather
   * than bound as a parameter; an empty name passes the loop.
   */
  private static void checkTableName(String name) throws SQLException {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        throw new SQLException("Nombre de tabla no valido: " + name);
      }
    }
  }

  /**
   * Maps contact type C, P or A to its type and party tables. With any other value both stay null,
   * and a type filter is then rejected because the checker would have no table to use.
   */
  private void selectTables(String tipcon) throws SQLException {
    if("C".equals(tipcon)) {
      typeTable="CLITIPOS"; partyTable = "CLIENTE";
    } else if("P".equals(tipcon)) {
      typeTable="PROTIPOS"; partyTable = "PROVEEDOR";
    } else if("A".equals(tipcon)) {
      typeTable="ACRTIPOS"; partyTable = "ACREEDOR";
    } else {
      typeTable=partyTable=null;
      if(filter!=null) throw new SQLException();
    }
  }

  private void readRegime(String tableRESUMEN) throws SQLException {
    isReportMode = tableRESUMEN.equals("IVAREP");
// NonDeduct.
    nonDeductible = false;
    if (tableRESUMEN.equals("IVASOP")) {
      Statement s2 = createStatement();
      try {
        // REQUIV false in parameter row 1 marks the purchase VAT as non-deductible.
        ResultSet rs2 = s2.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
        rs2.next();
        nonDeductible = !rs2.getBoolean("REQUIV");
      } finally {
        s2.close();
      }
    }
  }

  /**
   * Collects the series to report into a list that typeRows walks later. Given a series code, only
   * that series is read, whatever its TIPOFAC; otherwise every series except TIPOFAC D is read,
   * ordered by code. Each row is loaded into an SQLRow before the statement is closed in finally.
   */
  private void loadTypeRows(String tipos, String seriessumm) throws SQLException
  {
    ArrayList sortter = new ArrayList();
    if(tipos!=null) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM " + seriessumm);
      query.append(" WHERE CODIGO=?");

      PreparedStatement s3 = prepareStatement(query.toString());
      try {
        s3.setObject(1, tipos);

        ResultSet rs3 = s3.executeQuery();

        // An unknown code leaves the list empty, and the report then yields no rows.
        if (rs3.next()) {
          SQLRow row3 = new SQLRow(typeRowType); row3.set(rs3);
          sortter.add(row3);
        }
      } finally {
        s3.close();
      }
    } else {
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM " + seriessumm);
      query.append(" WHERE TIPOFAC<>'D'");
      query.append(" ORDER BY CODIGO");

      PreparedStatement s3 = prepareStatement(query.toString());
      try {
        ResultSet rs3 = s3.executeQuery();

        while (rs3.next()) {
          SQLRow row3 = new SQLRow(typeRowType); row3.set(rs3);
          sortter.add(row3);
        }
      } finally {
        s3.close();
      }
    }

    typeRows = sortter.iterator();
  }

  /**
   * Builds but does not run the document query shared by next and the getters. Its single
   * placeholder is filled with a series code by nextSummaryRow before each run.
   */
  private void builQuery(String tableRESUMEN, String seriessumm,
                         XDate start, XDate end,
                         String contip, Integer concod)
  {
    StringBuilder query = new StringBuilder();

    query.append("SELECT NUMERO,CONTIP,CONCOD,C.NOMBREF,");
    query.append("DOCUMENTO,FECHAREG,FECHAOPE,FECHADOC,");
    query.append("CAMBIO,BASERET,PORRET,BASEEX,GASTOSF,");
    query.append("DIFANYO,DIFSERIE,DIFNUMERO,");
    query.append("DUANUMERO,DUAFECHA");
    // DUA registration and amount columns are selected only outside report mode and ticket columns
    // only in it; the getters below follow the same split.
    if(!isReportMode) query.append(",DUAFECHAREG,DUABASEEX");
    for(int a=1;a<=3;a++) {
      query.append(",IVABIM"+a+",IVAPOR"+a+",IVAIMP"+a);
      query.append(",RECBIM"+a+",RECPOR"+a+",RECIMP"+a);
      if(!isReportMode) query.append(",DUABIM"+a+",DUAPOR"+a+",DUAIMP"+a);
    }
    if(isReportMode) query.append(",TICKETINI,TICKETFIN");
    query.append(" FROM "+tableRESUMEN+","+seriessumm+" S,CONTACTOS C");
    query.append(" WHERE SERIE=S.CODIGO");
    query.append(" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");
    if(contip!=null) {
      // The contact type is embedded as a literal with single quotes doubled; the code is an
      // Integer, so appending it adds only digits.
      query.append(" AND CONTIP=\'").append(contip.replace("'", "''")).append("'");
      if(concod!=null) query.append(" AND CONCOD="+concod);
    }
    query.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
    query.append(" INDEX SERIE=?");
    // Dates are embedded in their string form; comprobarFechas has already required both to lie in
    // one year.
    query.append(",FECHAREG>\'"+start+"\'");
    query.append(",FECHAREG<\'"+end+"\'");

    this.query = newQuery(query.toString());
  }

  /**
   * Adds a base and quota to the entry for the given rate, creating the entry the first time that
   * rate appears. Null values are skipped, so an exempt base stored with a null quota leaves that
   * slot null until a real quota arrives. Example: rate 21 fed 100/21.00 and then 50/10.50 ends as
   * 150 and 31.50.
   */
  private void accumulateTotals(TreeMap totals, BigDecimal baseimp,
                                BigDecimal porcentaje, BigDecimal importe)
  {
    BigDecimal[] total = (BigDecimal[]) totals.get(porcentaje);

    if (total == null) {
      BigDecimal[] nuevoTotal11 = new BigDecimal[2];
      nuevoTotal11[0] = baseimp;
      nuevoTotal11[1] = importe;

      totals.put(porcentaje, nuevoTotal11);
    } else {
      if (baseimp != null) {
        total[0] = (total[0] == null) ? baseimp : total[0].add(baseimp);
      }

      if (importe != null) {
        total[1] = (total[1] == null) ? importe : total[1].add(importe);
      }
    }
  }

  /**
   * Turns each rate entry into a totals row labelled in NOMBRE, queues the rows in rate order,
   * then empties the map so the next series starts from zero.
   */
  private void flushTotals(TreeMap totals, String literal)
  {
    for (Iterator it = totals.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      SQLRow newRow = newReturnRow();
      BigDecimal[] total = (BigDecimal[]) entry.getValue();

      newRow.set("NOMBRE", literal);
      newRow.set("BIM", total[0]);
      newRow.set("POR", entry.getKey());
      newRow.set("IMP", total[1]);

      pendingRows.add(newRow);
    }

    totals.clear();
  }

  /**
   * Reads an amount from the current document and, when CAMBIO differs from CTES.UNO, multiplies
   * it by CAMBIO and rounds half up to two decimals; 10.05 at CAMBIO 1.5 gives 15.075, kept as
   * 15.08.
   */
  private BigDecimal getConvertedAmount(String column)
  {
    BigDecimal cambio = query.getBigDecimal("CAMBIO");

    BigDecimal colval = query.getBigDecimal(column);
    if (cambio.compareTo(CTES.UNO) != 0) {
        colval = colval.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
    }

    return colval;
  }

  /**
   * Without conversion the stored quota is used. With conversion the quota is recomputed from the
   * converted base and the rate, divided by CTES.CIEN and rounded to two decimals, so it stays
   * consistent with the converted base.
   */
  private BigDecimal getTaxAmount(String campo, int n)
  {
    BigDecimal cambio = query.getBigDecimal("CAMBIO");
    BigDecimal impvalor;

    if (cambio.compareTo(CTES.UNO) == 0) {
        impvalor = query.getBigDecimal(campo + "IMP" + n);
    } else {
        impvalor = getConvertedAmount(campo + "BIM" + n);
        impvalor = impvalor.multiply(query.getBigDecimal(campo + "POR" + n))
                           .divide(CTES.CIEN, 2, RoundingMode.HALF_UP);
    }

    return impvalor;
  }

  /**
   * Rejects a start after the end and a range spanning two calendar years, judged in the default
   * time zone. Passing XDate to setTime requires it to be a java.util.Date.
   */
  public static void comprobarFechas(XDate start, XDate end) throws SQLException {
    if (start.compareTo(end) > 0) {
        throw new SQLException("La fecha de inicio no debe ser posterior a la de fin.");
    }
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(start);
    int ano = calendar.get(Calendar.YEAR);
    calendar.setTime(end);
    if (ano != calendar.get(Calendar.YEAR)) {
        throw new SQLException("Las dos fechas deben pertenecer al mismo a\u00f1o.");
    }
  }

  /**
   * Falls back to the document date when no operation date is stored.
   */
  private XDate getOperationDate()
  {
    XDate fechaop = query.getDate("FECHAOPE");
    XDate fechadoc = query.getDate("FECHADOC");

    return (fechaop == null) ? fechadoc : fechaop;
  }

  /**
   * Returns the REFERENCIA text or null. DUA data wins; then, in report mode only, the ticket
   * range; then the deferred document as DIFANYO.DIFSERIE.DIFNUMERO, which is also tried in report
   * mode when there are no tickets.
   */
  private String buildReference()
  {
    String duanumero = query.getString("DUANUMERO");

    if (duanumero != null) {
      StringBuilder refer = new StringBuilder();

      refer.append("DUA:");

      XDate dauFecha;
      if ((dauFecha = query.getDate("DUAFECHA")) != null) {
        refer.append("  " + dauFecha.getDMY());
      }
      refer.append("  " + duanumero);

      XDate registro;
      // DUAFECHAREG is selected only outside report mode, so the mode is tested before the column
      // is read.
      if (!isReportMode && ((registro = query.getDate("DUAFECHAREG")) != null)) {
        refer.append("  Reg. " + registro.getDMY());
      }

      return refer.toString();
    } else if (isReportMode) {
      Integer inifactura = query.getInteger("TICKETINI");
      Integer finfactura = query.getInteger("TICKETFIN");

      if (inifactura != null || finfactura != null) {
        // A single ticket when start and end match; otherwise a range, for example TICKETINI 5 and
        // TICKETFIN 9 give desde 5 hasta 9.
        if (equals(inifactura, finfactura)) {
          return "Ticket: " + inifactura;
        }

        return "Tickets: desde " + inifactura + " hasta " + finfactura;
      }
    }

    return (query.get("DIFANYO") != null)
           ? ("Diferido:  " + query.get("DIFANYO") + "." + query.get("DIFSERIE") + "." + query.get("DIFNUMERO"))
           : null;
  }

  /**
   * Every contact passes when there is no filter; otherwise the checker decides, using the tables
   * picked by selectTables.
   */
  private boolean isIncluded(Integer cliche) throws SQLException {
    if(filter==null) return true;
    if(checker==null) {
      checker=new TIPOS_COMPROBAR();
      checker.init(this);
    }

    return checker.run(typeTable, partyTable, cliche, checkFlag, filter);
  }

  // Header row of the next series that has documents
  private SQLRow nextSummaryRow()
  {
    // Runs the query for each remaining series and stops at the first one with rows, so empty
    // series get no header. The query is left on that series' first document, ready for next.
    // Returns null once every series is used, which ends the report.
    while (typeRows.hasNext()) {
      currentType = (SQLRow) typeRows.next();

      query.set(1, currentType.get("CODIGO"));
      query.run();

      if (query.hasNext()) {
        SQLRow newRow = newReturnRow();

        newRow.set("SERIE", currentType.get("CODIGO") + " : " + currentType.get("NOMBRE"));
        // Each type column is filled from the series row.
        newRow.set("TIPOFAC",currentType);
        newRow.set("TIPOREG",currentType);
        newRow.set("TIPOPER",currentType);
        newRow.set("REBU",currentType);
        newRow.set("ISP",currentType);
        newRow.set("INMUEBLE",currentType);
        newRow.set("DUA",currentType);

        return newRow;
      }
    }

    return null;
  }

  private BigDecimal getTaxableBase()
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? query.getBigDecimal("DUABASEEX")
            : getConvertedAmount("BASEEX").add(getConvertedAmount("GASTOSF"));
  }

  /**
   * The slot getters take DUA columns for a DUA document outside report mode and the invoice
   * columns otherwise; the mode is tested first because DUA columns are not selected in report
   * mode.
   */
  private BigDecimal getIvaBase(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? query.getBigDecimal("DUABIM" + n)
            : getConvertedAmount("IVABIM" + n);
  }

  /**
   * DUA documents carry no surcharge, so their surcharge base, rate and quota are zero.
   */
  private BigDecimal getSurchargeBase(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? CTES.CERO
            : getConvertedAmount("RECBIM" + n);
  }

  private BigDecimal getIvaRate(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? query.getBigDecimal("DUAPOR" + n)
            : query.getBigDecimal("IVAPOR" + n);
  }

  private BigDecimal getSurchargeRate(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? CTES.CERO
            : query.getBigDecimal("RECPOR" + n);
  }

  private BigDecimal getIvaQuota(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? query.getBigDecimal("DUAIMP" + n)
            : getTaxAmount("IVA", n);
  }

  private BigDecimal getSurchargeQuota(int n)
  {
    return (!isReportMode && query.get("DUANUMERO") != null)
            ? CTES.CERO
            : getTaxAmount("REC", n);
  }

  /**
   * When the queue is empty it builds the next batch: the lines of the next included document, or
   * the rate totals once the series has no documents left, or else the next series header. Returns
   * null when nothing is left.
   */
  @Override
  public SQLRow next() throws SQLException
  {
    if (pendingRows.size() == 0) {
      SQLRow rowCompra = null;

      // hasNext reports a current document; excluded ones are passed over with next, and an
      // included one is read before the cursor moves.
      while (query.hasNext()) {
        if (! isIncluded((Integer) query.get("CONCOD"))) {
          query.next();
           continue;
        }

        // The first line carries the document's identity; further lines of the same document carry
        // only amounts.
        rowCompra = newReturnRow();

        rowCompra.set("NUMERO", query);

        rowCompra.set("FECHAREG", query);
        rowCompra.set("FECHAOPE", getOperationDate());

        rowCompra.set("CONTIP", query);
        rowCompra.set("CONCOD", query);
        rowCompra.set("NOMBRE", query, "C.NOMBREF");
        rowCompra.set("DOCUMENTO", query);

        break;
      }

      if (rowCompra == null) {
        // With no totals pending, the series has not started or has already been flushed, so the
        // next series header is returned.
        if (ivaTotals.size() <= 0) {
          return nextSummaryRow();
        }
        // end of the series: totals by rate
        flushTotals(ivaTotals, "% de IVA");
        flushTotals(surchargeTotals, nonDeductible ? "% de IVA No Deducible" : "% de Recargo de Equivalencia");
      } else {
        // TOTAL is the exempt base plus, for each slot, base, IVA quota and surcharge quota, plus
        // the surcharge base when nonDeductible. Example: base 100.00 with quota 21.00 and no
        // surcharge gives 121.00.
        BigDecimal total = CTES.CERO;
        BigDecimal baseex = getTaxableBase();

        // Base exenta y gastos
        if (baseex.signum() != 0) {
          // Exempt base and expenses form the first line and count under rate zero in the totals.
          rowCompra.set("IVABIM", baseex);
          pendingRows.add(rowCompra);
          rowCompra = null;
          total = baseex;

          accumulateTotals(ivaTotals, baseex, CTES.CERO, null);
        }

        for (int a = 1; a <= 3; a++) {
          BigDecimal bimib = getIvaBase(a);
          BigDecimal bimre = getSurchargeBase(a);

          // Slots with both bases zero are skipped; every other slot gets its own line, reusing
          // the identity line if it is still unused.
          if (bimib.signum() != 0 || bimre.signum() != 0) {
            BigDecimal porib = getIvaRate(a);
            BigDecimal porre = getSurchargeRate(a);
            BigDecimal impib = getIvaQuota(a);
            BigDecimal impre = getSurchargeQuota(a);

            rowCompra = (rowCompra == null) ? newReturnRow() : rowCompra;

            if (bimib.signum() != 0) {
              rowCompra.set("IVABIM", bimib);
              rowCompra.set("IVAPOR", porib);
              rowCompra.set("IVAIMP", impib);

              accumulateTotals(ivaTotals, bimib, porib, impib);
            }

            if (bimre.signum() != 0) {
              rowCompra.set("RECBIM", bimre);
              rowCompra.set("RECPOR", porre);
              rowCompra.set("RECIMP", impre);

              accumulateTotals(surchargeTotals, bimre, porre, impre);
            }

            pendingRows.add(rowCompra);
            rowCompra = null;

            total = total.add(bimib).add(impib).add(impre);
            total = nonDeductible ? total.add(bimre) : total;
          }
        }

        if (rowCompra != null) {
          // Documento sin importes: se incluye con base cero.
          rowCompra.set("IVABIM", CTES.CERO);
          pendingRows.add(rowCompra);
        }

        // Reference and total are set once all lines exist: the reference goes on the second line,
        // the total on the last.
        String reference = buildReference();

        if(reference!=null) {
          // A blank line is added when the document has only one, so the reference still has a
          // second line to go on.
          if(pendingRows.size()==1) pendingRows.add(newReturnRow());
          ((SQLRow)pendingRows.get(1)).set("REFERENCIA",reference);
        }
        ((SQLRow) this.pendingRows.getLast()).set("TOTAL", total);

        // Advance only after every column of this document has been read.
        query.next();
      }
    }

    SQLRow rowResultado = (SQLRow) pendingRows.removeFirst();

    // Counts down within a batch: of three queued rows the first gets 3 and the last 1. Header
    // rows returned directly get none.
    rowResultado.set("RESTO", Integer.valueOf(pendingRows.size() + 1));

    return rowResultado;
  }

  @Override
  public void close() throws SQLException {
    // Resets all state so the procedure can run again; run also calls this first.
    pendingRows.clear();
    ivaTotals.clear();
    surchargeTotals.clear();
    close(query); query=null;
    close(checker); checker=null;
  }
}
