/*
 * Lists IVASOP records series by series over a date range, with their bases and taxes summed into
 * two column groups. run opens a query over series headers and prepares a line query with a series
 * parameter. next walks the series in turn, running the line query for each one, and produces one
 * row per record, converted by the record's CAMBIO and negated for "X" series. The single registro
 * row is reused, so each call overwrites what the previous call returned.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IVASOP_PRORRATAS extends SQLResultSetProcedure
{
private SQLRow registro ;
private SQLQuery q1,q2 ;  // cabeceras y lineas
/**
 * True while the current series has TIPOFAC "X"; next negates all four totals for that series'
 * records.
 */
private boolean signo ;
private GET_EJERCICIO ejercicio ;

public void run(XArray a) throws SQLException
{
  XDate desde,hasta ;

  Iterator it=a.iterator() ;
  desde=XDate.get(it.next()) ;
  hasta=XDate.get(it.next()) ;
  assert !it.hasNext() ;

  close() ;

  INF_IVA.comprobarFechas(desde,hasta) ;
  
  extraerCabeceras() ;
  prepararLineas(desde,hasta) ;
}

private void extraerCabeceras()
{
  // Only series with TIPOFAC other than "D" and TIPOPER "N" are visited, in CODIGO order.
  q1=newQuery("SELECT CODIGO,TIPOFAC FROM IVASSOP "
  		+"WHERE TIPOFAC<>'D' AND TIPOPER='N' ORDER BY CODIGO") ;
  q1.run() ;
}

private void prepararLineas(XDate desde, XDate hasta)
{
  StringBuilder s=new StringBuilder() ;

  s.append("SELECT NUMERO,FECHAREG,CAMBIO") ;
  for(int n=1;n <= 3;n++)
     {
    s.append(",IVABIM"+n+",IVAPOR"+n+",IVAIMP"+n) ;
    s.append(",RECBIM"+n+",RECPOR"+n+",RECIMP"+n) ;
     }
  s.append(" FROM IVASOP ") ;
  // Records whose six bases are all zero are left out.
  s.append(" WHERE IVABIM1<>0 OR IVABIM2<>0 OR IVABIM3<>0") ;
  s.append(" OR RECBIM1<>0 OR RECBIM2<>0 OR RECBIM3<>0") ;
  s.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO") ;

  // SERIE stays a placeholder while both dates are written into the text from their XDate string
  // form, so q2 is built once and rerun for each series.
  s.append(" INDEX SERIE=?") ;
  // Both date bounds are inclusive, so records dated exactly desde or hasta are included. SERIE is
  // bound per series in findNextLine.
  s.append(",FECHAREG>'"+desde+"'") ;
  s.append(",FECHAREG<'"+hasta+"'") ;
  
  q2=newQuery(s.toString()) ;
}

/**
 * Reads column s and, unless cambio equals CTES.UNO, multiplies it by cambio and rounds to two
 * decimals half up; for example, 33.33 at cambio 1.5 gives 49.995, stored as 50.00.
 */
private BigDecimal scaledAmount(BigDecimal cambio, String s)
{
  BigDecimal x ;

  x=q2.getBigDecimal(s) ;
  if (cambio.compareTo(CTES.UNO) != 0)
     x=x.multiply(cambio).setScale(2,RoundingMode.HALF_UP) ;
  return x ;
}
/**
 * With cambio equal to CTES.UNO, the stored tax column s2 is used as is. Otherwise the tax is
 * recomputed from the already converted base and rate column s1, divided by CTES.CIEN and rounded
 * to two decimals, so it matches the converted base.
 */
private BigDecimal taxAmount(BigDecimal cambio, BigDecimal base, String s1, String s2)
{
  if (cambio.compareTo(CTES.UNO) == 0)
     return q2.getBigDecimal(s2) ;
  return base.multiply(q2.getBigDecimal(s1)).divide(CTES.CIEN,2,RoundingMode.HALF_UP) ;
}

/**
 * Returns q2 positioned on the next record, moving to the following series whenever the current
 * one runs out, and null once q1 has no series left. Before advancing q1, it copies the series
 * code into registro and sets signo from TIPOFAC, so both hold for every record of that series.
 * The loop also skips series that return no records.
 */
private SQLQuery findNextLine()
{
  String serie ;

  for( ; ; )
     {
    if (q2.hasNext()) break ;
    if (!q1.hasNext()) return null ;
    serie=q1.getString("CODIGO") ;
    registro.set("SERIE",serie) ;
    signo=q1.getString("TIPOFAC").equals("X") ;
    q1.next() ;
    q2.set(1,serie) ;
    q2.run() ;
     }
  return q2 ;
}

public SQLRow next()
{
  SQLQuery q ;
  BigDecimal cambio ;
  BigDecimal bi,bnd,id,ind ;
  BigDecimal bi_,id_ ;

  q=findNextLine() ;
  if (q == null) return null ;

  cambio=q.getBigDecimal("CAMBIO") ;
  bi=bnd=id=ind=CTES.CERO ;
  // Each of the three slots adds its IVA base and tax to the deductible totals and its REC base
  // and tax to the non-deductible totals.
  for(int n=1;n <= 3;n++)
     {
    bi_=scaledAmount(cambio,"IVABIM"+n) ;
    id_=taxAmount(cambio,bi_,"IVAPOR"+n,"IVAIMP"+n) ;
    bi=bi.add(bi_) ;
    id=id.add(id_) ;
    bi_=scaledAmount(cambio,"RECBIM"+n) ;
    id_=taxAmount(cambio,bi_,"RECPOR"+n,"RECIMP"+n) ;
    bnd=bnd.add(bi_) ;
    ind=ind.add(id_) ;
     }
  if (signo)
     {
    bi=bi.negate() ;
    bnd=bnd.negate() ;
    id=id.negate() ;
    ind=ind.negate() ;
     }

  registro.set("NUMERO",q,"NUMERO") ;
  registro.set("FECHAREG",q,"FECHAREG") ;
  registro.set("BDEDUCIBLE",bi) ;
  registro.set("BNODEDUCIBLE",bnd) ;
  registro.set("IDEDUCIBLE",id) ;
  registro.set("INODEDUCIBLE",ind) ;

  // q2 advances only after its columns are read, so the next call starts from the following
  // record.
  q.next() ;
  return registro ;
}

public void close() throws SQLException
{
  close(q1) ;
  q1=null ;
  close(q2) ;
  q2=null ;
  close(ejercicio) ;
}

private static final SQLRowType returnRowType=new SQLRowType() ;

static
{
  returnRowType.add("SERIE",Types.CHAR) ;
  returnRowType.add("NUMERO",Types.INTEGER) ;
  returnRowType.add("FECHAREG",Types.DATE) ;
  returnRowType.add("BDEDUCIBLE",Types.DECIMAL) ;
  returnRowType.add("BNODEDUCIBLE",Types.DECIMAL) ;
  returnRowType.add("IDEDUCIBLE",Types.DECIMAL) ;
  returnRowType.add("INODEDUCIBLE",Types.DECIMAL) ;
}

{
  // registro is created once per instance and reused by every next call.
  registro=newReturnRow(returnRowType) ;
}

}
