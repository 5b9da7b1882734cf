/*
 * Accumulates tax amounts from three source queries of the parent class into named groups, then
 * lays them out as report sections. accumulate reads each row and picks its treatment from the
 * query it came from. It passes every base/rate/tax triple to accumulateAmounts, which converts,
 * signs and routes it into one or more TreeMaps. reset turns the groups into section rows with
 * totals, then a settlement result of accrued minus deductible, then informational totals. close
 * empties every map before the parent closes.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class INF_IVA_303 extends INF_IVA_303_390
{
/**
 * Each map holds SQLRow values with at least a BASE column, filled through addToGroup; all 13 maps
 * are cleared in close.
 */
private TreeMap sopBloques    	= new TreeMap() ;
private TreeMap spsBienesCB   	= new TreeMap() ;
private TreeMap spsBienesIV	  	= new TreeMap() ;
private TreeMap spsServiciosCB	= new TreeMap() ;
private TreeMap spsServiciosIV 	= new TreeMap() ;
private TreeMap spbBienesCB   	= new TreeMap() ;
private TreeMap spbBienesIV   	= new TreeMap() ;
private TreeMap spbServiciosCB	= new TreeMap() ;
private TreeMap sopRECPOR       = new TreeMap() ;

private TreeMap sopEntregasInt 	= new TreeMap() ;
private TreeMap sopExpediciones	= new TreeMap() ;
private TreeMap sops          	= new TreeMap() ;
private TreeMap spsRECC       	= new TreeMap() ;

public INF_IVA_303()
{
  // Hands the static layout below to the parent; static initialization has already run by the time
  // the constructor does.
  setReturnRowType(returnRowType) ;
}

protected void accumulate(SQLQuery q)
{
  boolean tipoOperacion,negocios,autofactura,recc ;
  String tipoFactura,tifoReg,tipoOper ;
  BigDecimal cambio ;

  // The source query decides the treatment. duaQuery rows use cambio 1 and are never handled as
  // repQuery rows. RECC is read only from sopQuery.
  tipoOperacion=q == repQuery ;
  negocios=q == duaQuery ;
  autofactura=q.getBoolean("S.ISP") ;
  recc=q == sopQuery ? q.getBoolean("RECC") : false ;

  assert tipoOperacion || q == sopQuery || negocios ;

  tipoFactura=q.getString("S.TIPOFAC") ;
  tifoReg=q.getString("S.TIPOREG") ;
  tipoOper=q.getString("S.TIPOPER") ;
  // duaQuery amounts take CTES.UNO as their rate of exchange, so accumulateAmounts applies no
  // conversion to them.
  cambio=negocios ?	CTES.UNO : q.getBigDecimal("CAMBIO") ;

  // Zero-rate amounts come first: duaQuery contributes DUABASEEX, and the other queries contribute
  // BASEEX and GASTOSF, each with zero rate and zero tax.
  if (negocios)
     {
    accumulateAmounts(false,tipoFactura,tifoReg,tipoOper,
         autofactura,recc,cambio,
         q.getBigDecimal("DUABASEEX"),
         CTES.CERO,CTES.CERO,null) ;
     }
  else
     {
    accumulateAmounts(tipoOperacion,tipoFactura,tifoReg,tipoOper,
         autofactura,recc,cambio,
         q.getBigDecimal("BASEEX"),
         CTES.CERO,CTES.CERO,null) ;
    accumulateAmounts(tipoOperacion,tipoFactura,tifoReg,tipoOper,
         autofactura,recc,cambio,
         q.getBigDecimal("GASTOSF"),
         CTES.CERO,CTES.CERO,null) ;
     }

  // Three rate slots follow; duaQuery slots always take the non-repQuery routing and are never
  // treated as self-invoices.
  for(int n=1;n <= 3;n++)
     {
    if (negocios)
       {
       assert !autofactura ;
       accumulateAmounts(false,tipoFactura,tifoReg,tipoOper,
            false,recc,cambio,
            q.getBigDecimal("DUABIM"+n),
            q.getBigDecimal("DUAPOR"+n),
            q.getBigDecimal("DUAIMP"+n),null) ;
       }
    else
       {
       accumulateAmounts(tipoOperacion,tipoFactura,tifoReg,tipoOper,
            autofactura,recc,cambio,
            q.getBigDecimal("IVABIM"+n),
            q.getBigDecimal("IVAPOR"+n),
            q.getBigDecimal("IVAIMP"+n),null) ;
       // Surcharge amounts are only taken for repQuery rows with TIPOPER "N", and they go to
       // sopRECPOR.
       if (tipoOperacion && tipoOper.equals("N"))
          {
          accumulateAmounts(tipoOperacion,tipoFactura,tifoReg,tipoOper,
               autofactura,recc,cambio,
               q.getBigDecimal("RECBIM"+n),
               q.getBigDecimal("RECPOR"+n),
               q.getBigDecimal("RECIMP"+n),sopRECPOR) ;
          }
       }
     }
}

