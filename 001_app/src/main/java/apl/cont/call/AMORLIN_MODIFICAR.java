/*
 * Changes the amount of one line of a linear amortization and carries the change into the record's
 * accumulated total and its accounting entry. The steps run in a fixed order: touch the record,
 * validate it, read the line's current amount and entry, write the new amount, add the difference
 * to the accumulated total, then rewrite or delete the entry lines. The old amount that loadLine
 * keeps in a field is what the later steps subtract and match on, so loadLine must run before
 * updateAmount overwrites the line. Statements and helper procedures are prepared on first use and
 * kept until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Modificar una línea de amortización.
 */
public class AMORLIN_MODIFICAR extends SQLProcedure {
	
	/**
	 * Line amount before the change, set by loadLine; used afterwards for the difference added to
	 * ACUMULADA and to find matching entry lines.
	 */
	private BigDecimal amount;
	/**
	 * Entry number of the line; null when the line has no entry, and then updateEntries does
	 * nothing.
	 */
	private Integer entryId;
	/**
	 * Record row returned by AMORTIZ_SELECT, not the AMORLIN line itself.
	 */
	private SQLRow line;
	
	private PreparedStatement amortizUpdate;
	private PreparedStatement lineSelect;
	private PreparedStatement lineUpdate;
	private PreparedStatement accumUpdate;
	private PreparedStatement entriesSelect;
	private PreparedStatement entriesDelete;
	
	private AMORTIZ_SELECT amortizSelect;
	private FRM_APUNTES apuntes;
	
	// Execution.
	
	@Override
	public void run(XArray args) throws SQLException {
		Iterator<Object> it = args.iterator();
		Integer typeKey = (Integer)it.next();
		Integer codeKey = (Integer)it.next();
		XDate date0 = XDate.get(it.next());
		XDate date = XDate.get(it.next());
		BigDecimal newAmount = (BigDecimal)it.next();
		assert !it.hasNext();
		
		// Update amortization.
		touchAmortiz(typeKey, codeKey);
		
		// Verify.
		validateLine(typeKey, codeKey, date0, newAmount);
		
		// Load line data.
		loadLine(typeKey, codeKey, date0, date);
		
		// Update Amunt.
		updateAmount(typeKey, codeKey, date0, date, newAmount);
		
		// Update accumulated.
		updateAccumulated(typeKey, codeKey, newAmount);
		
		// Apuntes.
		updateEntries(newAmount);
	}
	
	private void touchAmortiz(Integer typeKey, Integer codeKey) throws SQLException {
		// Initialize.
		if (amortizUpdate == null) {
			amortizUpdate = prepareStatement(
			  "UPDATE AMORTIZ" +
			  " WHERE TIPO=? AND CODIGO=?"
			);
		}
		
		// Update.
		amortizUpdate.setObject(1, typeKey);
		amortizUpdate.setObject(2, codeKey);
		// Zero rows updated means no record with this type and code, so the run stops before any
		// change.
		if (amortizUpdate.executeUpdate() == 0)
			throw new SQLException();
	}
	
	private void validateLine(Integer typeKey, Integer codeKey, XDate date0, BigDecimal newAmount) throws SQLException {
		// Initialize.
		if (amortizSelect == null) {
			amortizSelect = new AMORTIZ_SELECT();
			amortizSelect.init(this);
		}
		
		// Get amortization.
		amortizSelect.run(typeKey, codeKey);
		line = amortizSelect.next();
		
		// Verify.
		if (date0.compareTo(line.getDate("FECHAINI")) != 0)
			throw new SQLException("No se puede modificar el importe porque la línea no pertenece a la última modificación.");
		if (line.getInt("METODO") != 1)
			throw new SQLException("No se puede modificar el importe de la línea porque la amortización no es lineal.");
		if (newAmount.compareTo(line.getBigDecimal("PENDIENTE")) >= 0)
			throw new SQLException("El importe de la lína debe ser inferior al pendiente.");
		if (!line.isNull("FECHAFIN"))
			throw new SQLException("La ficha de amortización está finalizada.");
	}
	
