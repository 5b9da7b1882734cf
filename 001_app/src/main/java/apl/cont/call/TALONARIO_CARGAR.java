/*
 * Loads cheques or promissory notes of one bank onto the account on a given date. It marks each
 * one's linked receipts or payments as settled and, when the talonario asks for it, writes an
 * accounting entry. The XArray entry looks up each requested talonario in collectRows, skipping
 * missing or already loaded ones, then passes every collected row to loadTalonario. The public
 * overload builds one row from its arguments and goes straight to loadTalonario. banco and fecha
 * are held in fields that all steps share. loadTalonario stamps the talonario, walks its
 * counterparts through markCounterpartPaid and adjustBalance, checks the summed amounts and writes
 * the closing lines of the entry.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

// cargamos uno o varios cheques/pagarés en cuenta y los pagamos o cobramos,
// generando, según el caso, los apuntes correspondientes

public class TALONARIO_CARGAR extends SQLProcedure
{
// campos recibidos por el 'run'

private Integer banco;
private XDate fecha;
/**
 * Holds the rows built by collectRows, so all lookups finish before the first update; close sets
 * it back to null.
 */
private ArrayList rows;

// PreparedStatement

private PreparedStatement selectTalonario;
private PreparedStatement selectCobros;
private PreparedStatement selectPagos;
private PreparedStatement updateTalonario;
private PreparedStatement updateCobros;
private PreparedStatement updatePagos;

// objetos principales

private PAGOSPDT_ACTUALIZAR pagosPdtActualizar;
private PAGOS_REALIZAR pagosRealizar;

// otros campos

private static final SQLRowType rowType;
private static String errorMessage;

//--------------------------------------------------------------------

static
{
rowType=new SQLRowType();
rowType.add("CONTIP",Types.CHAR);
rowType.add("TIPO",Types.CHAR);
rowType.add("SERIE",Types.CHAR);
rowType.add("NUMERO",Types.INTEGER);
rowType.add("IMPORTE",Types.DECIMAL);
rowType.add("CONCEP",Types.INTEGER);
rowType.add("CONTRAP",Types.CHAR);
rowType.add("CUENTA",Types.CHAR);
rowType.add("CUENTAEMI",Types.CHAR);
rowType.add("ASIENTO",Types.BIT);
rowType.add("ASIENTOEMI",Types.INTEGER);

errorMessage="No se han podido cargar los cheques y/o pagarés seleccionados.";
}

//--------------------------------------------------------------------

@Override
public void run(XArray a)
 throws SQLException
{
Iterator it=a.iterator();
// Expects banco, fecha and an XArray of three-element entries, in that order.
banco=(Integer)it.next();
fecha=(XDate)it.next();
XArray z=(XArray)it.next();
assert !it.hasNext();

loadRows(z);
}

//--------------------------------------------------------------------

private void loadRows(XArray z)
 throws SQLException
{
collectRows(z);

for (Iterator it=rows.iterator();it.hasNext();)
  {
  loadTalonario((SQLRow)it.next());
  }
}

//--------------------------------------------------------------------

public void run(
 String contip,
 Integer banco,
 XDate fecha,
 String tipo,
 String serie,
 Integer numero,
 BigDecimal importe,
 Integer concepto,
 String contrap,
 String cuenta,
 String cuentaEmi,
 Boolean asiento,
 Integer asientoEmi)
 throws SQLException
{
// Unlike the XArray entry, nothing is looked up and FCARGO is not checked here; the caller
// supplies every column, and the shared banco and fecha are overwritten.
this.banco=banco;
this.fecha=fecha;

SQLRow row=new SQLRow(rowType);
row.set("CONTIP",contip);
row.set("TIPO",tipo);
row.set("SERIE",serie);
row.set("NUMERO",numero);
row.set("IMPORTE",importe);
row.set("CONCEP",concepto);
row.set("CONTRAP",contrap);
row.set("CUENTA",cuenta);
row.set("CUENTAEMI",cuentaEmi);
row.set("ASIENTO",asiento);
row.set("ASIENTOEMI",asientoEmi);

loadTalonario(row);
}

//--------------------------------------------------------------------

