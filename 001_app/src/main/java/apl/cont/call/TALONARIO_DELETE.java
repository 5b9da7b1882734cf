/*
 * Deletes one cheque or promissory note and undoes what it settled. The four keys arrive either as
 * an XArray or directly. run reads the talonario row once and takes CONTIP and both entry numbers
 * from it before anything is removed, since the row is deleted midway. It then lowers the linked
 * DOMPAGOS total and puts every linked receipt or payment back to pending, dropping its link row.
 * Last, it deletes the talonario and then the emission and charge entries when they exist.
 * Non-client talonarios already loaded onto the account are refused before any change.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

// borramos un talonario:
// anulamos las partidas, borramos el talonario correspondiente y
// borramos los asientos que, en su caso, se hayan generado al
// emitirlo y al cargarlo en cuenta.

public class TALONARIO_DELETE extends SQLProcedure
{
// PreparedStatement

private PreparedStatement selectTalonario;
private PreparedStatement deleteTalonario;
private PreparedStatement updateDompagos;
private PreparedStatement selectPagos;
private PreparedStatement deletePagosTal;
private PreparedStatement updatePagos;
private PreparedStatement selectCobros;
private PreparedStatement deleteCobrosTal;
private PreparedStatement updateCobros;

// objetos principales

private PAGOSPDT_ACTUALIZAR pagosPdtActualizar;
/**
 * Created on the first non-null entry number and reused for both the emission and the charge
 * entries.
 */
private FRM_ASIENTOS asientos;

//--------------------------------------------------------------------

@Override
public void run(XArray a)
 throws SQLException
{
Iterator it=a.iterator();
// Expects exactly tipo, banco, serie, numero, in this order.
String tipo=(String)it.next();
Integer banco=(Integer)it.next();
String serie=(String)it.next();
Integer numero=(Integer)it.next();
assert !it.hasNext();

run(tipo,banco,serie,numero);
}

//--------------------------------------------------------------------

// borramos un cheque/pagaré

public void run(String tipo,Integer banco,String serie,Integer numero)
 throws SQLException
{
ResultSet rs=queryTalonario(tipo,banco,serie,numero);
// Read here because the row is gone after deleteTalonario; clearDompago uses the same ResultSet
// just below.
String contip=rs.getString("CONTIP");
Integer asientoEmi=(Integer)rs.getObject("ASIENTOEMI");
Integer asientoCar=(Integer)rs.getObject("ASIENTOCAR");

// descontamos (si existe) el importe del total del dompago

clearDompago(rs);

// ponemos a pendiente las partidas/remesas pagadas/cobradas con el
// cheque/pagaré

cancelCounterparts(contip,tipo,banco,serie,numero);

// borramos el talonario

deleteTalonario(tipo,banco,serie,numero);

// borramos los asientos generados (si existen) por la emisión y
// por el cargo en cuenta.

deleteAsiento(asientoEmi);
deleteAsiento(asientoCar);
}

//--------------------------------------------------------------------

// obtenemos el registro de talonario