	private void loadLine(Integer typeKey, Integer codeKey, XDate date0, XDate date) throws SQLException {
		// Initialize.
		if (lineSelect == null) {
			lineSelect = prepareStatement(
			  "SELECT EXCLUSIVE IMPORTE,ASIENTO " +
			  "FROM AMORLIN " +
			  "WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?"
			);
		}
		
		// Query.
		int icol = 1;
		lineSelect.setObject(icol++, typeKey);
		lineSelect.setObject(icol++, codeKey);
		lineSelect.setObject(icol++, date0);
		lineSelect.setObject(icol++, date);
		ResultSet rs = lineSelect.executeQuery();
		rs.next();
		
		// Initialize.
		amount = rs.getBigDecimal(1);
		entryId = (Integer)rs.getObject(2);
	}
	
	private void updateAmount(Integer typeKey, Integer codeKey, XDate date0, XDate date, BigDecimal newAmount) throws SQLException {
		// Initialize.
		if (lineUpdate == null) {
			lineUpdate = prepareStatement(
			  "UPDATE AMORLIN " +
			  "SET IMPORTE=? " +
			  "WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?"
			);
		}
		
		// Update Amunt.
		int icol = 1;
		lineUpdate.setObject(icol++, newAmount);
		lineUpdate.setObject(icol++, typeKey);
		lineUpdate.setObject(icol++, codeKey);
		lineUpdate.setObject(icol++, date0);
		lineUpdate.setObject(icol++, date);
		if (lineUpdate.executeUpdate() == 0)
			throw new SQLException();
	}
	
	private void updateAccumulated(Integer typeKey, Integer codeKey, BigDecimal newAmount) throws SQLException {
		// Initialize.
		if (accumUpdate == null) {
			accumUpdate = prepareStatement(
			  "UPDATE AMORTIZ " +
			  "SET ACUMULADA=ACUMULADA+? " +
			  "WHERE TIPO=? AND CODIGO=?"
			);
		}
		
		// Update accumulated.
		int icol = 1;
		// Adds the difference between the new and old amounts: old 1000 and new 800 give ACUMULADA
		// plus -200.
		accumUpdate.setObject(icol++, newAmount.subtract(amount));
		accumUpdate.setObject(icol++, typeKey);
		accumUpdate.setObject(icol++, codeKey);
		if (accumUpdate.executeUpdate() == 0)
			throw new SQLException();
	}
	
	private void updateEntries(BigDecimal newAmount) throws SQLException {
		// Verify.
		if (entryId == null)
			return;
		
		// Initialize.
		if (apuntes == null) {
			apuntes = new FRM_APUNTES();
			apuntes.init(this);
		}
		apuntes.configure();
		if (entriesSelect == null) {
			// Finds the lines of the line's entry whose value equals the old amount, walking them
			// from the last line backwards.
			entriesSelect = prepareStatement(
			  "SELECT LINEA " +
			  "FROM APUNTES " +
			  "WHERE VALOR=? " +
			  "ORDER BY ASIENTO DESC,LINEA DESC " + 
			  "INDEX ASIENTO=?"
			);
		}
		
		// Query.
		entriesSelect.setObject(1, amount);
		entriesSelect.setObject(2, entryId);
		ResultSet rs = entriesSelect.executeQuery();
		
		// Update.
		while (rs.next()) {
			apuntes.select(entryId, rs.getObject("LINEA"));
			// A new amount of zero removes each matching entry line; any other amount replaces its
			// value.
			if (newAmount.signum() == 0)
				apuntes.delete();
			else {
				apuntes.getRow().set("VALOR", newAmount);
				apuntes.update();
			}
		}
		
		// Delete Entry.
		if (newAmount.signum() == 0) {
			if (entriesDelete == null) {
				entriesDelete = prepareStatement(
					"DELETE FROM ASIENTOS WHERE CODIGO=?"
				);
			}
			try {
				entriesDelete.setObject(1, entryId);
				entriesDelete.executeUpdate();
			}
			catch (SQLException e) { }
		}
	}
	
	// Close.
	
	@Override
	public void close() throws SQLException {
		// Statement fields are reset so the next run prepares them again.
		close(amortizUpdate);
		amortizUpdate = null;
		close(lineSelect);
		lineSelect = null;
		close(lineUpdate);
		lineUpdate = null;
		close(accumUpdate);
		accumUpdate = null;
		close(entriesSelect);
		entriesSelect = null;
		close(entriesDelete);
		entriesDelete = null;
		close(amortizSelect);
		close(apuntes);
	}
	
}
