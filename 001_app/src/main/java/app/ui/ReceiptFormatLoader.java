/*
 * Reads the receipt format whose code is FORMATO in params and copies the row's column names and
 * values into formatRecord. It runs as a background task. The constructor hands listBase to
 * BackgroundTask as its message context, while the connection comes from context's owner.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Loads the chosen receipt format, with its signature logo, logo and letterhead, into formatRecord as a
 * single record whose columns follow the select list.
 */
class ReceiptFormatLoader extends BackgroundTask {
	/**
	 * Supplies FORMATO, the only value bound into the query.
	 */
	final Row params;
	final Row formatRecord;
	final ReceiptPrintReport context;

	ReceiptFormatLoader (final ReceiptPrintReport context, final ReportBase listBase, final Row params,
			final Row formatRecord) {

		super (listBase);
		this.context = context;
		this.params = params;
		this.formatRecord = formatRecord;
	}


	@Override
	public void perform() throws SQLException {
		PreparedStatement statement;
		ResultSet rs;
		ResultSetMetaData metaData;
		int columnCount, index;

		// The format row is joined to LOGOTIPOS twice, as F for the signature logo and L for the
		// logo, and to MEMBRETES as M for the letterhead texts.
		statement = this.context.getOwner ().getConnection ().prepareStatement (
				"SELECT DOCUMENTO,LOCALIDAD,LOCALIDADV,IMPORTE,FECHADOC,FECHAVEN," +
				"IMPTXT,IMPTXTN,DOMIPAGO,CUENTA,CLAUSULAS,CLAUSULASV,CLIENTE,XCUENTA," +
				"XCLAUSULAS,XCLIENTE,FIRMA,LOGOFIRMA,LOGOTIPO,MEMBRETE," +
				"COPIA,LENGUAJE,FFECHA,COMADECIMAL,PAGANCHURA,PAGALTURA,PAGMARSUP," +
				"PAGMARIZQ,PAGMARINF,PAGMARDER,PAGFILAS,PAGSEPAR,COLORORG,COLORCOP," +
				"DUPLEX,F.IMAGEN,L.IMAGEN,M.MEMBRETN,M.MEMBRETR " +
				"FROM FORRECIBOS,LOGOTIPOS F,LOGOTIPOS L,MEMBRETES M " +
				"WHERE CODIGO=? AND MEMBRETE=M.CODIGO AND LOGOTIPO=L.CODIGO AND " +
				"LOGOFIRMA=F.CODIGO");
		try {
			statement.setObject (1, this.params.getValueByName ("FORMATO"));
			rs = statement.executeQuery ();
			// Only the first row of the result is read.
			rs.next ();
			metaData = rs.getMetaData ();
			columnCount = metaData.getColumnCount ();
			// All column names are added before any value is set, and both loops walk the same
			// positions, so each value is stored at the position of the column named for it.
			for (index = 1; index <= columnCount; index++)
				this.formatRecord.addColumn (metaData.getColumnName (index));
			for (index = 1; index <= columnCount; index++)
				this.formatRecord.setValue (index, rs.getObject (index));
		} finally {
			// Closing the statement also closes its result set.
			statement.close ();
		}
	}
}