private void collectRows(XArray z)
 throws SQLException
{
if (selectTalonario==null)
  selectTalonario=prepareStatement(
   "SELECT EXCLUSIVE CONTIP,FCARGO,IMPORTE,CONCEP,CONTRAP,C.CUENTA,CUENTAEMI,"
   +"ASIENTO,ASIENTOEMI"
   +" FROM TALONARIO,CONTACTOS C"
   +" WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?"
   +" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");

rows=new ArrayList();

for (Iterator it=z.iterator();it.hasNext();)
  {
  XArray fila=(XArray)it.next();
  // Each entry holds three values: the first is bound to TIPO, the second to SERIE and the third
  // to NUMERO of the query, with banco taken from the field.
  assert fila.size()==3;
  int idx=0;
  String contip=(String)fila.get(idx++);
  String tipo=(String)fila.get(idx++);
  Integer numero=(Integer)fila.get(idx++);

// obtenemos los datos del talonario
// si no existe o está cargado lo ignoramos

  idx=1;
  selectTalonario.setObject(idx++,contip);
  selectTalonario.setObject(idx++,banco);
  selectTalonario.setObject(idx++,tipo);
  selectTalonario.setObject(idx++,numero);
  ResultSet rs=selectTalonario.executeQuery();
  if (!rs.next() || rs.getObject("FCARGO")!=null)
    continue;

// creamos un SQLRow con los datos obtenidos y lo añadimos a la lista

  SQLRow row=new SQLRow(rowType);
  // Each column is filled from rs under its own name, except CUENTA, which is read as C.CUENTA
  // from the joined contact.
  row.set("CONTIP",rs);
  row.set("TIPO",contip);
  row.set("SERIE",tipo);
  row.set("NUMERO",numero);
  row.set("IMPORTE",rs);
  row.set("CONCEP",rs);
  row.set("CONTRAP",rs);
  row.set("CUENTA",rs,"C.CUENTA");
  row.set("CUENTAEMI",rs);
  row.set("ASIENTO",rs);
  row.set("ASIENTOEMI",rs);

  rows.add(row);
  }
}

//--------------------------------------------------------------------

