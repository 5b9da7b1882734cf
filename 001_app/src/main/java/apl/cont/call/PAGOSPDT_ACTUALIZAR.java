/*
 * Adds a payment amount to the PAGOSPDT column of one row in CLIENTES, PROVEEDORES or ACREEDORES,
 * chosen by the type letter C, P or A. The prepared UPDATE is kept between calls and is rebuilt
 * only when the type changes or after close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class PAGOSPDT_ACTUALIZAR extends SQLProcedure {

  private String tipoCuenta;
  private PreparedStatement sentenciaActualizar;

  @Override
  public void run(XArray args) throws SQLException{
    Iterator it = args.iterator();
    String tipoCuenta = (String)it.next();
    Integer codigoCuenta = (Integer)it.next();
    BigDecimal importePago = (BigDecimal)it.next();
    // Exactly three arguments are taken, in the order type, code, amount; a fourth raises
    // SQLException.
    if (it.hasNext()) throw new SQLException();

    run(tipoCuenta, codigoCuenta, importePago);
  }

  public void run(String tipoCuenta, Integer codigoCuenta, BigDecimal importePago) throws SQLException{
    // La sentencia anterior sólo se cierra si cambia el tipo de cuenta
    if (!equals(this.tipoCuenta, tipoCuenta)){
      close();
      this.tipoCuenta = tipoCuenta;
    }

    if (sentenciaActualizar==null){
      String nombreTabla;
      if (tipoCuenta.equals("C")){
        nombreTabla = "CLIENTES";
      }else if (tipoCuenta.equals("P")){
        nombreTabla = "PROVEEDORES";
      }else if (tipoCuenta.equals("A")){
        nombreTabla = "ACREEDORES";
      }else{
        throw new SQLException();
      }

      sentenciaActualizar = prepareStatement("UPDATE "+nombreTabla+" SET PAGOSPDT=PAGOSPDT+? WHERE CODIGO=?");
    }

    sentenciaActualizar.setObject(1,importePago);
    sentenciaActualizar.setObject(2,codigoCuenta);
    // Zero updated rows means no account has that code, and it is reported instead of ignored.
    if (sentenciaActualizar.executeUpdate()==0) throw new SQLException();
  }

  @Override
  public void close() throws SQLException{
    close(sentenciaActualizar);
    // Clearing the field makes the next run prepare a new statement.
    sentenciaActualizar = null;
  }

}
