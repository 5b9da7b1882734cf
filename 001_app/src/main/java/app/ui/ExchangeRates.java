package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
	Contiene un método para obtener la cotización de una moneda.
*/

public class ExchangeRates {

	/**
		Obtiene la cotización de una divisa y la fecha de dicha cotización.
		@param connection La conexión a la base de datos.
		@param currencyNumber El código de la divisa.
		@param date La fecha de referencia.
		@param rate Donde se deposita la cotización, o null si no hay ninguna.
		@param exchangeDate Donde se deposita la fecha de la cotización, o null si no hay ninguna cotización.
	*/

	public static void loadExchangeRate(Connection connection, Integer currencyNumber, XDate date, lib.util.Holder rate, lib.util.Holder exchangeDate) throws SQLException {
		// Only the first row is read, so a fetch size of one is enough. The currency is bound
		// first and the date second.
		PreparedStatement stmt = connection.prepareStatement("SELECT CAMBIO,FECHA FROM CAMBIOS ORDER BY MONEDA DESC,FECHA DESC INDEX MONEDA=?,FECHA>?");
		try {
			stmt.setObject(1, currencyNumber);
			stmt.setObject(2, date);
			stmt.setFetchSize(1);
			ResultSet result = stmt.executeQuery();
			// With no row both holders are set to null, so callers test for null rather than catching
			// an exception.
			if (result.next()) {
				rate.set(result.getObject("CAMBIO"));
				exchangeDate.set(result.getObject("FECHA"));
			} else {
				rate.set(null);
				exchangeDate.set(null);
			}
		} finally {
			stmt.close();
		}
	}

}
