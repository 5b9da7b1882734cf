/*
 * Posts depreciation up to a date for the record given by type and code, or with null keys when
 * only the first argument is passed. run loads period dates from PARCONT and journal and concept
 * from PARAMOR, checks the date, and starts AMORTIZ_CALCULAR. Each next call takes computed rows
 * from the calculator, adds their amount to AMORTIZ.ACUMULADA, sets FECHAFIN, optionally writes a
 * two-line journal entry, and inserts an AMORLIN line. It returns a progress row after more than a
 * second of work and null when finished, so callers loop until null.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AMORTIZ_REALIZAR extends SQLResultSetProcedure implements CTES {

	private PreparedStatement sentenciaUpdateAmortiz;
	private PreparedStatement sentenciaInsertAmorlin;
	private SQLResultSetProcedure procedimientoResultado;
	private AMORTIZ_CALCULAR calculador;
	private FRM_ASIENTOS asientos;
	private FRM_APUNTES apuntes;

	private XDate fechaEjercicioInicio;
	private XDate fechaEjercicioCierre12;
	private XDate fechaEjercicioCierre13;
	private Integer diario;
	private Integer concepto;

	private boolean generarAsientos;
	private XDate fechaRealizacion;
	private XDate fechaUltimaAmortizacion;

	/**
	 * The static block runs when the class is initialised, before any instance exists, so the
	 * FICHA column is present when this row is built.
	 */
	private final SQLRow filaResultado = newReturnRow(tipoFilaResultado);
	private final static SQLRowType tipoFilaResultado = new SQLRowType();
	static {
		tipoFilaResultado.add("FICHA", Types.CHAR);
	}

	@Override
	public void run(XArray par) throws SQLException {
		Iterator<Object> p = par.iterator();
		// The first argument selects journal entry generation; type, code, date and the fix-last
		// flag follow only together.
		boolean generar = (Boolean) p.next();

		Integer tipo = null;
		Integer codigo = null;
		XDate fecha = null;
		boolean fijarUltima = false;
		if (p.hasNext()) {
			tipo = (Integer) p.next();
			codigo = (Integer) p.next();
			fecha = (XDate) p.next();
			fijarUltima = (Boolean) p.next();
			assert !p.hasNext();
		}
		run(generar, tipo, codigo, fecha, fijarUltima);
	}

	public void run(boolean generar, Integer tipo, Integer codigo, XDate fecha, boolean fijarUltima) throws SQLException {
		cargarParametros();
		generarAsientos = generar;
		// A null date means period date 12; with fijarUltima set, the posting date is also written
		// as the record's last depreciation date.
		fechaRealizacion = fecha == null ? fechaEjercicioCierre12 : fecha;
		fechaUltimaAmortizacion = fijarUltima ? fechaRealizacion : null;
		validarFecha();
		prepararSentencias();
		calculador.run(true, fechaRealizacion, tipo, codigo, null, null);
	}

	private void cargarParametros() throws SQLException {
		// A non-null concept marks the parameters as loaded, so the two parameter queries run once
		// per instance.
		if (concepto != null) {
			return;
		}

		Statement sentencia = createStatement();
		try {
			ResultSet resultado = sentencia.executeQuery("SELECT FECHA0,FECHA12,FECHA13 FROM PARCONT WHERE CODIGO=1");
			resultado.next();
			fechaEjercicioInicio = (XDate) resultado.getObject(1);
			fechaEjercicioCierre12 = (XDate) resultado.getObject(2);
			fechaEjercicioCierre13 = (XDate) resultado.getObject(3);

			resultado = sentencia.executeQuery("SELECT DIARIO,CONCEPTO FROM PARAMOR WHERE CODIGO=1");
			resultado.next();
			diario = (Integer) resultado.getObject("DIARIO");
			concepto = (Integer) resultado.getObject("CONCEPTO");

		} finally {
			sentencia.close();
		}
	}

	private void validarFecha() throws SQLException {
		// Both bounds are inclusive: any date from FECHA0 to FECHA13 passes.
		if (fechaRealizacion.compareTo(fechaEjercicioInicio) >= 0 && fechaRealizacion.compareTo(fechaEjercicioCierre13) <= 0) {
			return;
		}
		throw new SQLException("La fecha de amortización debe estar comprendida entre '" + fechaEjercicioInicio.getDMY()
				+ "' y '" + fechaEjercicioCierre13.getDMY() + "'.");
	}

	private void prepararSentencias() throws SQLException {
		if (sentenciaUpdateAmortiz == null) {
			sentenciaUpdateAmortiz = prepareStatement("UPDATE AMORTIZ SET FECHAFIN=?,ACUMULADA=ACUMULADA+? WHERE TIPO=? AND CODIGO=?");
		}
		if (sentenciaInsertAmorlin == null) {
			sentenciaInsertAmorlin = prepareStatement("INSERT INTO AMORLIN (TIPO,CODIGO,FECHAINI,FECHA,BASE,FACTOR,DIAS,IMPORTE,ASIENTO) VALUES (?,?,?,?,?,?,?,?,?)");
		}
		if (calculador == null) {
			calculador = new AMORTIZ_CALCULAR();
			calculador.init(this);
		}
	}

	private Integer insertarAsiento(String cuentaA, String cuentaB, Integer tipo, Integer codigo, BigDecimal importe) throws SQLException {
		// Without generation no entry is written and AMORLIN.ASIENTO receives null.
		if (!generarAsientos) {
			return null;
		}
		if (asientos == null) {
			asientos = new FRM_ASIENTOS();
			asientos.init(this);
		}
		asientos.configure();
		SQLRow asiento = asientos.getRow();
		asiento.set("FECHA", fechaRealizacion);
		asiento.set("DIARIO", diario);
		asientos.insert();
		Integer anotacion = (Integer) asiento.get("CODIGO");
		final String descripcion = "Ficha: " + tipo + "/" + codigo;
		insertarApunte(anotacion, 1, cuentaB, concepto, descripcion, cuentaA, true, importe);
		insertarApunte(anotacion, 2, cuentaA, concepto, descripcion, cuentaB, false, importe);
		return anotacion;
	}

	private void insertarApunte(Integer asiento, int linea, String cuenta, Integer concep, String docum, String contra,
			boolean esDebe, BigDecimal valor) throws SQLException {
		if (apuntes == null) {
			apuntes = new FRM_APUNTES();
			apuntes.init(this);
		}
		apuntes.configure();
		SQLRow apunte = apuntes.getRow();
		apunte.set("ASIENTO", asiento);
		apunte.set("LINEA", linea);
		apunte.set("FECHA", fechaRealizacion);
		apunte.set("CUENTA", cuenta);
		apunte.set("CONCEP", concep);
		apunte.set("DOCUM", docum);
		apunte.set("CONTRAP", contra);
		apunte.set("ESDEBE", esDebe);
		apunte.set("VALOR", valor);
		apuntes.insert();
	}

	@Override
	public SQLRow next() throws SQLException {
		SQLRow amortiz;
		Integer tipo;
		Integer codigo;
		Integer asiento;
		long t = System.currentTimeMillis();
		while ((amortiz = calculador.next()) != null) {
			tipo = (Integer) amortiz.get("TIPO");
			codigo = (Integer) amortiz.get("CODIGO");
			XDate fechaFinal = fechaUltimaAmortizacion;
			XDate fecha = amortiz.getDate("FECHA");
			// A computed row dated after the posting date aborts the whole run.
			if (fecha.compareTo(fechaRealizacion) > 0) {
				throw new SQLException(fecha + " > " + fechaRealizacion + "\n" + amortiz);
			}
			// Si se ha completado una ficha o se ha elegido indicar la última fecha de amortización, actualizar AMORTIZ.FECHAFIN
			if (amortiz.getBigDecimal("PENDIENTE").signum() == 0 || fechaFinal != null && fechaFinal.compareTo(fecha) > 0) {
				fechaFinal = fecha;
			}
			int i = 1;
			sentenciaUpdateAmortiz.setObject(i++, fechaFinal);
			sentenciaUpdateAmortiz.setObject(i++, amortiz.get("IMPORTE"));
			sentenciaUpdateAmortiz.setObject(i++, tipo);
			sentenciaUpdateAmortiz.setObject(i++, codigo);
			// Zero rows means the AMORTIZ header for this key is missing.
			if (sentenciaUpdateAmortiz.executeUpdate() == 0) {
				throw new SQLException();
			}
			// Generar el asiento contable de la amortización, si se ha pedido
			asiento = insertarAsiento(amortiz.getString("CUAMACU"), amortiz.getString("CUDOTAC"), tipo, codigo, amortiz.getBigDecimal("IMPORTE"));
			i = 1;
			sentenciaInsertAmorlin.setObject(i++, tipo);
			sentenciaInsertAmorlin.setObject(i++, codigo);
			sentenciaInsertAmorlin.setObject(i++, amortiz.get("FECHAINI"));
			sentenciaInsertAmorlin.setObject(i++, fecha);
			sentenciaInsertAmorlin.setObject(i++, amortiz.get("BASE"));
			sentenciaInsertAmorlin.setObject(i++, amortiz.get("FACTOR"));
			sentenciaInsertAmorlin.setObject(i++, amortiz.get("DIAS"));
			sentenciaInsertAmorlin.setObject(i++, amortiz.get("IMPORTE"));
			sentenciaInsertAmorlin.setObject(i++, asiento);
			sentenciaInsertAmorlin.executeUpdate();
			// t is taken at the start of the call; once more than 1000 ms have passed, the row
			// "tipo : codigo" is returned and the calculator resumes from the next row on the
			// following call.
			if (System.currentTimeMillis() - t > 1000) {
				filaResultado.set(1, tipo + " : " + codigo);
				return filaResultado;
			}
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		close(sentenciaUpdateAmortiz);
		sentenciaUpdateAmortiz = null;
		close(sentenciaInsertAmorlin);
		sentenciaInsertAmorlin = null;
		close(procedimientoResultado);
		close(calculador);
		close(asientos);
		close(apuntes);
	}

}
