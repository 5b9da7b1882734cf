/*
 * Changes or reverts the depreciation parameters of one asset record, identified by type and code.
 * run reads the newest AMORDAT row and the AMORTIZ header, then takes one of two paths. With new
 * values it applies them. With only the two keys it removes the newest AMORDAT row. When the
 * newest row uses method 5, an edit rewrites its amounts in place. Otherwise the edit is checked
 * against posted AMORLIN lines and accumulated depreciation, depreciation up to the day before the
 * new start is posted through AMORTIZ_REALIZAR, and a new AMORDAT row is inserted. Queries,
 * statements and helper procedures are built lazily, reused across calls and released in close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AMORTIZ_MODIFICAR extends SQLProcedure {

	private Integer tipo;
	private Integer codigo;

	private Integer metodo;
	/**
	 * fechaInicio is the start date of the new parameters, or in the undo path the start of the
	 * row being removed; fechaInicioOriginal is the start of the row being edited and is null when
	 * undoing.
	 */
	private XDate fechaInicio;
	private XDate fechaInicioOriginal;
	private BigDecimal costeInicial;
	private BigDecimal valorResidual;
	private BigDecimal coeficiente;
	private BigDecimal porcentaje;
	private boolean acumularImpuesto;

	/**
	 * First row returned by AMORTIZ_SELECT for this record; supplies FECHAPFIN and ACUMULADA to
	 * the edit checks.
	 */
	private SQLRow filaSeleccionada;
	private SQLQuery consultaAmortiz;
	private SQLQuery consultaAmorDat;
	private SQLQuery consultaAmorLin;
	private PreparedStatement sentenciaInsertAmorDat;
	private PreparedStatement sentenciaUpdateCostes;
	private PreparedStatement sentenciaDeleteAmorDat;
	private PARCONT parcont;
	private AMORTIZ_SELECT seleccionAmortiz;
	private AMORTIZ_REALIZAR realizador;
	private AMORTIZ_DESHACER deshacedor;

	@Override
	public void run(XArray par) throws SQLException {
		// Arguments are type and code, optionally followed by eight values in this fixed order;
		// with only the two keys the call undoes the last modification.
		Iterator<Object> p = par.iterator();
		tipo = (Integer) p.next();
		codigo = (Integer) p.next();
		// cargarDatos must run first, because the finished-record check in cargarAmortizacion
		// reads METODO from consultaAmorDat.
		cargarDatos();
		cargarAmortizacion();
		if (p.hasNext()) {
			fechaInicioOriginal = XDate.get(p.next());
			metodo = (Integer) p.next();
			fechaInicio = XDate.get(p.next());
			costeInicial = (BigDecimal) p.next();
			valorResidual = (BigDecimal) p.next();
			coeficiente = (BigDecimal) p.next();
			porcentaje = (BigDecimal) p.next();
			acumularImpuesto = (Boolean) p.next();
			assert !p.hasNext();
			// Only method, cost, residual, coefficient and percentage are compared, so a call that
			// changes nothing but the start date or acumularImpuesto writes nothing.
			if (datosModificados()) {
				if (consultaAmorDat.getInt("METODO") == 5) {
					// Cuando es un método 5 y se modifica el coste o valor residual
					// actualizar directamente la linea de amordat.
					actualizarCostes();
				} else {
					recalcularAmortizacion();
				}
			}
		} else {
			// Deshacer la última modificación
			fechaInicioOriginal = null;
			metodo = null;
			// Taking the start date of the newest AMORDAT row makes eliminarAmorDat delete exactly
			// that row.
			fechaInicio = consultaAmorDat.getDate("FECHAINI");
			porcentaje = null;
			coeficiente = null;
			valorResidual = null;
			costeInicial = null;
			deshacerModificacion();
		}
	}

	private void cargarAmortizacion() throws SQLException {
		if (consultaAmortiz == null) {
			consultaAmortiz = newQuery("SELECT EXCLUSIVE FECHAFIN,ACUMULADA FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
		}
		// consultaAmortiz keeps these parameters, so insertarAmorDat can rerun it without setting
		// them again.
		consultaAmortiz.set(1, tipo);
		consultaAmortiz.set(2, codigo);
		consultaAmortiz.run();
		// A finished record, one with FECHAFIN set, may still be edited when its newest method is
		// 5.
		if (consultaAmortiz.get("FECHAFIN") != null && consultaAmorDat.getInt("METODO") != 5) {
			throw new SQLException("No se puede modificar la ficha de amortización porque está finalizada.");
		}
		if (seleccionAmortiz == null) {
			seleccionAmortiz = new AMORTIZ_SELECT();
			seleccionAmortiz.init(this);
		}
		seleccionAmortiz.run(tipo, codigo);
		filaSeleccionada = seleccionAmortiz.next();
	}

	private void cargarDatos() throws SQLException {
		if (consultaAmorDat == null) {
			// Sorting descending by start date makes the current row the most recent AMORDAT
			// entry; hasRowAfter then tells the undo path whether an older entry exists.
			consultaAmorDat = newQuery("SELECT FECHAINI,METODO,COSTEINI,RESIDUAL,COEF,PORCENT,ACUMIMP FROM AMORDAT ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC INDEX TIPO=?,CODIGO=?");
			consultaAmorDat.setFetchSize(1);
		}
		consultaAmorDat.set(1, tipo);
		consultaAmorDat.set(2, codigo);
		consultaAmorDat.run();
	}

	private boolean datosModificados() {
		return (!equals(metodo, consultaAmorDat.getInt("METODO"))
			|| !equals(costeInicial, consultaAmorDat.getBigDecimal("COSTEINI"))
			|| !equals(valorResidual, consultaAmorDat.getBigDecimal("RESIDUAL"))
			|| !equals(coeficiente, consultaAmorDat.getBigDecimal("COEF"))
			|| !equals(porcentaje, consultaAmorDat.getBigDecimal("PORCENT")));
	}

	private void actualizarCostes() throws SQLException {
		assert metodo == 5;
		assert fechaInicioOriginal.equals(fechaInicio);
		if (sentenciaUpdateCostes == null) {
			sentenciaUpdateCostes = prepareStatement("UPDATE AMORDAT SET COSTEINI=?,RESIDUAL=? WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
		}
		int i = 1;
		sentenciaUpdateCostes.setObject(i++, costeInicial);
		sentenciaUpdateCostes.setObject(i++, costeInicial);
		sentenciaUpdateCostes.setObject(i++, tipo);
		sentenciaUpdateCostes.setObject(i++, codigo);
		sentenciaUpdateCostes.setObject(i++, fechaInicioOriginal);
		// Zero rows updated means no AMORDAT row has the original start date.
		if (sentenciaUpdateCostes.executeUpdate() == 0) {
			throw new SQLException("No se ha podido modificar la ficha de amortización");
		}
	}

	private void recalcularAmortizacion() throws SQLException {
		// All checks come before any write, so a rejected change leaves the data untouched; the
		// delete precedes the insert so a row with the same start date is replaced instead of kept
		// beside the new one.
		comprobarLineasAmortizadas();
		comprobarDiferenciaCoste();
		eliminarSiInicioCoincide();
		regenerarLineas();
		insertarAmorDat();
	}

	private void comprobarLineasAmortizadas() throws SQLException {
		if (consultaAmorLin == null) {
			consultaAmorLin = newQuery("SELECT FECHA FROM AMORLIN ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
			consultaAmorLin.setFetchSize(1);
		}
		consultaAmorLin.set(1, tipo);
		consultaAmorLin.set(2, codigo);
		consultaAmorLin.run();
		// Only the first AMORLIN line returned is checked, against both the new start and the
		// planned end date.
		if (consultaAmorLin.hasNext()) {
			XDate fecha = consultaAmorLin.getDate("FECHA");
			if (fecha.compareTo(fechaInicio) >= 0) {
				throw new SQLException("No se puede modificar la ficha porque ya se ha amortizado en este ejercicio.");
			}
			if (fecha.compareTo(filaSeleccionada.getDate("FECHAPFIN")) >= 0) {
				throw new SQLException("La ficha ya se ha amortizado hasta una fecha posterior a la fecha prevista de finalización");
			}
		}
	}

	private void comprobarDiferenciaCoste() throws SQLException {
		// Example: cost 1000 and residual 200 leave 800; accumulated depreciation of 800 or more
		// is rejected, 799 passes.
		if (costeInicial.subtract(valorResidual).compareTo(filaSeleccionada.getBigDecimal("ACUMULADA")) <= 0) {
			throw new SQLException("La diferencia entre el coste inicial y el valor residual debe superar la amortización acumulada.");
		}
	}

	private void eliminarSiInicioCoincide() throws SQLException {
		// When the new start equals period date 0 or the original start, the old row with that
		// date is removed before the new one is inserted.
		if (fechaInicio.compareTo(getFechaEjercicio(0)) == 0 || fechaInicio.compareTo(fechaInicioOriginal) == 0) {
			eliminarAmorDat();
		}
	}

	private boolean eliminarAmorDat() throws SQLException {
		if (sentenciaDeleteAmorDat == null) {
			sentenciaDeleteAmorDat = prepareStatement("DELETE FROM AMORDAT WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
		}
		sentenciaDeleteAmorDat.setObject(1, tipo);
		sentenciaDeleteAmorDat.setObject(2, codigo);
		sentenciaDeleteAmorDat.setObject(3, fechaInicio);
		// Returns true when a row was deleted; the undo path treats false as a failure.
		return sentenciaDeleteAmorDat.executeUpdate() != 0;
	}

	private XDate getFechaEjercicio(int ejercicio) throws SQLException {
		if (parcont == null) {
			parcont = new PARCONT();
			parcont.init(this);
		}
		return parcont.getFecha(ejercicio);
	}

	private void regenerarLineas() throws SQLException {
		// Lines are posted only when the new start is later than both period date 0 and the
		// original start, so the old parameters cover every day before the change.
		if (fechaInicio.compareTo(getFechaEjercicio(0)) > 0 && fechaInicio.compareTo(fechaInicioOriginal) > 0) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(fechaInicio);
			gc.add(GregorianCalendar.DATE, -1);
			XDate fechaCorte = new XDate(gc.getTime());
			if (realizador == null) {
				realizador = new AMORTIZ_REALIZAR();
				realizador.init(this);
			}
			// Beyond period date 12 the posting runs in two steps, first up to date 12 and then up
			// to the cut date.
			if (fechaCorte.compareTo(getFechaEjercicio(12)) > 0) {
				realizador.run(acumularImpuesto, tipo, codigo, getFechaEjercicio(12), false);
				// Each next call writes depreciation lines and returns null once all are done, so
				// the empty loop drains the run.
				while (realizador.next() != null) {
				}
			}
			realizador.run(acumularImpuesto, tipo, codigo, fechaCorte, false);
			while (realizador.next() != null) {
			}
		}
	}

	private void insertarAmorDat() throws SQLException {
		// Rerun to see FECHAFIN and ACUMULADA after regenerarLineas; if the record became
		// finished, the change is rejected.
		consultaAmortiz.run();
		boolean finalizada = consultaAmortiz.get("FECHAFIN") != null;
		BigDecimal acumulada = consultaAmortiz.getBigDecimal("ACUMULADA");
		if (finalizada) {
			throw new SQLException("No se puede modificar la ficha después de la fecha prevista de finalización.");
		}
		if (sentenciaInsertAmorDat == null) {
			sentenciaInsertAmorDat = prepareInsert("AMORDAT", "TIPO", "CODIGO", "FECHAINI", "METODO", "COSTEINI", "RESIDUAL", "COEF", "PORCENT", "ACUMIMP");
		}
		BigDecimal coef = AMORTIZ_SELECT.ajustarCoef(metodo, coeficiente);
		int i = 1;
		sentenciaInsertAmorDat.setObject(i++, tipo);
		sentenciaInsertAmorDat.setObject(i++, codigo);
		sentenciaInsertAmorDat.setObject(i++, fechaInicio);
		sentenciaInsertAmorDat.setObject(i++, metodo);
		sentenciaInsertAmorDat.setObject(i++, costeInicial);
		sentenciaInsertAmorDat.setObject(i++, valorResidual);
		sentenciaInsertAmorDat.setObject(i++, coef);
		sentenciaInsertAmorDat.setObject(i++, porcentaje);
		// ACUMIMP stores the accumulated amount at insert time; the undo path compares it with
		// ACUMULADA to detect later depreciation.
		sentenciaInsertAmorDat.setObject(i++, acumulada);
		sentenciaInsertAmorDat.executeUpdate();
	}
	
	private void deshacerModificacion() throws SQLException {
		// Example: ACUMIMP 500 and ACUMULADA 650 give 150, so the undo is refused because
		// depreciation was posted under these data.
		BigDecimal diferenciaImporte = consultaAmorDat.getBigDecimal("ACUMIMP").subtract(consultaAmortiz.getBigDecimal("ACUMULADA"));
		if (!consultaAmorDat.hasRowAfter()) {
			throw new SQLException("No se puede anular la última modificación porque la ficha no sería válida.");
		} else if (diferenciaImporte.signum() != 0) {
			throw new SQLException("No se puede anular la última modificación porque ya se ha amortizado con sus datos.");
		} else if (fechaInicio.compareTo(getFechaEjercicio(0)) < 0) {
			throw new SQLException("No se puede anular la última modificación porque no pertenece al ejercicio actual.");
		} else if (!eliminarAmorDat()) {
			throw new SQLException("No se ha podido anular la última modificación en los datos de la amortización.");
		}
		// Regenerar lineas amorlin con la modificación deshecha
		if (fechaInicio.compareTo(getFechaEjercicio(0)) > 0) {
			if (deshacedor == null) {
				deshacedor = new AMORTIZ_DESHACER();
				deshacedor.init(this);
			}
			deshacedor.run(tipo, codigo);
		}
	}

	@Override
	public void close() throws SQLException {
		// Queries and statements are set to null so the next run builds them again.
		close(consultaAmortiz);
		consultaAmortiz = null;
		close(consultaAmorDat);
		consultaAmorDat = null;
		close(consultaAmorLin);
		consultaAmorLin = null;
		close(sentenciaInsertAmorDat);
		sentenciaInsertAmorDat = null;
		close(sentenciaUpdateCostes);
		sentenciaUpdateCostes = null;
		close(sentenciaDeleteAmorDat);
		sentenciaDeleteAmorDat = null;
		close(parcont);
		close(seleccionAmortiz);
		close(realizador);
		close(deshacedor);
	}

}