private ResultSet queryTalonario(
 String tipo,Integer banco,String serie,Integer numero)
 throws SQLException
{
if (selectTalonario==null)
  selectTalonario=prepareStatement(
   "SELECT EXCLUSIVE CONTIP,FCARGO,ASIENTOEMI,ASIENTOCAR,IMPORTE,DOMPAGO"
   +" FROM TALONARIO"
   +" WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

int idx=1;
selectTalonario.setObject(idx++,tipo);
selectTalonario.setObject(idx++,banco);
selectTalonario.setObject(idx++,serie);
selectTalonario.setObject(idx++,numero);
ResultSet rs=selectTalonario.executeQuery();
rs.next();

// Client talonarios (CONTIP 'C') can be deleted even when loaded; for any other CONTIP, a non-null
// FCARGO blocks the deletion.
if (!rs.getString("CONTIP").equals("C") && rs.getObject("FCARGO")!=null)
  throw new SQLException(
   "No se puede borrar el cheque/pagaré porque está cargado.");

return rs;
}

//--------------------------------------------------------------------

// descontamos (si existe) el importe del total del dompago

private void clearDompago(ResultSet rs)
 throws SQLException
{
Integer dompago=(Integer)rs.getObject("DOMPAGO");
if (dompago!=null)
  {
  if (updateDompagos==null)
    updateDompagos=prepareStatement(
     "UPDATE DOMPAGOS"
     +" SET TOTAL=TOTAL-?"
     +" WHERE CODIGO=?");

  updateDompagos.setObject(1,rs.getBigDecimal("IMPORTE"));
  updateDompagos.setObject(2,dompago);
  if (updateDompagos.executeUpdate()==0)
    throw new SQLException();
  }
}

//--------------------------------------------------------------------

// ponemos a pendiente las partidas/remesas pagadas/cobradas con el
// cheque/pagaré

private void cancelCounterparts(
 String contip,String tipo,Integer banco,String serie,Integer numero)
 throws SQLException
{
for (ResultSet rs=queryCounterparts(contip,tipo,banco,serie,numero);
     rs.next();)
  {
  // Runs first and reads E.SITUACION as the query loaded it, before revertSituacion resets it.
  restoreBalance(rs);

  Integer codigo=(Integer)rs.getObject("E.CODIGO");
  revertSituacion(contip,codigo);
  // Each counterpart is reset and then unlinked; a zero count in either statement aborts the
  // deletion.
  deleteCounterpart(contip,codigo);
  }
}

//--------------------------------------------------------------------

// obtenemos las partidas/remesas pagadas/cobradas con el cheque

private ResultSet queryCounterparts(
 String contip,String tipo,Integer banco,String serie,Integer numero)
 throws SQLException
{
PreparedStatement stmt;
// Chosen by the talonario's CONTIP: 'C' reads receipts through COBROSTAL, any other value reads
// payments through PAGOSTAL. The contact's type and code feed restoreBalance.
if (contip.equals("C"))
  {
  if (selectCobros==null)
    selectCobros=prepareStatement(
     "SELECT EXCLUSIVE E.CODIGO,E.IMPORTE,E.SITUACION,C.TIPO,C.CODIGO"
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
     "SELECT EXCLUSIVE E.CODIGO,E.IMPORTE,E.SITUACION,C.TIPO,C.CODIGO"
     +" FROM PAGOSTAL,PAGOS E,CONTACTOS C"
     +" WHERE PAGO=E.CODIGO AND E.CONTIP=C.TIPO AND E.CONCOD=C.CODIGO"
     +" ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");

  stmt=selectPagos;
  }

int idx=1;
stmt.setObject(idx++,tipo);
stmt.setObject(idx++,banco);
stmt.setObject(idx++,serie);
stmt.setObject(idx++,numero);

return stmt.executeQuery();
}

//--------------------------------------------------------------------

// ponemos el cobro/pago a pendiente

private void revertSituacion(String contip,Integer codigo)
 throws SQLException
{
PreparedStatement stmt;

// Whatever its previous situation, the receipt or payment ends in '0' with FECHAPAG cleared;
// unlike TALONARIO_ANULAR_CARGO, an emitted payment ('1') also drops to '0'.
if (contip.equals("C"))
  {
  if (updateCobros==null)
    updateCobros=prepareStatement(
     "UPDATE COBROS"
     +" SET SITUACION='0',FECHAPAG=NULL"
     +" WHERE CODIGO=?");

  stmt=updateCobros;
  }
else
  {
  assert contip.equals("P") || contip.equals("A");
  if (updatePagos==null)
    updatePagos=prepareStatement(
     "UPDATE PAGOS"
     +" SET SITUACION='0',FECHAPAG=NULL"
     +" WHERE CODIGO=?");

  stmt=updatePagos;
  }

stmt.setObject(1,codigo);

if (stmt.executeUpdate()==0)
  throw new SQLException("No se ha podido borrar el cheque/pagaré.");
}

//--------------------------------------------------------------------

// borramos la relación de la partida/remesa con el talonario

private void deleteCounterpart(String contip,Integer codigo)
 throws SQLException
{
PreparedStatement stmt;

// The link row is matched by the receipt or payment code alone, so every link that code has is
// deleted.
if (contip.equals("C"))
  {
  if (deleteCobrosTal==null)
    deleteCobrosTal=prepareStatement(
     "DELETE FROM COBROSTAL WHERE COBRO=?");

  stmt=deleteCobrosTal;
  }
else
  {
  assert contip.equals("P") || contip.equals("A");
  if (deletePagosTal==null)
    deletePagosTal=prepareStatement(
     "DELETE FROM PAGOSTAL WHERE PAGO=?");

  stmt=deletePagosTal;
  }

stmt.setObject(1,codigo);

if (stmt.executeUpdate()==0)
  throw new SQLException("No se ha podido borrar el cheque/pagaré.");
}

//--------------------------------------------------------------------

// borramos el talonario

private void deleteTalonario(
 String tipo,Integer banco,String serie,Integer numero)
 throws SQLException
{
if (deleteTalonario==null)
  deleteTalonario=prepareStatement(
   "DELETE FROM TALONARIO WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

int idx=1;
deleteTalonario.setObject(idx++,tipo);
deleteTalonario.setObject(idx++,banco);
deleteTalonario.setObject(idx++,serie);
deleteTalonario.setObject(idx++,numero);

if (deleteTalonario.executeUpdate()==0)
  throw new SQLException("No se ha podido borrar el cheque/pagaré.");
}

//--------------------------------------------------------------------

private void deleteAsiento(Integer asiento)
 throws SQLException
{
// A null entry number is skipped, so talonarios issued or loaded without an entry need no special
// case.
if (asiento!=null)
  {
  if (asientos==null)
    {
    asientos=new FRM_ASIENTOS();
    asientos.init(this);
    }
  asientos.configure();
  asientos.select(asiento);
  asientos.delete();
  }
}

//--------------------------------------------------------------------

// si la partida estaba pagada/cobrada, restablecemos el pendiente
// de su contacto.

private void restoreBalance(ResultSet rs)
 throws SQLException
{
// TALONARIO_CARGAR lowers the balance when it moves an item to '2', so only those items get
// E.IMPORTE added back; items in any other situation leave the balance unchanged.
if (rs.getObject("E.SITUACION").equals("2"))
  {
  if (pagosPdtActualizar==null)
    {
    pagosPdtActualizar=new PAGOSPDT_ACTUALIZAR();
    pagosPdtActualizar.init(this);
    }

  pagosPdtActualizar.run(
                         rs.getString("C.TIPO")
                         ,(Integer)rs.getObject("C.CODIGO")
                         ,rs.getBigDecimal("E.IMPORTE"));
  }
}

//--------------------------------------------------------------------

@Override
public void close()
 throws SQLException
{
// Statements are reset to null so they are prepared again on the next run; the helper procedures
// are closed, but their fields are kept.
close(selectTalonario);
selectTalonario=null;

close(deleteTalonario);
deleteTalonario=null;

close(updateDompagos);
updateDompagos=null;

close(selectPagos);
selectPagos=null;

close(deletePagosTal);
deletePagosTal=null;

close(updatePagos);
updatePagos=null;

close(selectCobros);
selectCobros=null;

close(deleteCobrosTal);
deleteCobrosTal=null;

close(updateCobros);
updateCobros=null;

close(asientos);
close(pagosPdtActualizar);
}

//--------------------------------------------------------------------

// end class
}
