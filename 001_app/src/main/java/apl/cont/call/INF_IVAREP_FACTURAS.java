/*
 * Builds the printable data for one invoice as a queue of rows that callers drain through next.
 * run first clears earlier state. It then fills a single header row with the contact's details and
 * the print-format settings, queues it, and appends one row per invoice line. For clients whose
 * format enables it, one row per due date follows. Every row shares the static returnRowType, so
 * each kind of row sets only its own columns. The statements stay open until close, which run also
 * calls first.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

public class INF_IVAREP_FACTURAS extends SQLResultSetProcedure
{
private PreparedStatement ps1,ps2,ps3,ps4 ;
/**
 * Rows waiting for next, in the order run built them: the header first, then invoice lines, then
 * due dates.
 */
private LinkedList rows=new LinkedList() ;

public void run(XArray a) throws SQLException
{
  Integer anyo ;
  String serie,tipo ;
  Integer numero,formapago,codigo,formato ;
  SQLRow sql ;

  // The arguments arrive by position in exactly this order. A missing value, or one of the wrong
  // type, fails on these casts; the assert against extra values only runs with assertions enabled.
  Iterator it=a.iterator() ;
  anyo=(Integer)it.next() ;
  serie=(String)it.next() ;
  numero=(Integer)it.next() ;
  tipo=(String)it.next() ;
  codigo=(Integer)it.next() ;
  formapago=(Integer)it.next() ;
  formato=(Integer)it.next() ;
  assert !it.hasNext() ;

  // Calling close first discards the statements and queued rows of any earlier run, so a reused
  // instance never mixes two invoices.
  close() ;

  sql=newReturnRow(returnRowType) ;
  extraerContacto(sql,tipo,codigo,formapago) ;
  // extraerFactura must run before the check below, because F.XVENCIMIENTO is only in the header
  // row once the format columns have been copied in.
  extraerFactura(sql,formato) ;
  rows.add(sql) ;
  extraerLineas(anyo,serie,numero) ;
  // Due dates are listed only for client invoices ("C") whose format has XVENCIMIENTO set;
  // supplier and creditor invoices never get them.
  if (sql.getBoolean("F.XVENCIMIENTO") && "C".equals(tipo))
     extraerVencimientos(anyo,serie,numero) ;
}

/**
 * Reads the name, address, tax id, currency symbol and payment-method text for contact codigo, and
 * stores them in the header row under unprefixed names. tipo picks the master table: "C" for
 * CLIENTES, "P" for PROVEEDORES, "A" for ACREEDORES. Any other value throws SQLException before a
 * query is prepared.
 */
