/*
 * Reverses the loading of one non-client cheque or promissory note onto the account. The cheque is
 * identified by type, bank, series and number. run unpacks these four keys into fields that the
 * three steps share, and the steps must run in order. deleteAsiento reads ASIENTOCAR and deletes
 * that entry before clearCargo sets FCARGO and ASIENTOCAR to null. revertPagos then returns each
 * linked payment from situation '2' to '1' and adds its amount back to its contact's pending
 * balance. Statements are prepared on first use and kept until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

// anulamos el cargo en cuenta de un cheque/pagaré emitido: borramos el
// asiento del cargo, quitamos la fecha y el asiento de cargo y devolvemos
// sus pagos a emitidos.

public class TALONARIO_ANULAR_CARGO extends SQLProcedure
{
// objetos principales

private PAGOSPDT_ACTUALIZAR pagosPdtActualizar;
/**
 * Created on the first talonario that has a charge entry, and reused while this procedure stays
 * open.
 */
private FRM_ASIENTOS asientos;

// PreparedStatement

private PreparedStatement selectTalonario;
private PreparedStatement updateTalonario;
private PreparedStatement selectPagos;
private PreparedStatement updatePagos;

// campos recibidos por el run()

private String tipo;
private String serie;
private Integer banco;
private Integer numero;

//--------------------------------------------------------------------

@Override
public void run(XArray a)
 throws SQLException
{
// Expects exactly four values in the order tipo, banco, serie, numero; any other order fails on
// the casts.
Iterator it=a.iterator();
tipo=(String)it.next();
banco=(Integer)it.next();
serie=(String)it.next();
numero=(Integer)it.next();
assert !it.hasNext();

deleteAsiento();
clearCargo();
revertPagos();
}

//--------------------------------------------------------------------

private void deleteAsiento()
 throws SQLException
{
if (selectTalonario==null)
  selectTalonario=prepareStatement(
   "SELECT EXCLUSIVE CONTIP,ASIENTOCAR"
   +" FROM TALONARIO"
   +" WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

int idx=1;
selectTalonario.setObject(idx++,tipo);
selectTalonario.setObject(idx++,banco);
selectTalonario.setObject(idx++,serie);
selectTalonario.setObject(idx++,numero);
ResultSet rs=selectTalonario.executeQuery();

if (!rs.next())
  throw new SQLException("No se ha podido modificar el cheque/pagaré.");
// Client talonarios (CONTIP 'C') are rejected before anything is changed; any other CONTIP goes
// on.
if (rs.getString("CONTIP").equals("C"))
  throw new SQLException(
                         "No se puede anular el cargo de un cheque/pagaré"
                         +" a cliente.");

// ASIENTOCAR is null when the charge was made without an accounting entry; then nothing is deleted
// here, but clearCargo still clears the row.
Integer asiento=(Integer)rs.getObject("ASIENTOCAR");

if (asiento!=null)
  {
  if (asientos==null)
    {
    asientos=new FRM_ASIENTOS();
    asientos.init(this);
    }
  // configure, select and delete are called in this order on each use, so the shared FRM_ASIENTOS
  // is prepared again before every deletion.
  asientos.configure();
  asientos.select(asiento);
  asientos.delete();
  }
}

//--------------------------------------------------------------------

private void clearCargo()
 throws SQLException
{
if (updateTalonario==null)
  updateTalonario=prepareStatement(
   "UPDATE TALONARIO"
   +" SET FCARGO=NULL,ASIENTOCAR=NULL"
   +" WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

int idx=1;
updateTalonario.setObject(idx++,tipo);
updateTalonario.setObject(idx++,banco);
updateTalonario.setObject(idx++,serie);
updateTalonario.setObject(idx++,numero);

// A zero count means no row matched the four keys, and is reported as failure.
if (updateTalonario.executeUpdate()==0)
  throw new SQLException("No se ha podido modificar el cheque/pagaré.");
}

//--------------------------------------------------------------------

// revertimos las partidas utilizadas para el pago del talonario

private void revertPagos()
 throws SQLException
{
if (selectPagos==null)
  selectPagos=prepareStatement(
   "SELECT EXCLUSIVE PAGO,P.CONTIP,P.CONCOD,P.IMPORTE,P.SITUACION"
   +" FROM PAGOSTAL,PAGOS P"
   +" WHERE PAGO=P.CODIGO"
   +" ORDER BY TIPO,BANCO,SERIE,NUMERO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");

int idx=1;
selectPagos.setObject(idx++,tipo);
selectPagos.setObject(idx++,banco);
selectPagos.setObject(idx++,serie);
selectPagos.setObject(idx++,numero);

if (updatePagos==null)
  updatePagos=prepareStatement(
   "UPDATE PAGOS"
   +" SET SITUACION='1',FECHAPAG=NULL"
   +" WHERE CODIGO=?");

if (pagosPdtActualizar==null)
  {
  pagosPdtActualizar=new PAGOSPDT_ACTUALIZAR();
  pagosPdtActualizar.init(this);
  }

// cada pago pagado vuelve a emitido y se actualiza el pendiente
// de su contacto

for (ResultSet rs=selectPagos.executeQuery();rs.next();)
  {
  // Every linked payment must be in situation '2'; a single one in any other state aborts the
  // cancellation with an exception.
  if (!rs.getObject("P.SITUACION").equals("2"))
    throw new SQLException(
                           "No se ha podido modificar el cheque/pagaré.");

  updatePagos.setObject(1,rs.getObject("PAGO"));
  if (updatePagos.executeUpdate()==0)
    throw new SQLException(
                           "No se ha podido modificar el cheque/pagaré.");

  // The amount is passed positive, adding it back to the contact's pending balance;
  // TALONARIO_CARGAR passes the same amount negated when loading.
  pagosPdtActualizar.run(
                         rs.getString("P.CONTIP"),
                         (Integer)rs.getObject("P.CONCOD"),
                         rs.getBigDecimal("P.IMPORTE"));
  }
}

//--------------------------------------------------------------------

@Override
public void close()
 throws SQLException
{
close(selectTalonario);
selectTalonario=null;
close(updateTalonario);
updateTalonario=null;
close(selectPagos);
selectPagos=null;
close(updatePagos);
updatePagos=null;
close(asientos);
close(pagosPdtActualizar);
}

//--------------------------------------------------------------------

// end class
}
