/*
 * Computes VAT summary rows for a date range from the issued (IVAREP) and received (IVASOP)
 * invoice registers and from cash-criterion payments, then hands them out one at a time through
 * next. run reads the period and clears earlier state. It throws if cash-criterion supplier
 * payments break the year-end deadlines, then loadQueries feeds each register row to the
 * subclass's accumulate and prorates payments into the groups that groupsByType returns.
 * Subclasses queue output rows with addRow and addGroupRows, and close empties the queue and
 * closes every query.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

public abstract class INF_IVA_303_390 extends SQLResultSetProcedure
{
  protected SQLQuery repQuery; // IVAREP (y IVASREP)
  protected SQLQuery sopQuery; // IVASOP (y IVASSOP)
  protected SQLQuery duaQuery; // IVASOP para facturas de importación con DUA.
  protected SQLQuery ssopQuery; // Pagos de IVASOP con criterio de caja

  /**
   * Output queue: addRow and addGroupRows append at the tail, next takes from the head, and close
   * clears it, so a new run starts with no leftover rows.
   */
  private LinkedList rows= new LinkedList();
  
  /**
   * Called once for each row of each register query, with the query positioned on that row.
   */
  protected abstract void accumulate(SQLQuery q);
  /**
   * Must return the map of rate to summary row for the given S.TIPOREG value; prorated payment
   * amounts are added into it through addToGroup.
   */
  protected abstract Map groupsByType(String tipo);
  protected abstract void reset();

  /**
   * Expects exactly two arguments, the start and end dates. close runs first so queries and queued
   * rows from an earlier call are dropped, and both payment checks run before any query so a
   * failing check stops the run before rows are produced.
   */
  public void run(XArray args) throws SQLException
  {
    Iterator it= args.iterator();
    XDate periodStart= XDate.get(it.next());
    XDate periodEnd= XDate.get(it.next());
    assert !it.hasNext();
    close();

    INF_IVA.comprobarFechas(periodStart,periodEnd);
    checkPriorYearPayments(periodEnd);
    checkNextYearPayments(periodEnd);
    loadQueries(periodStart,periodEnd);
    reset();
  }

  /**
   * Throws when a cash-criterion (RECC) supplier invoice still has an unpaid payment (FECHAPAG
   * null) past its deadline, which is 31 December of the year after registration. The query only
   * reaches invoices registered up to the end of the year before the period end. Example: an
   * invoice registered in year Y has deadline 31 December Y+1, so any period ending that day or
   * later throws, naming the supplier ('P') or creditor ('A') code.
   */
  private void checkPriorYearPayments(XDate fechaFin) throws SQLException
  {
    String prName, concepto;
    GregorianCalendar gc= new GregorianCalendar();
    gc.setTime(fechaFin);
    gc.set(gc.get(Calendar.YEAR)-1,Calendar.DECEMBER,31);
    XDate fechaFin2= new XDate(gc);

    PreparedStatement st=
      prepareStatement
        ("SELECT I.FECHAREG,I.CONTIP,I.CONCOD "+
         "FROM PAGOS,PAGOSIVA P,IVASOP I "+
         "WHERE CODIGO=P.PAGO AND "+
           "P.ANYO=I.ANYO AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND "+
           "I.RECC AND I.FECHAREG<=? "+
         "ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG=NULL");
    st.setObject(1,fechaFin2);
    ResultSet rs= st.executeQuery();
    while (rs.next())
    {
      gc.setTime(rs.getDate("I.FECHAREG"));
      gc.set(gc.get(Calendar.YEAR)+1,Calendar.DECEMBER,31);
      fechaFin2= new XDate(gc);
      if (fechaFin2.compareTo(fechaFin)<=0)
      {
        concepto= rs.getString("I.CONTIP");
        Integer codigo= (Integer)rs.getObject("I.CONCOD");
        if ("P".equals(concepto)) prName= "proveedor";
        else if ("A".equals(concepto)) prName= "acreedor";
        else throw new AssertionError();
        throw new SQLException("Hay pagos pendientes del "+prName+" "+
                               codigo+", con criterio de caja, que deben ser liquidados");
      }
    }
    st.close();
  }

  /**
   * Only for periods ending on 31 December, throws for the first cash-criterion invoice registered
   * up to the end of the previous year and paid after 1 January of the year following the period.
   * Example: a period ending 31 December Y looks for invoices registered by 31 December Y-1 with a
   * payment date after 1 January Y+1.
   */
  private void checkNextYearPayments(XDate fechaFin) throws SQLException
  {
    String prName, concepto;
    GregorianCalendar gc= new GregorianCalendar();
    gc.setTime(fechaFin);
    if (gc.get(Calendar.DAY_OF_MONTH)==31 && gc.get(Calendar.MONTH)==Calendar.DECEMBER)
    {
      // Steps back a year for the registration limit, then forward a year and one day to get the
      // day after the period end.
      gc.add(Calendar.YEAR,-1);
      fechaFin= new XDate(gc);
      gc.add(Calendar.YEAR,+1);
      gc.add(Calendar.DAY_OF_MONTH,+1);
      XDate fechaIni2= new XDate(gc);

      PreparedStatement st=
        prepareStatement
          ("SELECT I.FECHAREG,I.CONTIP,I.CONCOD "+
           "FROM PAGOS,PAGOSIVA P,IVASOP I "+
           "WHERE CODIGO=P.PAGO AND "+
             "P.ANYO=I.ANYO AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO AND "+
             "I.RECC AND I.FECHAREG<=? "+
           "ORDER BY FECHAPAG,CODIGO INDEX FECHAPAG>?");
      st.setObject(1,fechaFin);
      st.setObject(2,fechaIni2);
      // Only whether one row exists matters, so a single row is fetched.
      st.setFetchSize(1);
      ResultSet rs= st.executeQuery();
      if (rs.next())
      {
        concepto= rs.getString("I.CONTIP");
        Integer codigo= (Integer)rs.getObject("I.CONCOD");
        if ("P".equals(concepto)) prName= "proveedor";
        else if ("A".equals(concepto)) prName= "acreedor";
        else throw new AssertionError();
        throw new SQLException("Hay pagos con criterio de caja, del "+prName+" "+
                               codigo+", que se han pagado después del siguiente ejercicio.");
      }
      st.close();
    }
  }
  
  /**
   * Register rows all pass through accumulate before payments are prorated into the groups.
   */
  protected void loadQueries(XDate fechaIni, XDate fechaFin)
  {
    repQuery= buildQuery("IVAREP",fechaIni,fechaFin);
    sopQuery= buildQuery("IVASOP",fechaIni,fechaFin);
    duaQuery= buildDuaQuery(fechaIni,fechaFin);
    collectRows(repQuery);
    collectRows(sopQuery);
    collectRows(duaQuery);
    accumulateSupplierBases(fechaIni,fechaFin);
  }

  private void collectRows(SQLQuery q)
  {
    for (q.run(); q.hasNext(); q.next())
      accumulate(q);
  }

  /**
   * The first amount for a rate creates a return row with base, rate and amount, and later amounts
   * for that rate add to BASE and IMPORTE. Keys compare with BigDecimal.equals, so the same rate
   * written with another scale forms a separate group.
   */
  protected void addToGroup
    (Map tipos, BigDecimal base, BigDecimal porcent, BigDecimal importe)
  {
    SQLRow r= (SQLRow)tipos.get(porcent);
    if (r==null) 
    {
      r= newReturnRow();
      r.set("BASE",base);
      r.set("PORCENT",porcent);
      r.set("IMPORTE",importe);
      tipos.put(porcent,r);
    }
    else
    {
      r.set("BASE",r.getBigDecimal("BASE").add(base));
      r.set("IMPORTE",r.getBigDecimal("IMPORTE").add(importe));
    }
  }
  
  /**
   * Spreads each cash-criterion payment in the period over its invoice's exempt base and its three
   * rate bases and taxes, in proportion to the invoice total. A zero payment or zero invoice total
   * is skipped, so prorate never divides by zero.
   */
  private void accumulateSupplierBases(XDate fd, XDate fa)
  {
    // Built once and reused with new parameters; close sets it back to null.
    if (ssopQuery==null)
    {
      StringBuilder qs= new StringBuilder();
      qs.append("SELECT IMPORTE,S.TIPOREG,I.BASEEX,I.IMPRET");
      for (int j= 1; j<=3; j++)
        qs.append(",I.IVABIM"+j+",I.IVAPOR"+j+",I.IVAIMP"+j);
      qs.append(" FROM PAGOS,PAGOSIVA P,IVASSOP S,IVASOP I");
      qs.append(" WHERE CODIGO=P.PAGO AND P.SERIE=S.CODIGO");
      qs.append(" AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE");
      qs.append(" AND P.NUMERO=I.NUMERO AND I.RECC");
      qs.append(" ORDER BY FECHAPAG,CODIGO");
      qs.append(" INDEX FECHAPAG>?,FECHAPAG<?");
      ssopQuery= newQuery(qs.toString());
    }
    ssopQuery.set(1,fd);
    ssopQuery.set(2,fa);
    ssopQuery.run();
    while (ssopQuery.hasNext())
    {
      BigDecimal totalPrc= ssopQuery.getBigDecimal("IMPORTE");
      BigDecimal totalBase= computeTotalBase();
      if (totalPrc.signum()!=0 && totalBase.signum()!=0)
      {
        Map groups= groupsByType(ssopQuery.getString("S.TIPOREG"));
        // The exempt base goes into the zero-rate group with no tax.
        addToGroup
          (groups,prorate(totalPrc,totalBase,"I.BASEEX"),CTES.CERO,CTES.CERO);
        for (int j= 1; j<=3; j++)
        {
          BigDecimal percent= ssopQuery.getBigDecimal("I.IVAPOR"+j);
          BigDecimal base= prorate(totalPrc,totalBase,"I.IVABIM"+j);
          BigDecimal amount= prorate(totalPrc,totalBase,"I.IVAIMP"+j);
          addToGroup(groups,base,percent,amount);
        }
      }
      ssopQuery.next();
    }
  }
  
  /**
   * Invoice total: exempt base minus withholding plus each rate's base and tax. Example: base 100
   * at 21% with no withholding gives 121.
   */
  private BigDecimal computeTotalBase()
  {
    BigDecimal totalBase;
      
    totalBase= ssopQuery.getBigDecimal("I.BASEEX").
               subtract(ssopQuery.getBigDecimal("I.IMPRET"));
    for (int j= 1; j<=3; j++)
    {
      totalBase= totalBase.
        add(ssopQuery.getBigDecimal("I.IVABIM"+j).
            add(ssopQuery.getBigDecimal("I.IVAIMP"+j)));
    }
    return totalBase;
  }

  /**
   * Share of one column matching the payment, rounded half-up to two decimals. Example: a payment
   * of 60.50 on a 121 total turns base 100 into 50.00 and tax 21 into 10.50.
   */
  private BigDecimal prorate(BigDecimal totalPrc, BigDecimal totalBase, String colBase)
  {
    return ssopQuery.getBigDecimal(colBase).multiply(totalPrc).
      divide(totalBase,2,RoundingMode.HALF_UP);
  }

  /**
   * Inserting 'S' after 'IVA' pairs IVAREP with IVASREP and IVASOP with IVASSOP. Type 'D' invoices
   * are dropped, and received imports carrying a DUA are left to buildDuaQuery.
   */
  private SQLQuery buildQuery(String tabla, XDate fd, XDate fa)
  {
    String subTabla= "IVAS"+tabla.substring(3);
    boolean sop= "IVASOP".equals(tabla);
    StringBuilder sb= new StringBuilder();

    sb.append("SELECT CAMBIO,BASEEX,GASTOSF,");
    sb.append("S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP");
    if (sop) sb.append(",RECC");
    else sb.append(",S.REBU");
    
    for (int j= 1; j<=3; j++)
    {
      sb.append(",IVABIM"+j);
      sb.append(",IVAPOR"+j);
      sb.append(",IVAIMP"+j);
      sb.append(",RECBIM"+j);
      sb.append(",RECPOR"+j);
      sb.append(",RECIMP"+j);
    }

    sb.append(" FROM "+tabla+","+subTabla+" S");
    sb.append(" WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D' ");
    if (sop) sb.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
    sb.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX FECHAREG>'"+fd+"',");
    sb.append("FECHAREG<'"+fa+"'");

    return newQuery(sb.toString());
  }

  /**
   * Covers only the received imports ('X') with a DUA: it reads the DUA base, rate and tax columns
   * and uses the DUA registration date for the range.
   */
  private SQLQuery buildDuaQuery(XDate fd, XDate fa)
  {
    StringBuilder sb;
      
    sb= new StringBuilder();
    sb.append("SELECT DUABASEEX,S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP");
    for (int j= 1; j<=3; j++)
    {
      sb.append(",DUABIM"+j);
      sb.append(",DUAPOR"+j);
      sb.append(",DUAIMP"+j);
    }
    sb.append(" FROM IVASOP,IVASSOP S ");
    sb.append("WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D' ");
    sb.append("AND S.TIPOPER='X' AND S.DUA ");
    sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
    sb.append("INDEX DUAFECHAREG>'"+fd+"'");
    sb.append(",DUAFECHAREG<'"+fa+"'");
    return newQuery(sb.toString());
  }

  protected void addRow(SQLRow r)
  {
    rows.add(r);
  }
  
  /**
   * Only the first row of the group gets the TIPO label, and an empty group still produces one
   * zero row labelled with tipo. When newRow is given, a 'Total:' row with the group sums follows,
   * and newRow's BASE and IMPORTE, which must already be set, grow by those sums.
   */
  protected void addGroupRows(SQLRow newRow, Map tipos, String tipo)
  {
    Iterator it= tipos.values().iterator();
    if (!it.hasNext())
    {
      SQLRow totalT= newReturnRow();
      totalT.set("TIPO",tipo);
      totalT.set("BASE",CTES.CERO);
      totalT.set("PORCENT",CTES.CERO);
      totalT.set("IMPORTE",CTES.CERO);
      rows.add(totalT);
      if (newRow!=null)
      {
        totalT= newReturnRow();
        totalT.set("TOTAL","Total:");
        totalT.set("BASE",CTES.CERO);
        totalT.set("IMPORTE",CTES.CERO);
        rows.add(totalT);
      }
    }
    else
    {
      SQLRow totalT= (SQLRow)it.next();
      totalT.set("TIPO",tipo);
      rows.add(totalT);
      BigDecimal baseTotal= totalT.getBigDecimal("BASE");
      BigDecimal impTotal= totalT.getBigDecimal("IMPORTE");

      while (it.hasNext())
      {
        SQLRow row= (SQLRow)it.next();
        rows.add(row);
        baseTotal= baseTotal.add(row.getBigDecimal("BASE"));
        impTotal= impTotal.add(row.getBigDecimal("IMPORTE"));
      }
      if (newRow!=null)
      {
        totalT= newReturnRow();
        totalT.set("TOTAL","Total:");
        totalT.set("BASE",baseTotal);
        totalT.set("IMPORTE",impTotal);
        rows.add(totalT);
        newRow.set("BASE",newRow.getBigDecimal("BASE").add(baseTotal));
        newRow.set("IMPORTE",newRow.getBigDecimal("IMPORTE").add(impTotal));
      }
    }
  }

  /**
   * Returns queued rows in insertion order, then null once the queue is empty.
   */
  public SQLRow next()
  {
    return rows.isEmpty()? null: (SQLRow)rows.removeFirst();
  }

  /**
   * Nulling each query after closing lets the next run rebuild them, the lazily built payment
   * query included.
   */
  public void close()
  {
    rows.clear();
    close(repQuery); repQuery= null;
    close(sopQuery); sopQuery= null;
    close(duaQuery); duaQuery= null;
    close(ssopQuery); ssopQuery= null;
  }
}