/**
 * Converts one amount and files it into the groups. tm, when given, overrides the routing for
 * repQuery rows, and rectificada carries the RECC flag.
 */
private void accumulateAmounts(
  boolean tipoOperacion, String tipoFac,String tipoReg,String tipoOper,
  boolean autofactura, boolean rectificada, BigDecimal cambio,
  BigDecimal base, BigDecimal porcentaje, BigDecimal impuestos,
  TreeMap tm)
{
  TreeMap tm2 ;

  // An "X" invoice negates base and tax. This happens before conversion, so a tax recomputed below
  // from the negated base keeps the same sign.
  if ("X".equals(tipoFac))
     {
    base=base.negate() ;
    impuestos=impuestos.negate() ;
     }
  // Converted amounts get a new base at two decimals and a tax recomputed from it, discarding the
  // stored tax; for example, base 100.00 at cambio 1.2 becomes 120.00.
  if (cambio.compareTo(CTES.UNO) != 0)
     {
    base=base.multiply(cambio).setScale(2,RoundingMode.HALF_UP) ;
    impuestos=base.multiply(porcentaje).divide(CTES.CIEN,2,RoundingMode.HALF_UP) ;
     }
  // Slots whose base and tax are both zero add nothing, so empty slots create no group entries.
  if (base.signum() == 0 && impuestos.signum() == 0) return ;
  if (tipoOperacion)
     {
    if (tm != null)
       {
       assert tipoOper.equals("N") ;
       addToGroup(tm,base,porcentaje,impuestos) ;
       }
    else if (tipoOper.equals("N"))
       {
       // For repQuery rows with TIPOPER "N", a zero-rate self-invoice adds only its base to sops
       // and a normal invoice goes to sopBloques. A self-invoice with a nonzero rate is not filed
       // at all.
       if (porcentaje.signum() == 0 && autofactura)
          addToGroup(sops,base,CTES.CERO,CTES.CERO) ;
       else if (!autofactura)
          addToGroup(sopBloques,base,porcentaje,impuestos) ;
       }
    else if (tipoOper.equals("X"))
       addToGroup(sopExpediciones,base,porcentaje,impuestos) ;
    else
       {
       assert tipoOper.equals("I") ;
       addToGroup(sopEntregasInt,base,porcentaje,impuestos) ;
       }
     }
  else
     {
    // spb, sps
    if (tipoOper.equals("N"))
       {
       // RECC is tested before tipoReg, so a RECC row goes to spsRECC whatever its tipoReg. The
       // explicit AssertionError makes an unknown tipoReg fail even with assertions disabled.
       if (rectificada)
          tm2=spsRECC ;
       else if (tipoReg.equals("C"))
          tm2=spsBienesCB ;
       else if (tipoReg.equals("B"))
          tm2=spsBienesIV ;
       else
          throw new AssertionError() ;
       // A self-invoice is also counted on the accrued side, in sopBloques, besides its deductible
       // group.
       if (autofactura) addToGroup(sopBloques,base,porcentaje,impuestos) ;
       }
    else if (tipoOper.equals("X"))
       {
       if (tipoReg.equals("C"))
          tm2=spsServiciosCB ;
       else if (tipoReg.equals("B"))
          tm2=spsServiciosIV ;
       else
          throw new AssertionError() ;
       if (autofactura) addToGroup(sopBloques,base,porcentaje,impuestos) ;
       }
    else
       {
       assert tipoOper.equals("I") ;
       if (tipoReg.equals("C"))
          tm2=spbBienesIV ;
       else if (tipoReg.equals("B"))
          tm2=spbServiciosCB ;
       else
          throw new AssertionError() ;
       // TIPOPER "I" rows are always filed twice. One copy goes to sopBloques or spbBienesCB, both
       // shown under IVA DEVENGADO, and the other to spbBienesIV or spbServiciosCB under IVA
       // DEDUCIBLE. For example, a normal invoice with tipoReg "C" lands in both spbBienesCB and
       // spbBienesIV.
       addToGroup(autofactura ? sopBloques : spbBienesCB,base,porcentaje,impuestos) ;
       }
    addToGroup(tm2,base,porcentaje,impuestos) ;
     }
}

/**
 * Maps tipoReg "C" and "B" to the two TIPOPER "N" deductible groups; any other value throws
 * AssertionError regardless of assertion settings.
 */