private void extraerContacto(SQLRow sql, String tipo, Integer codigo, Integer formapago) throws SQLException
{
  StringBuilder s;
  ResultSet rs ;

  s=new StringBuilder() ;
  s.append("SELECT C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,") ;
  s.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.DNICIF,") ;
  s.append("M.SIMBOLO,F.NOMBRE,F.OBSERV") ;
  if ("C".equals(tipo))
     {
    // Only clients also join CLICUBAN, the source of the BANCO column.
    s.append(",B.CLAVE FROM CLIENTES,CLICUBAN B,") ;
     }
  else if ("P".equals(tipo))
     s.append(" FROM PROVEEDORES,") ;
  else if ("A".equals(tipo))
     s.append(" FROM ACREEDORES,") ;
  else
     throw new SQLException() ;
  s.append("CONTACTOS C,MONEDAS M,FORMASPAGO F WHERE CODIGO=? ") ;
  if ("C".equals(tipo))
     s.append("AND CODIGO*=B.CLIENTE AND CUEBAN*=B.CODIGO ") ;
  s.append("AND TIPO=C.TIPO AND CODIGO=C.CODIGO AND MONEDA=M.CODIGO ") ;
  // formapago is written into the text as a literal, so codigo is the only bind parameter and ps1
  // sets index 1 alone.
  s.append("AND "+formapago+"=F.CODIGO") ;

  ps1=prepareStatement(s.toString()) ;
  ps1.setObject(1,codigo) ;
  rs=ps1.executeQuery() ;
  // Only the first returned row is read.
  rs.next() ;
  sql.set("NOMBREF",rs,"C.NOMBREF") ;
  sql.set("NOMBREC",rs,"C.NOMBREC") ;
  sql.set("DOMICILIO",rs,"C.DOMICILIO") ;
  sql.set("DOMICILIO2",rs,"C.DOMICILIO2") ;
  sql.set("CPOSTAL",rs,"C.CPOSTAL") ;
  sql.set("POBLACION",rs,"C.POBLACION") ;
  sql.set("PROVINCIA",rs,"C.PROVINCIA") ;
  sql.set("DNICIF",rs,"C.DNICIF") ;
  sql.set("MONEDA",rs,"M.SIMBOLO") ;
  sql.set("FORMAPAGO",rs,"F.NOMBRE") ;
  sql.set("FPOBSERV",rs,"F.OBSERV") ;
  // BANCO is filled only for clients; for other types it stays unset in the header row.
  if ("C".equals(tipo))
     sql.set("BANCO",rs,"B.CLAVE") ;
}
/**
 * Copies every column of print format formato, joined with its logo image and letterhead texts,
 * into the header row. The loop takes each column's name from the result metadata, so the reported
 * names must match the "F.", "L." and "M." entries declared in returnRowType. A column added to
 * the SELECT needs a matching entry there.
 */
private void extraerFactura(SQLRow sql, Integer formato) throws SQLException
{
  String s ;
  ResultSet rs ;
  ResultSetMetaData md ;
  int n ;

  s="SELECT F.FACTURA,F.FECHA,F.DNICIF,F.PAGINA,F.RECTIFD,F.RECTIFM," ;
  s+= "F.CONCEPTO,F.IMPORTE,F.VENCIMIENTO,F.BRUTO,F.DTOPPAG,F.GASTOSF," ;
  s+="F.FORMAPAGO,F.DFPAGO,F.BANCO,F.BASE,F.IVAPOR,F.IVAIMP,F.RECPOR," ;
  s+="F.RECIMP,F.TOTALF,F.RETBASE,F.RETPOR,F.RETIMP,F.TOTPAG,F.XDNICIF," ;
  s+="F.XVENCIMIENTO,F.XFORMAPAGO,F.XDFPAGO,F.XBANCO,F.TITULO,F.XTITULO," ;
  s+="F.COPIA,F.LENGUAJE,F.FFECHA,F.FFECHAVTO,F.COMADECIMAL," ;
  s+="F.FONTOBSERV,F.OBSERV,F.PIE1,F.PIE2,F.PAGMARSUP,F.PAGMARIZQ," ;
  s+="F.PAGMARINF,F.PAGMARDER,F.DUPLEX,F.COLORORG,F.COLORCOP,L.IMAGEN," ;
  s+="M.MEMBRETN,M.MEMBRETR FROM FORIVAREP F,LOGOTIPOS L,MEMBRETES M " ;
  s+="WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO" ;
  ps2=prepareStatement(s) ;
  ps2.setObject(1,formato) ;
  rs=ps2.executeQuery() ;
  rs.next() ;
  md=rs.getMetaData() ;
  n=md.getColumnCount() ;
  for(int x=1;x <= n;x++)
     sql.set(md.getColumnName(x),rs) ;
}

/**
 * Adds one row per invoice line holding only DESCRIP and IMPORTE, ordered by LINEA within the
 * invoice.
 */