private void loadTalonario(SQLRow row)
 throws SQLException
{
if (updateTalonario==null)
  updateTalonario=prepareStatement(
   "UPDATE TALONARIO"
   +" SET FCARGO=?,ASIENTOCAR=?"
   +" WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

Integer asiento=null;
Integer asientoEmi=(Integer)row.get("ASIENTOEMI");
Integer concep=(Integer)row.get("CONCEP");
Integer numero=(Integer)row.get("NUMERO");
String contrap=row.getString("CONTRAP");
String cuenta=row.getString("CUENTA");
String cuentaEmi=row.getString("CUENTAEMI");
String tipo=row.getString("TIPO");
String serie=row.getString("SERIE");
// Reference written on the entry lines; for example, banco 3, serie A and numero 15 give "3-A.15".
String ref=banco+"-"+serie+"."+numero;

if (pagosRealizar==null)
  {
  pagosRealizar=new PAGOS_REALIZAR();
  pagosRealizar.init(this);
  }

// A new entry number is requested only when ASIENTO is true; otherwise asiento stays null,
// ASIENTOCAR is written as null and no lines are written below.
if (row.getBoolean("ASIENTO"))
  asiento=pagosRealizar.newAsiento(fecha);

int idx=1;

// en el talonario, marcamos la fecha de carga y, si se genera asiento,
// lo asociamos al talonario.

updateTalonario.setObject(idx++,fecha);
updateTalonario.setObject(idx++,asiento);
updateTalonario.setObject(idx++,tipo);
updateTalonario.setObject(idx++,banco);
updateTalonario.setObject(idx++,serie);
updateTalonario.setObject(idx++,numero);
if (updateTalonario.executeUpdate()==0)
  throw new SQLException(errorMessage);

// nApunte numbers the entry's lines from 1: each apunteInsert call uses it and advances it by one,
// while apuntePago and apuntesRecc return the next number to use.
int nApunte=1;
BigDecimal total=CTES.CERO;

// marcamos como pagadas/cobradas las partidas del talonario.
// si se genera asiento, se anotan los apuntes necesarios; si no es
// el caso, nada de apuntes.

for (ResultSet rs=queryCounterparts(row);rs.next();)
  {
  // Marking and balance adjustment run for every counterpart, whether or not an entry is
  // generated.
  markCounterpartPaid(rs);
  adjustBalance(rs);

// calculamos el importe de la partida aplicando el cambio;
// en los cobros, con el signo cambiado

  String contTipo=rs.getString("C.TIPO");
  BigDecimal importe=rs.getBigDecimal("E.IMPORTE");
  BigDecimal cambio=rs.getBigDecimal("E.CAMBIO");
  if (contTipo.equals("C"))
    importe=importe.negate();
  else
    assert contTipo.equals("P") || contTipo.equals("A");
  // Rounded to two decimals per counterpart before summing; for example, a receipt of 100.00 at
  // cambio 1.23456 gives -123.456, which HALF_UP turns into -123.46.
  BigDecimal cuota=importe.multiply(cambio).setScale(
                            2,RoundingMode.HALF_UP);

// vamos sumando las cuotas

  total=total.add(cuota);

// si se genera asiento, lo contabilizamos

  if (asiento!=null)
    {

// sin asiento de emisión: apunte del cobro o apuntes del pago

    if (asientoEmi==null)
      {
      // Receipts get one line each on cuenta, with the document and flag true; payments and A
      // contacts go through apuntePago, which returns the next line number.
      if (contTipo.equals("C"))
        pagosRealizar.apunteInsert(
         asiento,
         nApunte++,
         fecha,
         cuenta,
         concep,
         rs.getString("E.DOCUMENTO"),
         contrap,
         true,
         cuota,
         ref);
      else
        nApunte=pagosRealizar.apuntePago(
         (Integer)rs.getObject("E.CODIGO"),
         asiento,nApunte,fecha,cuenta,concep,
         rs.getString("E.DOCUMENTO"),contrap,cuota,
         ref);
      }

// con asiento de emisión: sólo los apuntes de los pagos

    else if (contTipo.equals("P") || contTipo.equals("A"))
      nApunte=pagosRealizar.apuntesRecc(
       (Integer)rs.getObject("E.CODIGO"),
       asiento,nApunte,fecha,cuenta,concep,
       rs.getString("E.DOCUMENTO"),contrap,cuota,
       ref);
    }
  }

// comprobamos los importes y generamos los últimos apuntes

if (row.getBigDecimal("IMPORTE").compareTo(total)!=0)
  {
  // Reached when the talonario IMPORTE differs from the summed quotas. compareTo ignores scale, so
  // 250.0 and 250.00 match, but a one-cent rounding gap aborts the load. The message names the
  // document by TIPO 'C' or 'P'; any other TIPO throws without a message.
  String tipoNombre;
  if (row.getChar("TIPO")=='C')
    tipoNombre="cheque";
  else if (row.getChar("TIPO")=='P')
    tipoNombre="pagaré";
  else
    throw new SQLException();

  throw new SQLException("El importe del "+tipoNombre
                         +" y el calculado no coinciden.");
  }

// Closing lines: without an emission entry, one line on contrap for the total with flag false;
// with one, a pair that swaps cuentaEmi and contrap, with flags true and then false.
if (asiento!=null)
  {
  if (asientoEmi==null)
    pagosRealizar.apunteInsert(
     asiento,
     nApunte++,
     fecha,
     contrap,
     concep,
     ref,
     cuenta,
     false,
     total,null);
  else
    {
    pagosRealizar.apunteInsert(
     asiento,
     nApunte++,
     fecha,
     cuentaEmi,
     concep,
     ref,
     contrap,
     true,
     total,null);
    pagosRealizar.apunteInsert(
     asiento,
     nApunte++,
     fecha,
     contrap,
     concep,
     ref,
     cuentaEmi,
     false,
     total,null);
    }
  }
}

//--------------------------------------------------------------------

private ResultSet queryCounterparts(SQLRow row)
 throws SQLException
{
// CONTIP 'C' reads receipts through COBROSTAL; any other value, asserted to be P or A, reads
// payments through PAGOSTAL.
String contip=row.getString("CONTIP");

PreparedStatement stmt;
if (contip.equals("C"))
  {
  if (selectCobros==null)
    selectCobros=prepareStatement(
     "SELECT EXCLUSIVE E.CODIGO,C.TIPO,C.CODIGO,E.CAMBIO,E.IMPORTE,E.SITUACION,"
     +"E.DOCUMENTO"
     +" FROM COBROSTAL,COBROS E,CONTACTOS C"
     +" WHERE COBRO=E.CODIGO AND 'C'=C.TIPO AND E.CLIENTE=C.CODIGO"
     +" ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");

  stmt=selectCobros;
  }
else
  {
  assert contip.equals("P") || contip.equals("A");
  if (selectPagos==null)
    selectPagos=prepareStatement(
     "SELECT EXCLUSIVE E.CODIGO,C.TIPO,C.CODIGO,E.CAMBIO,E.IMPORTE,E.SITUACION,"
     +"E.DOCUMENTO"
     +" FROM PAGOSTAL,PAGOS E,CONTACTOS C"
     +" WHERE PAGO=E.CODIGO AND E.CONTIP=C.TIPO AND E.CONCOD=C.CODIGO"
     +" ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");

  stmt=selectPagos;
  }

int idx=1;
// The keys come from the row, except banco, which is the field set by run.
stmt.setObject(idx++,row.get("TIPO"));
stmt.setObject(idx++,banco);
stmt.setObject(idx++,row.get("SERIE"));
stmt.setObject(idx++,row.get("NUMERO"));
return stmt.executeQuery();
}

//--------------------------------------------------------------------

private void markCounterpartPaid(ResultSet rs)
 throws SQLException
{
PreparedStatement stmt;

// Branches on the counterpart's contact type: receipts must be pending ('0') and payments emitted
// ('1'). Both become situation '2', with FECHAPAG set to fecha; any other state aborts.
String contTipo=rs.getString("C.TIPO");

if (contTipo.equals("C"))
  {
  if (updateCobros==null)
    updateCobros=prepareStatement(
     "UPDATE COBROS"
     +" SET SITUACION='2',FECHAPAG=?"
     +" WHERE CODIGO=?");

  if (!rs.getString("E.SITUACION").equals("0"))
    throw new SQLException("Se ha encontrado un cobro no pendiente.");

  stmt=updateCobros;
  }
else
  {
  assert contTipo.equals("P") || contTipo.equals("A");
  if (updatePagos==null)
    updatePagos=prepareStatement(
     "UPDATE PAGOS"
     +" SET SITUACION='2',FECHAPAG=?"
     +" WHERE CODIGO=?");

  if (!rs.getString("E.SITUACION").equals("1"))
    throw new SQLException("Se ha encontrado un pago no emitido.");

  stmt=updatePagos;
  }

stmt.setObject(1,fecha);
stmt.setObject(2,rs.getObject("E.CODIGO"));
if (stmt.executeUpdate()==0)
  throw new SQLException(errorMessage);
}

//--------------------------------------------------------------------

// descontamos el importe de la partida del pendiente de su contacto.

private void adjustBalance(ResultSet rs)
 throws SQLException
{
if (pagosPdtActualizar==null)
  {
  pagosPdtActualizar=new PAGOSPDT_ACTUALIZAR();
  pagosPdtActualizar.init(this);
  }

pagosPdtActualizar.run(
                       rs.getString("C.TIPO"),
                       (Integer)rs.getObject("C.CODIGO"),
                       rs.getBigDecimal("E.IMPORTE").negate());
}

//--------------------------------------------------------------------

@Override
public void close()
 throws SQLException
{
// Statements are set back to null so a later run prepares them again; the helper procedures are
// closed, but their fields are kept.
rows=null;

close(selectTalonario);
selectTalonario=null;

close(updateTalonario);
updateTalonario=null;

close(selectCobros);
selectCobros=null;

close(updateCobros);
updateCobros=null;

close(selectPagos);
selectPagos=null;

close(updatePagos);
updatePagos=null;

close(pagosPdtActualizar);

close(pagosRealizar);
}

//--------------------------------------------------------------------

// end class
}