protected Map groupsByType(String tipo)
{
  if (tipo.equals("C")) return spsBienesCB ;
  if (tipo.equals("B")) return spsBienesIV ;
  throw new AssertionError() ;
}

/**
 * Emits the report. Each of the first two sections gets a heading, its addGroupRows output, then
 * its total row. The result row subtracts the IMPORTE that sql1 holds after its groups from the
 * IMPORTE of sql, with BASE left null. The informational section gets a heading, but the total row
 * from newSectionRow is discarded; instead, each map yields one row with its summed BASE.
 */
protected void reset()
{
  SQLRow sql,sql1,sql2 ;

  sql=newSectionRow("IVA  DEVENGADO") ;
  addGroupRows(sql,sopBloques,"Régimen general") ;
  addGroupRows(sql,sopRECPOR,"Recargo de equivalencia") ;
  addGroupRows(sql,spbBienesCB,"Adquisiciones intracomunitarias") ;
  addRow(sql) ;

  sql1=newSectionRow("IVA  DEDUCIBLE") ;
  addGroupRows(sql1,spsBienesCB,"Operaciones interiores corrientes") ;
  addGroupRows(sql1,spsBienesIV,"Operaciones interiores con bienes de inversión") ;
  addGroupRows(sql1,spsServiciosCB,"Importaciones de bienes corrientes") ;
  addGroupRows(sql1,spsServiciosIV,"Importaciones de bienes de inversión") ;
  addGroupRows(sql1,spbBienesIV,"Adquisiciones intracomunitarias de bienes corrientes") ;
  addGroupRows(sql1,spbServiciosCB,"Adquisiciones intracomunitarias de bienes de inversión") ;
  addRow(sql1) ;

  sql2=newSectionRow("RESULTADO  DE  LA  LIQUIDACIÓN") ;
  sql2.setNull("BASE") ;
  sql2.set("IMPORTE",sql.getBigDecimal("IMPORTE").subtract(sql1.getBigDecimal("IMPORTE"))) ;
  addRow(sql2) ;

  newSectionRow("INFORMATIVA") ;
  addTotalRow(sopEntregasInt,"Entregas intracomunitarias") ;
  addTotalRow(sopExpediciones,"Exportaciones") ;
  addTotalRow(sops,"Operaciones no sujetas o con inversiones del sujeto pasivo") ;
  addTotalRow(spsRECC,"Importe de las adquisiciones sujetas al Régimen Especial del Criterio de Caja") ;
}

/**
 * Adds the heading row at once and returns a zeroed total row for the caller to add after its
 * group rows; its TOTAL reads, for example, "Total  IVA  DEVENGADO:".
 */
private SQLRow newSectionRow(String tipo)
{
  SQLRow sql,sql2 ;

  sql=new SQLRow(returnRowType) ; ;
  sql.set("TIPO",tipo) ;
  addRow(sql) ;
  
  sql2=new SQLRow(returnRowType) ;
  sql2.set("TOTAL","Total  "+tipo+":") ;
  sql2.set("BASE",CTES.CERO) ;
  sql2.set("IMPORTE",CTES.CERO) ;
  return sql2 ;
}

/**
 * Sums BASE over every row in tm into one row labelled texto. IMPORTE is left unset, and an empty
 * map still adds a row with BASE zero.
 */
private void addTotalRow(TreeMap tm, String texto)
{
  SQLRow sql ;

  sql=new SQLRow(returnRowType) ;
  sql.set("TIPO",texto) ;
  sql.set("BASE",CTES.CERO) ;
  for(Iterator it=tm.values().iterator();it.hasNext();)
     sql.add("BASE",((SQLRow)it.next()).getBigDecimal("BASE")) ;
  sql.set("TIPO",texto) ;
  addRow(sql) ;
}

/**
 * Clearing all the maps keeps amounts from one run from carrying into the next.
 */
public void close()
{
	Map lista[]=new Map[]{sopBloques,sopRECPOR,spsBienesCB,spsBienesIV,
     spsServiciosCB,spsServiciosIV,spbBienesCB,spbBienesIV,spbServiciosCB,
     sopExpediciones,sopEntregasInt,sops,spsRECC};

  for(Map l:lista)
	l.clear();

  super.close() ;
}


/**
 * Heading rows fill TIPO, and total rows fill TOTAL, BASE and IMPORTE.
 */
private static final SQLRowType returnRowType=new SQLRowType() ;

static
{
  returnRowType.add("TIPO",Types.CHAR) ;
  returnRowType.add("TOTAL",Types.CHAR) ;
  returnRowType.add("BASE",Types.DECIMAL) ;
  returnRowType.add("PORCENT",Types.DECIMAL) ;
  returnRowType.add("IMPORTE",Types.DECIMAL) ;
}

}