private void extraerLineas(Integer anyo, String serie, Integer numero) throws SQLException
{
  ResultSet rs ;
  SQLRow sql ;

  // INDEX is a clause of the SQL dialect used here; its three placeholders are bound below in the
  // same order: anyo, serie, numero.
  ps3=prepareStatement("SELECT DESCRIP,IMPORTE FROM IVAREPLIN "
  		+ "ORDER BY ANYO,SERIE,NUMERO,LINEA "
  		+ "INDEX ANYO=?,SERIE=?,NUMERO=?");
  int col=1;
  ps3.setObject(col++,anyo) ;
  ps3.setObject(col++,serie) ;
  ps3.setObject(col++,numero) ;
  rs=ps3.executeQuery() ;
  while(rs.next())
     {
    sql=new SQLRow(returnRowType) ;
    sql.set("DESCRIP",rs) ;
    sql.set("IMPORTE",rs) ;
    rows.add(sql) ;
     }
}
/**
 * Adds one row per collection linked to the invoice through COBROSIVA, with the due date and
 * amount taken from COBROS and ordered by COBRO.
 */
private void extraerVencimientos(Integer anyo, String serie, Integer numero) throws SQLException
{
  ResultSet rs ;
  SQLRow sql ;

  ps4=prepareStatement("SELECT C.FECHAVEN,C.IMPORTE FROM COBROSIVA,COBROS C "
  		+ "WHERE COBRO=C.CODIGO ORDER BY ANYO,SERIE,NUMERO,COBRO "
  		+ "INDEX ANYO=?,SERIE=?,NUMERO=?");
  int col=1;
  ps4.setObject(col++,anyo) ;
  ps4.setObject(col++,serie) ;
  ps4.setObject(col++,numero) ;
  rs=ps4.executeQuery() ;
  while(rs.next())
     {
    sql=new SQLRow(returnRowType) ;
    sql.set("FECHAVEN",rs,"C.FECHAVEN") ;
    sql.set("IMPORTE",rs,"C.IMPORTE") ;
    rows.add(sql) ;
     }
}
/**
 * Hands out queued rows one at a time, removing each; returns null once the queue is empty,
 * including before any run.
 */
public SQLRow next()
{
  return rows.isEmpty() ? null : (SQLRow)rows.removeFirst() ;
}
/**
 * Closes all four statements and drops the queued rows. Each field is nulled so the next run
 * starts with no handle to an old statement.
 */
public void close() throws SQLException
{
  close(ps1) ;
  ps1=null ;
  close(ps2) ;
  ps2=null ;
  close(ps3) ;
  ps3=null ;
  close(ps4) ;
  ps4=null ;
  rows.clear() ;
}

/**
 * One column layout shared by header, line and due-date rows.
 */
private static final SQLRowType returnRowType=new SQLRowType() ;

