/*
 * Produces the rows of a VAT register report for one of two ledgers, IVAREP or IVASOP, over a date
 * range. run stores the ledger and the detail flag, clears earlier state and reads the REQUIV
 * parameter. It then counts the amounts booked earlier in the same year to seed the line number,
 * and opens an invoice query plus, for IVASOP only, a DUA query. Each call to next returns a
 * buffered row, or asks buildRows to take the earlier-dated record from the two queries, normalise
 * it through rowFromQuery and split it into one output row per nonzero amount. Once both queries
 * are exhausted, any per-percentage totals gathered in detail mode are emitted as closing rows,
 * and next then returns null.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IVA_REGISTRO extends SQLResultSetProcedure
{
  /**
   * Year-to-date statements read only by countRows; they stay null when the range starts on 1
   * January, and the DUA one also stays null for IVAREP.
   */
  private PreparedStatement
    ivaStatement,
    duaStatement;
  /**
   * Open cursors over the requested range; rowFromQuery advances whichever one it reads, and
   * nextQueryRow treats a null query as exhausted.
   */
  private SQLQuery
    invoiceQuery,
    duaQuery;
  /**
   * ivaNoDeducible is the negated REQUIV parameter: it adds surcharge bases to TOTAL and picks the
   * closing label. withDocumento holds the run flag that enables totals and moves DOCUMENTO to a
   * second line.
   */
  private boolean
    ivaNoDeducible,
    withDocumento;
  /**
   * Queue of output rows built from one source record, or the closing summary rows; next drains it
   * before building more, so getLast and get(1) in buildRows refer to the current record.
   */
  private LinkedList
    pendingRows = new LinkedList();
  /**
   * Next NUMERO to hand out; starts one past the count of nonzero amounts booked earlier in the
   * year.
   */
  private int
    rowNumber;
  /**
   * Must be IVAREP or IVASOP; isRep throws AssertionError for anything else.
   */
  private String
    tableName;
  // cada elemento es un array BigDecimal con dos elementos:
  // [0] baseImponible, [1] cuota
  // la clave es el %
  private TreeMap
    ivaTotals = new TreeMap(),
    recargoTotals = new TreeMap();

  /**
   * Layout of each emitted row: one IVA slot and one surcharge slot per row, instead of the three
   * slots of the source.
   */
  private static final SQLRowType
    returnRowType = new SQLRowType();
  static
  {
    returnRowType.add("RESTO",Types.INTEGER);
    returnRowType.add("NUMERO",Types.INTEGER);
    returnRowType.add("FECHA",Types.DATE);
    returnRowType.add("FECHAOPE",Types.DATE);
    returnRowType.add("CONTIP",Types.CHAR);
    returnRowType.add("CONCOD",Types.INTEGER);
    returnRowType.add("NOMBRE",Types.CHAR);
    returnRowType.add("DOCUMENTO",Types.CHAR);
    returnRowType.add("TIPONIF",Types.INTEGER);
    returnRowType.add("DNICIF",Types.CHAR);
    returnRowType.add("ISP",Types.BIT);
    returnRowType.add("INMUEBLE",Types.CHAR);
    returnRowType.add("REBU",Types.BIT);
    returnRowType.add("CODPAIS",Types.CHAR);
    returnRowType.add("CODIGO",Types.CHAR);
    returnRowType.add("IDFACTURA",Types.CHAR);
    returnRowType.add("TIPOFAC",Types.CHAR);
    returnRowType.add("TIPOPER",Types.CHAR);
    returnRowType.add("IVABIM",Types.DECIMAL);
    returnRowType.add("IVAPOR",Types.DECIMAL);
    returnRowType.add("IVAIMP",Types.DECIMAL);
    returnRowType.add("RECBIM",Types.DECIMAL);
    returnRowType.add("RECPOR",Types.DECIMAL);
    returnRowType.add("RECIMP",Types.DECIMAL);
    returnRowType.add("TOTAL",Types.DECIMAL);
    returnRowType.add("TICKETINI",Types.INTEGER);
    returnRowType.add("TICKETFIN",Types.INTEGER);
  }

  /**
   * Intermediate layout that rowFromQuery fills from either query, so invoice and DUA records
   * share one shape with three tax slots.
   */
  private static final SQLRowType
    queryRowType = new SQLRowType();
  static
  {
    queryRowType.add("CODIGO",Types.CHAR);
    queryRowType.add("IDFACTURA",Types.CHAR);
    queryRowType.add("TIPOFAC",Types.CHAR);
    queryRowType.add("TIPOPER",Types.CHAR);
    queryRowType.add("TIPOREG",Types.CHAR);
    queryRowType.add("SERIE",Types.CHAR);
    queryRowType.add("NUMERO",Types.INTEGER);
    queryRowType.add("CONTIP",Types.CHAR);
    queryRowType.add("CONCOD",Types.INTEGER);
    queryRowType.add("NOMBRE",Types.CHAR);
    queryRowType.add("DOCUMENTO",Types.CHAR);
    queryRowType.add("TIPONIF",Types.INTEGER);
    queryRowType.add("DNICIF",Types.CHAR);
    queryRowType.add("ISP",Types.BIT);
    queryRowType.add("INMUEBLE",Types.CHAR);
    queryRowType.add("REBU",Types.BIT);
    queryRowType.add("CODPAIS",Types.CHAR);
    queryRowType.add("FECHA",Types.DATE);
    queryRowType.add("FECHAOPE",Types.DATE);
    queryRowType.add("CAMBIO",Types.DECIMAL);
    queryRowType.add("BASERET",Types.DECIMAL);
    queryRowType.add("PORRET",Types.DECIMAL);
    queryRowType.add("BASEEX",Types.DECIMAL);
    queryRowType.add("GASTOSF",Types.DECIMAL);
    queryRowType.add("TICKETINI",Types.INTEGER);
    queryRowType.add("TICKETFIN",Types.INTEGER);
    // Adds IVABIM1 through RECIMP3, matching the three slots read in buildRows.
    for (int i = 1; i <= 3; i++)
    {
      queryRowType.add("IVABIM"+i,Types.DECIMAL);
      queryRowType.add("IVAPOR"+i,Types.DECIMAL);
      queryRowType.add("IVAIMP"+i,Types.DECIMAL);
      queryRowType.add("RECBIM"+i,Types.DECIMAL);
      queryRowType.add("RECPOR"+i,Types.DECIMAL);
      queryRowType.add("RECIMP"+i,Types.DECIMAL);
    }
  }

  public INF_IVA_REGISTRO()
  {
    setReturnRowType(returnRowType);
  }

  @Override
  public void run(XArray args) throws SQLException
  {
    // Expects exactly four arguments in this order: start date, end date, table name and the
    // detail flag; extra arguments are rejected only when assertions are enabled.
    Iterator it = args.iterator();
    XDate fec1 = XDate.get(it.next());
    XDate fec2 = XDate.get(it.next());
    String tabla = (String)it.next();
    boolean todos = (Boolean)it.next();
    assert(!it.hasNext());

    run(fec1,fec2,tabla,todos);
  }

  public void run(XDate fec1, XDate fec2, String tabla, boolean todos) throws SQLException
  {
    // tableName must be set before loadRequiv and the query builders, since isRep reads it.
    tableName = tabla;
    withDocumento = todos;

    // Releases cursors and buffers from any previous run, so a reused instance starts empty and
    // statements this run does not prepare stay null.
    close();
    loadRequiv();
    INF_IVA.comprobarFechas(fec1,fec2);
    // Must run before countRows, which executes the statements prepared here.
    prepareForPreviousMonth(fec1);
    buildInvoiceQuery(fec1,fec2);
    buildDuaQuery(fec1,fec2);
    countRows();
  }

  private void loadRequiv() throws SQLException
  {
    // IVAREP never treats the surcharge as non-deductible; IVASOP reads the flag from the PARIVA
    // row with CODIGO 1, which must exist.
    if (isRep())
      ivaNoDeducible = false;
    else
    {
      Statement st = createStatement();
      try
      {
        ResultSet rs = st.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
        rs.next();
        ivaNoDeducible = !rs.getBoolean("REQUIV");
      }
      finally
      {
        st.close();
      }
    }
  }

  private void prepareForPreviousMonth(XDate fec1) throws SQLException
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(fec1);
    // A range starting on 1 January has no earlier days in its year, so both statements stay null
    // and numbering starts at 1.
    if (cal.get(Calendar.DATE) == 1 && cal.get(Calendar.MONTH) == Calendar.JANUARY)
      return;
    // Turns the start date into the span from 1 January to the day before it; a start of 15 March
    // gives 1 January to 14 March.
    cal.add(Calendar.DATE,-1);
    XDate fec2 = new XDate(cal);
    cal.set(Calendar.DATE,1);
    cal.set(Calendar.MONTH,Calendar.JANUARY);
    fec1 = new XDate(cal);

    prepareIvaStatement(fec1,fec2);
    prepareDuaStatement(fec1,fec2);
  }

  private void prepareIvaStatement(XDate fec1, XDate fec2) throws SQLException
  {
    // Derives the series table from the ledger name: IVASOP gives IVASSOP and IVAREP gives
    // IVASREP.
    String ivasRep = "IVAS" + tableName.substring(3);
    StringBuilder sb = new StringBuilder();

    // Selects only the four amounts countRows checks, with the same filters as buildInvoiceQuery,
    // so the count matches the records that query would return.
    sb.append("SELECT BASEEX,IVABIM1,IVABIM2,IVABIM3 ");
    sb.append("FROM " + tableName + "," + ivasRep + " S ");
    sb.append("WHERE SERIE=S.CODIGO ");
    sb.append("AND S.TIPOFAC<>'D' ");
    if (!isRep())
      sb.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
    sb.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX FECHAREG>'" + fec1);
    sb.append("',FECHAREG<'" + fec2 + "'");

    ivaStatement = prepareStatement(sb.toString());
  }

  private void prepareDuaStatement(XDate fec1, XDate fec2) throws SQLException
  {
    if (isRep())
      return;

    StringBuilder sb = new StringBuilder();

    // Same four-amount shape as prepareIvaStatement, read from the DUA columns of IVASOP.
    sb.append("SELECT DUABASEEX,DUABIM1,DUABIM2,DUABIM3 ");
    sb.append("FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
    sb.append("AND S.TIPOPER='X' AND S.DUA ");
    sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX DUAFECHAREG>'" + fec1);
    sb.append("',DUAFECHAREG<'" + fec2 + "'");

    duaStatement = prepareStatement(sb.toString());
  }

  private void buildInvoiceQuery(XDate fec1, XDate fec2)
  {
    String ivasRep = "IVAS" + tableName.substring(3);
    StringBuilder sb = new StringBuilder();

    sb.append("SELECT SERIE,NUMERO,FECHAREG,");
    sb.append("DOCUMENTO,FECHADOC,FECHAOPE,");
    sb.append("CONTIP,CONCOD,C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    sb.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.INMUEBLE,");
    sb.append("DUANUMERO,DUAFECHA,CAMBIO,BASERET,PORRET,BASEEX,GASTOSF");
    // Only one of REBU or ISP is selected, and ticket numbers only for IVAREP; rowFromQuery reads
    // the matching column.
    sb.append(isRep() ? ",S.REBU" : ",S.ISP");
    for (int i = 1; i <= 3; i++)
    {
      sb.append(",IVABIM" + i);
      sb.append(",IVAPOR" + i);
      sb.append(",IVAIMP" + i);
      sb.append(",RECBIM" + i);
      sb.append(",RECPOR" + i);
      sb.append(",RECIMP" + i);
    }
    if (isRep())
      sb.append(",TICKETINI,TICKETFIN");

    // The *= conditions are outer joins, so an invoice still appears when its contact is absent
    // from PROVEEDORES or ACREEDORES. The CONTACTOS condition is an inner join and drops invoices
    // without a contact.
    sb.append(" FROM " + tableName + "," + ivasRep + " S,CONTACTOS C,");
    sb.append("PROVEEDORES P,ACREEDORES A ");
    sb.append("WHERE SERIE=S.CODIGO ");
    sb.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    sb.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
    sb.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
    sb.append("AND S.TIPOFAC<>'D' ");
    // Leaves the IVASOP import series with a DUA to buildDuaQuery, so no record appears in both
    // streams.
    if (!isRep())
      sb.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
    sb.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX FECHAREG>'" + fec1 + "'");
    sb.append(",FECHAREG<'" + fec2 + "'");

    invoiceQuery = newQuery(sb.toString());
    // Runs at once; nextQueryRow reads the current record of this query directly afterwards.
    invoiceQuery.run();
  }

  private void buildDuaQuery(XDate fec1, XDate fec2)
  {
    // Only IVASOP has DUA records, so duaQuery stays null for IVAREP.
    if (isRep())
      return;

    StringBuilder sb = new StringBuilder();

    sb.append("SELECT SERIE,NUMERO,DUAFECHA,DUAFECHAREG,");
    sb.append("FECHADOC,FECHAOPE,CONTIP,CONCOD,");
    sb.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    sb.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.ISP,S.INMUEBLE,");
    sb.append("DUANUMERO,DUABASEEX");
    for (int i = 1; i <= 3; i++)
    {
      sb.append(",DUABIM" + i);
      sb.append(",DUAPOR" + i);
      sb.append(",DUAIMP" + i);
    }

    sb.append(" FROM IVASOP,IVASSOP S,CONTACTOS C,");
    sb.append("PROVEEDORES P,ACREEDORES A ");
    sb.append("WHERE SERIE=S.CODIGO ");
    sb.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    sb.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
    sb.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
    sb.append("AND S.TIPOPER='X' AND S.DUA ");
    sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX DUAFECHAREG>'" + fec1 + "'");
    sb.append(",DUAFECHAREG<'" + fec2 + "'");

    duaQuery = newQuery(sb.toString());
    duaQuery.run();
  }

  private void countRows() throws SQLException
  {
    rowNumber = 1;
    // Each nonzero BASEEX or IVABIM slot in an earlier record adds one; a record with BASEEX 0,
    // IVABIM1 100 and IVABIM2 50 adds 2.
    for (PreparedStatement st: new PreparedStatement[] {ivaStatement,duaStatement})
      if (st != null)
      {
        ResultSet rs = st.executeQuery();
        while (rs.next())
          for (int i = 1; i <= 4; i++)
            if (rs.getBigDecimal(i).signum() != 0)
              rowNumber++;
      }
  }

  private boolean isRep()
  {
    if (tableName.equals("IVAREP"))
      return true;
    if (tableName.equals("IVASOP"))
      return false;
    throw new AssertionError();
  }

  private SQLRow rowFromQuery(SQLQuery query)
  {
    // The source is identified by reference, because invoice and DUA queries name their columns
    // differently.
    boolean isInvoice = query == invoiceQuery;
    assert(isInvoice || query == duaQuery);
    SQLRow row = new SQLRow(queryRowType);

    // CODIGO joins series and number with a dot, so series A number 17 gives A.17.
    String codigo = query.get("SERIE") + "." + query.get("NUMERO");
    String tipoFac = query.getString("S.TIPOFAC");
    XDate fechaOpe = query.getDate("FECHAOPE");
    // Falls back to the document date when no operation date is stored.
    if (fechaOpe == null)
      fechaOpe = query.getDate("FECHADOC");

    row.set("CODIGO",codigo);
    row.set("IDFACTURA",query.get(isInvoice ? "DOCUMENTO" : "DUANUMERO"));
    if (isInvoice)
      row.set("DOCUMENTO",query);
    row.set("TIPOFAC",tipoFac);
    row.set("TIPOPER",query,"S.TIPOPER");
    row.set("TIPOREG",query,"S.TIPOREG");
    row.set("SERIE",query);
    row.set("NUMERO",query);
    row.set("CONTIP",query);
    row.set("CONCOD",query);
    row.set("NOMBRE",query,"C.NOMBREF");
    row.set("TIPONIF",query,"C.TIPONIF");
    row.set("DNICIF",query,"C.DNICIF");
    if (isRep())
      row.set("REBU",query,"S.REBU");
    else
      row.set("ISP",query,"S.ISP");
    row.set("INMUEBLE",query,"S.INMUEBLE");
    row.set("CODPAIS",query,"C.CODPAIS");
    row.set("FECHA",query,isInvoice ? "FECHAREG" : "DUAFECHAREG");
    row.set("FECHAOPE",fechaOpe);
    // DUA records have no exchange rate, retention, expenses or surcharge, so fixed CTES values
    // fill them and the later arithmetic need not branch.
    row.set("CAMBIO",isInvoice ? query.get("CAMBIO") : CTES.UNO);
    row.set("BASERET",isInvoice ? query.get("BASERET") : CTES.CERO);
    row.set("PORRET",isInvoice ? query.get("PORRET") : CTES.CERO);
    row.set("BASEEX",query,isInvoice ? "BASEEX" : "DUABASEEX");
    row.set("GASTOSF",isInvoice ? query.get("GASTOSF") : CTES.CERO);
    for (int i = 1; i <= 3; i++)
    {
      row.set("IVABIM"+i,query,(isInvoice ? "IVABIM" : "DUABIM")+i);
      row.set("IVAPOR"+i,query,(isInvoice ? "IVAPOR" : "DUAPOR")+i);
      row.set("IVAIMP"+i,query,(isInvoice ? "IVAIMP" : "DUAIMP")+i);
      row.set("RECBIM"+i,isInvoice ? query.get("RECBIM"+i) : CTES.CERO);
      row.set("RECPOR"+i,isInvoice ? query.get("RECPOR"+i) : CTES.CERO);
      row.set("RECIMP"+i,isInvoice ? query.get("RECIMP"+i) : CTES.CERO);
    }
    // Ticket summaries name one ticket when both ends match, for example Ticket: 5, or a
    // desde/hasta range for 5 to 9. Other records with a DUA number get DOCUMENTO replaced by the
    // DUA date and number.
    if (tipoFac.equals("T"))
    {
      Integer ticketIni = query.getInteger("TICKETINI");
      Integer ticketFin = query.getInteger("TICKETFIN");
      String documento;
      if (equals(ticketIni,ticketFin))
        documento = "Ticket: " + ticketIni;
      else
        documento = "Tickets: desde " + ticketIni + " hasta " + ticketFin;
      row.set("DOCUMENTO",documento);
      row.set("TICKETINI",ticketIni);
      row.set("TICKETFIN",ticketFin);
    }
    else if (query.get("DUANUMERO") != null)
      row.set("DOCUMENTO","DUA:  " + query.getDate("DUAFECHA").getDMY() + "  " + query.getString("DUANUMERO"));

    // For TIPOFAC X the bases and quotas are negated while the percentages stay positive, so these
    // records subtract from TOTAL and from the per-percentage totals.
    if (tipoFac.equals("X"))
    {
      negateField(row,"BASERET");
      negateField(row,"BASEEX");
      negateField(row,"GASTOSF");
      for (int i = 1; i <= 3; i++)
      {
        negateField(row,"IVABIM"+i);
        negateField(row,"IVAIMP"+i);
        negateField(row,"RECBIM"+i);
        negateField(row,"RECIMP"+i);
      }
    }

    // Advances the source after copying, so each call consumes exactly one record; nothing may
    // read this record from the query afterwards.
    query.next();
    return row;
  }

  private void negateField(SQLRow row, String field)
  {
    // Expects a non-null value in the field.
    row.set(field,row.getBigDecimal(field).negate());
  }

  private SQLRow nextQueryRow()
  {
    boolean
      hasInvoice = invoiceQuery != null && invoiceQuery.hasNext(),
      hasDua = duaQuery != null && duaQuery.hasNext();
    SQLRow row;

    if (hasInvoice && hasDua)
    {
      // Merges two streams that are each ordered by registration date; on equal dates the invoice
      // goes first, so the output stays in date order.
      row = rowFromQuery(invoiceQuery.getDate("FECHAREG").compareTo(duaQuery.getDate("DUAFECHAREG")) <= 0 ? invoiceQuery : duaQuery);
    }
    else if (hasInvoice)
      row = rowFromQuery(invoiceQuery);
    else if (hasDua)
      row = rowFromQuery(duaQuery);
    else
      row = null;

    return row;
  }

  private BigDecimal getConvertedAmount(SQLRow row, String field)
  {
    BigDecimal d = row.getBigDecimal(field);
    BigDecimal cambio = row.getBigDecimal("CAMBIO");
    // Only rows whose CAMBIO differs from CTES.UNO are converted, rounded to two decimals half up;
    // 33.33 at a CAMBIO of 1.5 is 49.995, which becomes 50.00.
    if (cambio.compareTo(CTES.UNO) != 0)
        d = d.multiply(cambio).setScale(2,RoundingMode.HALF_UP);
    return d;
  }

  private BigDecimal computeTaxAmount(SQLRow row, String prefix, int x)
  {
    BigDecimal
      d,
      cambio = row.getBigDecimal("CAMBIO");

    // Without conversion the stored quota is kept. Otherwise it is recomputed from the converted
    // base times the percentage, divided by CTES.CIEN and rounded to two decimals, rather than
    // converting the stored quota.
    if (cambio.compareTo(CTES.UNO) == 0)
      d = row.getBigDecimal(prefix+"IMP"+x);
    else
    {
      d = getConvertedAmount(row,prefix+"BIM"+x)
        .multiply(row.getBigDecimal(prefix+"POR"+x))
        .divide(CTES.CIEN,2,RoundingMode.HALF_UP);
    }

    return d;
  }

  private void accumulateTotal(TreeMap totals, BigDecimal bim, BigDecimal por, BigDecimal imp)
  {
    // Totals are kept only for the detailed report.
    if (!withDocumento)
      return;
    // TreeMap compares BigDecimal keys with compareTo, so 21 and 21.00 share one entry; entries
    // come out in ascending percentage order.
    BigDecimal[] a = (BigDecimal[])totals.get(por);
    if (a == null)
    {
      a = new BigDecimal[2];
      a[0] = bim;
      a[1] = imp;
      totals.put(por,a);
    }
    else
    {
      // A null amount, which the exempt base passes as its quota, leaves the sum unchanged; a
      // stored null is replaced by the first non-null value.
      if (bim != null)
        a[0] = a[0] == null ? bim : a[0].add(bim);
      if (imp != null)
        a[1] = a[1] == null ? imp : a[1].add(imp);
    }
  }

  private void flushTotals(TreeMap totals, String nombre)
  {
    // Emits one row per percentage, setting only NOMBRE and the IVA columns, even for surcharge
    // totals.
    for (Map.Entry<BigDecimal,BigDecimal[]> entry: ((Set<Map.Entry<BigDecimal,BigDecimal[]>>)totals.entrySet()))
    {
       SQLRow row = newReturnRow();
       BigDecimal[] a = entry.getValue();
       row.set("NOMBRE",nombre);
       row.set("IVABIM",a[0]);
       row.set("IVAPOR",entry.getKey());
       row.set("IVAIMP",a[1]);
       pendingRows.add(row);
    }
    // Clearing both maps makes the next buildRows call add nothing, so next then returns null.
    totals.clear();
  }

  private void buildRows()
  {
    // Each call handles one source record, or emits the totals once both sources are exhausted.
    SQLRow src = nextQueryRow();
    if (src != null)
    {
      SQLRow dest = newReturnRow();
      // The first row of every record takes a number, whether or not it ends up carrying an IVA
      // base.
      dest.set("NUMERO",rowNumber++);
      dest.set("FECHA",src);
      dest.set("FECHAOPE",src);
      dest.set("CONTIP",src);
      dest.set("CONCOD",src);
      dest.set("NOMBRE",src);
      dest.set("TIPONIF",src);
      dest.set("DNICIF",src);
      dest.set("ISP",src);
      dest.set("REBU",src);
      dest.set("INMUEBLE",src);
      dest.set("CODPAIS",src);
      dest.set("CODIGO",src);
      dest.set("IDFACTURA",src);
      dest.set("TIPOFAC",src);
      dest.set("TIPOPER",src);
      // In the detailed report DOCUMENTO is left empty here and set on the second line further
      // down.
      dest.set("DOCUMENTO",withDocumento ? null : src.get("DOCUMENTO"));
      dest.set("TICKETINI",src);
      dest.set("TICKETFIN",src);

      BigDecimal
        ivabim,ivapor,ivaimp,
        recbim,recpor,recimp,
        total = CTES.CERO;

      // The exempt base and the financial expenses are reported together as the first line, and
      // appear in the totals at percentage CTES.CERO.
      BigDecimal
        userBaseEx = getConvertedAmount(src,"BASEEX").add(
          getConvertedAmount(src,"GASTOSF"));
      if (userBaseEx.signum() != 0)
      {
        dest.set("IVABIM",userBaseEx);
        pendingRows.add(dest);
        // Clearing dest makes the first tax slot start a fresh row.
        dest = null;
        total = userBaseEx;

        // esta es la base imponible que quiero ver al principio del informe:
        accumulateTotal(ivaTotals,userBaseEx,CTES.CERO,null);
      }

      for (int x = 1; x <= 3; x++)
      {
        ivabim = getConvertedAmount(src,"IVABIM"+x);
        recbim = getConvertedAmount(src,"RECBIM"+x);
        if (ivabim.signum() != 0 || recbim.signum() != 0)
        {
           ivapor = src.getBigDecimal("IVAPOR"+x);
           ivaimp = computeTaxAmount(src,"IVA",x);

           recpor = src.getBigDecimal("RECPOR"+x);
           recimp = computeTaxAmount(src,"REC",x);

          // Reuses the header row while nothing has been queued for this record. Extra rows are
          // numbered only when they carry an IVA base, so a surcharge-only slot takes no number.
          if (dest == null)
          {
             dest = newReturnRow();
             if (ivabim.signum() != 0)
              dest.set("NUMERO",rowNumber++);
          }
          if (ivabim.signum() != 0)
          {
            dest.set("IVABIM",ivabim);
            dest.set("IVAPOR",ivapor);
            dest.set("IVAIMP",ivaimp);
            accumulateTotal(ivaTotals,ivabim,ivapor,ivaimp);
          }
          if (recbim.signum() != 0)
          {
            dest.set("RECBIM",recbim);
            dest.set("RECPOR",recpor);
            dest.set("RECIMP",recimp);
            accumulateTotal(recargoTotals,recbim,recpor,recimp);
          }
          if (ivabim.signum() != 0 || recbim.signum() != 0)
          {
            pendingRows.add(dest);
            dest = null;
            // TOTAL adds each IVA base and both quotas; surcharge bases join only when
            // ivaNoDeducible. With CAMBIO equal to CTES.UNO, IVABIM1 100 at 21 with quota 21 and
            // IVABIM2 50 at 10 with quota 5 give two rows, and the second carries TOTAL 176.
            total = total.add(ivabim).add(ivaimp).add(recimp);
            if (ivaNoDeducible)
              total = total.add(recbim);
          }
        }
      }
      // A record with no amounts still yields one row with IVABIM zero. TOTAL then goes on the
      // last row queued for this record.
      if (dest != null)
      {
        dest.set("IVABIM",CTES.CERO);
        pendingRows.add(dest);
      }
      ((SQLRow)pendingRows.getLast()).set("TOTAL",total);

      // The queue holds only this record's rows, so index 1 is its second line; a one-line record
      // gets a blank row added to hold the document.
      if (withDocumento && !src.isNull("DOCUMENTO"))
      {
        if (pendingRows.size() == 1)
          pendingRows.add(newReturnRow());
        ((SQLRow)pendingRows.get(1)).set("DOCUMENTO",src);
      }
    }
    else if (!ivaTotals.isEmpty() || !recargoTotals.isEmpty())
    {
      flushTotals(ivaTotals,"% de IVA");
      // The surcharge label follows ivaNoDeducible, matching whether surcharge bases were added to
      // TOTAL.
      flushTotals(recargoTotals,ivaNoDeducible ? "% de IVA No Deducible" : "% de Recargo de Equivalencia");
    }
  }

  @Override
  public SQLRow next()
  {
    // Builds more rows only when the queue is empty, so rows of one record are returned together
    // and in order.
    if (pendingRows.size() == 0)
      buildRows();

	SQLRow row = null;
    if (pendingRows.size() > 0)
    {
      row = (SQLRow)pendingRows.removeFirst();
      // RESTO counts down within the batch, including the row being returned: three queued rows
      // get 3, 2 and 1.
      row.set("RESTO",(pendingRows.size()+1)); // Pongo al revés
    }

    return row;
  }

  @Override
  public void close() throws SQLException
  {
    // Nulling each statement and query afterwards lets countRows and nextQueryRow treat them as
    // absent until the next run.
    pendingRows.clear();
    ivaTotals.clear();
    recargoTotals.clear();
    close(ivaStatement);
    ivaStatement = null;
    close(duaStatement);
    duaStatement = null;
    close(invoiceQuery);
    invoiceQuery = null;
    close(duaQuery);
    duaQuery = null;
  }
}
