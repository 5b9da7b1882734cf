/*
 * Deletes an amortization record and the data tied to it by type and code, in order: its
 * accounting entries, its lines, its AMORDAT details, its documents, the record, its three
 * accounts and last the document files. The account codes are read first, while the record still
 * exists. Files are removed only after every database step has returned without throwing.
 * Statements and helpers are prepared on first use and kept until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.sql.call.FRM_DOCS;
import lib.util.XArray;

/**
 * Borrar una ficha de amortización.
 */
public class AMORTIZ_DELETE extends SQLProcedure {

	private PreparedStatement loadStmt;
	private PreparedStatement entriesQuery;
	private PreparedStatement lineDelete;
	private PreparedStatement detailDelete;
	private PreparedStatement amortizDelete;
	private PreparedStatement accountDelete;

	private FRM_ASIENTOS entries;
	private FRM_DOCS docs;
	
	// Execution.
	
	@Override
	public void run(XArray args) throws SQLException {
		// Inicializar.
		Iterator<Object> it = args.iterator();
		Integer typeKey = (Integer)it.next();
		Integer codeKey = (Integer)it.next();
		assert !it.hasNext();
		
		// Datos.
		ResultSet rs = loadAmortiz(typeKey, codeKey);
		String cuinmov = rs.getString("CUINMOV");
		String cuamacu = rs.getString("CUAMACU");
		String cudotac = rs.getString("CUDOTAC");
		
		// Borrar asientos.
		deleteEntries(typeKey, codeKey);
		
		// Borrar líneas.
		deleteLines(typeKey, codeKey);
		
		// Borrar datos.
		deleteDetails(typeKey, codeKey);

		// Borrar documentos.
		List files = deleteDocuments(typeKey, codeKey);
		
		// Borrar ficha de amortización.
		deleteAmortiz(typeKey, codeKey);
		
		// Borrar cuentas.
		deleteAccount(cuinmov);
		deleteAccount(cuamacu);
		deleteAccount(cudotac);

		// Borrar ficheros.
		docs.deleteFiles(files);
	}
	
	/**
	 * Reads the record with SELECT EXCLUSIVE and returns the result set already moved to its row.
	 */
	private ResultSet loadAmortiz(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if (loadStmt == null)
			loadStmt = prepareStatement("SELECT EXCLUSIVE CUINMOV,CUAMACU,CUDOTAC FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
		loadStmt.setObject(1, typeKey);
		loadStmt.setObject(2, codeKey);
		ResultSet rs = loadStmt.executeQuery();
		rs.next();
		return rs;
	}
	
	private void deleteEntries(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if (entriesQuery == null) {
			// Entry numbers come from those of the record's lines that have one; each entry is
			// deleted through FRM_ASIENTOS.
			entriesQuery = prepareStatement(
			  "SELECT ASIENTO FROM AMORLIN WHERE ASIENTO<>NULL " +
			  "ORDER BY TIPO,CODIGO " +
			  "INDEX TIPO=?,CODIGO=?"
			);
		}
		if (entries == null) {
			entries = new FRM_ASIENTOS();
			entries.init(this);
		}
		entries.configure();

		// Consulta.
		entriesQuery.setObject(1, typeKey);
		entriesQuery.setObject(2, codeKey);
		ResultSet rs = entriesQuery.executeQuery();

		// Borrar.
		while (rs.next()) {
			entries.select(rs.getObject("ASIENTO"));
			entries.delete();
		}
	}
	
	private void deleteLines(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if (lineDelete == null)
			lineDelete = prepareStatement("DELETE FROM AMORLIN WHERE TIPO=? AND CODIGO=?");	
		
		// Borrar.
		lineDelete.setObject(1, typeKey);
		lineDelete.setObject(2, codeKey);
		// A record with no lines is accepted here: the row count is not checked, unlike the
		// details and the record.
		lineDelete.executeUpdate();
	}
	
	private void deleteDetails(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if (detailDelete == null)
			detailDelete = prepareStatement("DELETE FROM AMORDAT WHERE TIPO=? AND CODIGO=?");
		
		// Borrar.
		detailDelete.setObject(1, typeKey);
		detailDelete.setObject(2, codeKey);
		// The record must have at least one detail row; none means the run throws before the
		// record itself is deleted.
		if (detailDelete.executeUpdate() == 0)
			throw new SQLException();
	}


	/**
	 * FRM_DOCS deletes the record's document rows and returns the list of files, which are removed
	 * only at the end of run.
	 */
	private List deleteDocuments(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if (docs == null) {
			docs = new FRM_DOCS();
			docs.init(this);
		}
		
		// Borrar.
		return docs.deleteDocs("AMORTIZ", "TIPO,CODIGO", typeKey, codeKey);
	}

	private void deleteAmortiz(Integer typeKey, Integer codeKey) throws SQLException {
		// Inicializar.
		if(amortizDelete == null)
			amortizDelete = prepareStatement("DELETE FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
		
		// Borrar.
		amortizDelete.setObject(1, typeKey);
		amortizDelete.setObject(2, codeKey);
		// Zero rows deleted means the record was not there, and the run stops before touching the
		// accounts.
		if (amortizDelete.executeUpdate() == 0)
			throw new SQLException();
	}
	
	private void deleteAccount(String code) throws SQLException {
		// Inicializar.
		if(accountDelete == null)
			accountDelete = prepareStatement("DELETE FROM CUENTAS WHERE CODIGO=?");
		
		// Borrar.
		try {
			// An exception from this delete is caught, so an account that cannot be removed does
			// not stop the remaining ones.
			accountDelete.setObject(1, code);
			accountDelete.executeUpdate();
		}
		catch (SQLException e) { }
	}
	
	// Close.
	
	@Override
	public void close() throws SQLException {
		// Statement fields are reset so the next run prepares them again; the helpers are closed
		// without resetting their fields.
		close(loadStmt);
		loadStmt = null;
		close(entriesQuery);
		entriesQuery = null;
		close(lineDelete);
		lineDelete = null;
		close(detailDelete);
		detailDelete = null;
		close(amortizDelete);
		amortizDelete = null;
		close(accountDelete);
		accountDelete = null;
		close(entries);
		close(docs);
	}

}