static
{
  // Prefix that makes these names match the column names extraerFactura copies from its metadata.
  String sufijo="F." ;
  // contacto
  returnRowType.add("NOMBREF",Types.CHAR);
  returnRowType.add("NOMBREC",Types.CHAR);
  returnRowType.add("DOMICILIO",Types.CHAR);
  returnRowType.add("DOMICILIO2",Types.CHAR);
  returnRowType.add("CPOSTAL",Types.CHAR);
  returnRowType.add("POBLACION",Types.CHAR);
  returnRowType.add("PROVINCIA",Types.CHAR);
  returnRowType.add("DNICIF",Types.CHAR);
  returnRowType.add("MONEDA",Types.CHAR);
  returnRowType.add("FORMAPAGO",Types.CHAR);
  returnRowType.add("FPOBSERV",Types.CHAR);
  returnRowType.add("BANCO",Types.CHAR);
  returnRowType.add("DESCRIP",Types.CHAR);
  returnRowType.add("FECHAVEN",Types.DATE);
  returnRowType.add("IMPORTE",Types.DECIMAL);
  // factura
  returnRowType.add(sufijo+"FACTURA",Types.CHAR);
  returnRowType.add(sufijo+"FECHA",Types.CHAR);
  returnRowType.add(sufijo+"DNICIF",Types.CHAR);
  returnRowType.add(sufijo+"PAGINA",Types.CHAR);
  returnRowType.add(sufijo+"RECTIFD",Types.CHAR);
  returnRowType.add(sufijo+"RECTIFM",Types.CHAR);
  returnRowType.add(sufijo+"CONCEPTO",Types.CHAR);
  returnRowType.add(sufijo+"IMPORTE",Types.CHAR);
  returnRowType.add(sufijo+"VENCIMIENTO",Types.CHAR);
  returnRowType.add(sufijo+"BRUTO",Types.CHAR);
  returnRowType.add(sufijo+"DTOPPAG",Types.CHAR);
  returnRowType.add(sufijo+"GASTOSF",Types.CHAR);
  returnRowType.add(sufijo+"FORMAPAGO",Types.CHAR);
  returnRowType.add(sufijo+"DFPAGO",Types.CHAR);
  returnRowType.add(sufijo+"BANCO",Types.CHAR);
  returnRowType.add(sufijo+"BASE",Types.CHAR);
  returnRowType.add(sufijo+"IVAPOR",Types.CHAR);
  returnRowType.add(sufijo+"IVAIMP",Types.CHAR);
  returnRowType.add(sufijo+"RECPOR",Types.CHAR);
  returnRowType.add(sufijo+"RECIMP",Types.CHAR);
  returnRowType.add(sufijo+"TOTALF",Types.CHAR);
  returnRowType.add(sufijo+"RETBASE",Types.CHAR);
  returnRowType.add(sufijo+"RETPOR",Types.CHAR);
  returnRowType.add(sufijo+"RETIMP",Types.CHAR);
  returnRowType.add(sufijo+"TOTPAG",Types.CHAR);
  returnRowType.add(sufijo+"XDNICIF",Types.BIT);
  returnRowType.add(sufijo+"XVENCIMIENTO",Types.BIT);
  returnRowType.add(sufijo+"XFORMAPAGO",Types.BIT);
  returnRowType.add(sufijo+"XDFPAGO",Types.BIT);
  returnRowType.add(sufijo+"XBANCO",Types.BIT);
  returnRowType.add(sufijo+"TITULO",Types.CHAR);
  returnRowType.add(sufijo+"XTITULO",Types.BIT);
  returnRowType.add(sufijo+"LOGOTIPO",Types.CHAR);
  returnRowType.add(sufijo+"MEMBRETE",Types.CHAR);
  returnRowType.add(sufijo+"COPIA",Types.CHAR);
  returnRowType.add(sufijo+"LENGUAJE",Types.CHAR);
  returnRowType.add(sufijo+"FFECHA",Types.CHAR);
  returnRowType.add(sufijo+"FFECHAVTO",Types.CHAR);
  returnRowType.add(sufijo+"COMADECIMAL",Types.BIT);
  returnRowType.add(sufijo+"FONTOBSERV",Types.CHAR);
  returnRowType.add(sufijo+"OBSERV",Types.CHAR);
  returnRowType.add(sufijo+"PIE1",Types.CHAR);
  returnRowType.add(sufijo+"PIE2",Types.CHAR);
  returnRowType.add(sufijo+"PAGMARSUP",Types.INTEGER);
  returnRowType.add(sufijo+"PAGMARIZQ",Types.INTEGER);
  returnRowType.add(sufijo+"PAGMARINF",Types.INTEGER);
  returnRowType.add(sufijo+"PAGMARDER",Types.INTEGER);
  returnRowType.add(sufijo+"DUPLEX",Types.BIT);
  returnRowType.add(sufijo+"COLORORG",Types.BIT);
  returnRowType.add(sufijo+"COLORCOP",Types.BIT);
  returnRowType.add("L.IMAGEN",Types.BINARY);
  returnRowType.add("M.MEMBRETN",Types.CHAR);
  returnRowType.add("M.MEMBRETR",Types.CHAR);
}


}
