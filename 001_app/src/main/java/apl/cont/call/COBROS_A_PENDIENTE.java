/*
 * Returns a collected cobro (SITUACION '2') to pending ('0') and undoes its accounting effect. run
 * first locks and reads the cobro together with its group, the group's asiento and that asiento's
 * date. It then resets the state, throwing if the cobro sits in a remesa or a cheque/pagaré, and
 * passes the amount to PAGOSPDT_ACTUALIZAR. Next it drops any CAJASCOB rows and finally rebuilds
 * the group's asiento without this cobro. Statements and helper procedures are created on first
 * use and reused by later calls until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class COBROS_A_PENDIENTE extends SQLProcedure {

	/**
	 * Each statement field is prepared lazily the first time its method runs and reused
	 * afterwards; close releases it and resets it to null so it is prepared again on the next use.
	 */
	private PreparedStatement st_cobro;
	private PreparedStatement st_situacion;
	private PreparedStatement st_remesa;
	private PreparedStatement st_grupo;
	private PreparedStatement st_del_grupo;
	private PreparedStatement st_tabla;
	private PreparedStatement st_apuntes;
	private PreparedStatement st_del_asiento;
	private PreparedStatement st_cajas;
  private PreparedStatement st_talon;

	/**
	 * Both helper procedures are built on demand and initialised with this procedure through init
	 * before their first call.
	 */
	private PAGOSPDT_ACTUALIZAR pago_act;

	private FRM_APUNTES apuntes;

	public void run(XArray parameters) throws SQLException {
		assert parameters.size()==1;
		run((Integer)parameters.get(0));
	}

	/**
	 * The ResultSet returned by loadCobro stays open and is read later by updateClientPayments and
	 * reverseAsiento, so st_cobro must not be executed again before run finishes.
	 */
	public void run(Integer cobro) throws SQLException {
		// Forzar a que este exclusivo, para evitar problemas de concurrencia
		ResultSet rs = loadCobro(cobro);
		clearCobroSituacion(cobro);
		updateClientPayments(rs);
    deleteCajasCobro(cobro);
		reverseAsiento(cobro,rs);
	}

	/**
	 * Leaves the cursor on the joined row holding client, amount, group, concept, contrap account
	 * and asiento date; any SITUACION other than '2' throws before anything is written.
	 */
	private ResultSet loadCobro(Integer cobro) throws SQLException {
		if (st_cobro==null)
      st_cobro = prepareStatement(
				"SELECT EXCLUSIVE SITUACION,CLIENTE,IMPORTE,G.ASIENTO,C.GRUPO,G.CONCEP"+
				",G.CONTRAP,A.FECHA"+
				" FROM COBROS,COBROSG C,GCOBROS G,ASIENTOS A"+
				" WHERE CODIGO=?"+
				" AND CODIGO*=C.COBRO AND C.GRUPO=G.CODIGO"+
				" AND G.ASIENTO=A.CODIGO"
			);
		st_cobro.setObject(1,cobro);
		ResultSet rs = st_cobro.executeQuery();
		rs.next();
    if(!"2".equals(rs.getObject("SITUACION")))
			throw new SQLException("No se ha podido modificar el cobro.");
		return rs;
	}

	private void clearCobroSituacion(Integer cobro) throws SQLException {
    if (st_situacion==null)
			st_situacion = prepareStatement(
				"UPDATE COBROS"+
				" SET SITUACION='0',FECHAPAG=NULL"+
				" WHERE CODIGO=?"
      );
		st_situacion.setObject(1,cobro);
		// Zero rows updated means no cobro has this code.
		if (st_situacion.executeUpdate()==0)
			throw new SQLException("No se ha podido modificar el cobro.");
		// Controlar si esta en una remesa
		if (st_remesa==null)
			st_remesa = prepareStatement("SELECT COBRO FROM COBROSREM WHERE COBRO=?");
		st_remesa.setObject(1,cobro);
		// These membership checks run after the state update; their exception stops run before the
		// client total, CAJASCOB or the asiento are touched.
		if (st_remesa.executeQuery().next())
			throw new SQLException("No se ha podido modificar el cobro.\nPertenece a una remesa.");
		// Controlar si esta en un talon
		if (st_talon==null)
			st_talon = prepareStatement("SELECT COBRO FROM COBROSTAL WHERE COBRO=?");
		st_talon.setObject(1,cobro);
		if (st_talon.executeQuery().next())
			throw new SQLException("No se ha podido modificar el cobro.\nPertenece a un cheque o pagaré.");
	}

	private void updateClientPayments(ResultSet rs) throws SQLException {
		if (pago_act==null) {
			pago_act = new PAGOSPDT_ACTUALIZAR();
			pago_act.init(this);
		}
		// Sends the full amount with type "C" and a positive sign, the same sign COBROS_CALCULAR
		// uses when it creates a pending cobro (it negates the amount on deletion).
		pago_act.run("C",(Integer)rs.getObject("CLIENTE"),(BigDecimal)rs.getObject("IMPORTE"));
	}

	/**
	 * A group without an asiento needs no accounting change. Otherwise the COBROSG line is removed
	 * first, so that the rebuild in insertAsientoLines no longer finds this cobro among the
	 * group's members.
	 */
	private void reverseAsiento(Integer cobro,ResultSet rs) throws SQLException {
		Integer asiento = (Integer)rs.getObject("G.ASIENTO");
		if (asiento==null) return;
		Integer grupo = (Integer)rs.getObject("C.GRUPO");
		Integer concep = (Integer)rs.getObject("G.CONCEP");
		String contrap = rs.getString("G.CONTRAP");
		XDate fecha = (XDate)rs.getObject("A.FECHA");
		// Borrar linea del grupo
		deleteCobroGroups(cobro);
		// Borrar apuntes del asiento
		deleteApuntes(asiento);
		// Insertar nuevo asiento
		insertAsientoLines(grupo,asiento,concep,contrap,fecha);
	}

	private void deleteCobroGroups(Integer cobro) throws SQLException {
		if (st_del_grupo==null)
			st_del_grupo = prepareStatement("DELETE FROM COBROSG WHERE COBRO=?");
		st_del_grupo.setObject(1,cobro);
		if (st_del_grupo.executeUpdate()==0)
			throw new SQLException("No se ha podido modificar el cobro.");
	}

	private void insertAsientoLines(Integer grupo,Integer asiento,Integer concep,String contrap,XDate fecha) throws SQLException {
		if (st_grupo==null)
			st_grupo = prepareStatement(
				"SELECT CO.IMPORTE,CO.CAMBIO,CO.DOCUMENTO,CN.CUENTA"+
				" FROM COBROSG,COBROS CO,CLIENTES CL,CONTACTOS CN"+
				" WHERE COBRO=CO.CODIGO AND CO.CLIENTE=CL.CODIGO"+
				" AND CL.TIPO=CN.TIPO AND CL.CODIGO=CN.CODIGO"+
				" ORDER BY GRUPO INDEX GRUPO=?"
			);
		st_grupo.setObject(1,grupo);
		ResultSet rs = st_grupo.executeQuery();
		int i = 1;
		BigDecimal importe_contrap = CTES.CERO;
		while (rs.next()) {
			int c = 1;
			BigDecimal importe = rs.getBigDecimal(c++);
			BigDecimal cambio = rs.getBigDecimal(c++);
			String documento = rs.getString(c++);
			String cuenta = rs.getString(c++);
			BigDecimal valor_euros = importe.multiply(cambio).setScale(2,RoundingMode.HALF_UP);
			importe_contrap = importe_contrap.add(valor_euros);
			insertApunte(asiento,i++,fecha,cuenta,concep,documento,contrap,false,valor_euros);
		}
		// i is still 1 when no cobro is left in the group, so the asiento header is deleted
		// instead of writing a lone debit line.
		if (i>1)
			insertApunte(asiento,i,fecha,contrap,concep,null,null,true,importe_contrap);
		else
			deleteAsiento(asiento);
	}

	/**
	 * Every apunte of the asiento is loaded into the row from getRowAnt and removed through
	 * FRM_APUNTES with delete(false), working from the highest line number down.
	 */
	private void deleteApuntes(Integer asiento) throws SQLException {
		if (apuntes==null) {
			apuntes = new FRM_APUNTES();
			apuntes.init(this);
		}
		apuntes.configure();
		SQLRow rowAnt = apuntes.getRowAnt();
		if (st_apuntes==null)
			st_apuntes = prepareStatement("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
		st_apuntes.setObject(1,asiento);
		ResultSet rs = st_apuntes.executeQuery();
		while (rs.next()) {
			rowAnt.set(rs);
			apuntes.delete(false);
		}
	}

	private void insertApunte(
		Integer asiento
		,int linea
		,XDate fecha
		,String cuenta
		,Integer concep
		,String documento
		,String contrap
		,boolean esdebe
		,BigDecimal valor
	) throws SQLException {
		if (apuntes==null) {
			apuntes = new FRM_APUNTES();
			apuntes.init(this);
		}
		apuntes.configure();
		SQLRow row = apuntes.getRow();
		row.set("ASIENTO",asiento);
		row.set("LINEA",linea);
		row.set("FECHA",fecha);
		row.set("CUENTA",cuenta);
		row.set("CONCEP",concep);
		row.set("DOCUM",documento);
		row.set("CONTRAP",contrap);
		row.set("ESDEBE",esdebe);
		row.set("VALOR",valor);
		apuntes.insert();
	}

	private void deleteAsiento(Integer asiento) throws SQLException {
		if (st_del_asiento==null)
			st_del_asiento = prepareStatement("DELETE FROM ASIENTOS WHERE CODIGO=?");
		st_del_asiento.setObject(1,asiento);
		if (st_del_asiento.executeUpdate()==0)
			throw new SQLException("No se ha podido modificar el cobro.");
	}

	/**
	 * True when SYS.TABLES has at least one row with this name and creator 'DBA'.
	 */
	private boolean tableExists(String tableName) throws SQLException {
		if (st_tabla==null)
			st_tabla = prepareStatement("SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?");
		st_tabla.setObject(1,tableName);
		return st_tabla.executeQuery().next();
	}

	private void deleteCajasCobro(Integer cobro) throws SQLException {
		// Unlike the other deletes, removing zero CAJASCOB rows is not treated as an error.
		if (tableExists("CAJASCOB")) {
			if (st_cajas==null)
				st_cajas = prepareStatement("DELETE FROM CAJASCOB WHERE COBRO=?");
			st_cajas.setObject(1,cobro);
			st_cajas.executeUpdate();
		}
	}

	public void close() throws SQLException {
		close(st_situacion);
		st_situacion = null;
		close(st_cobro);
		st_cobro = null;
		close(st_del_grupo);
		st_del_grupo = null;
		close(st_remesa);
		st_remesa = null;
		close(st_grupo);
		st_grupo = null;
		close(st_apuntes);
		st_apuntes = null;
		close(st_del_asiento);
		st_del_asiento = null;
		close(st_tabla);
		st_tabla = null;
    close(st_cajas);
    st_cajas = null;
    close(st_talon);
    st_talon = null;
		close(apuntes);
		close(pago_act);
	}

}
