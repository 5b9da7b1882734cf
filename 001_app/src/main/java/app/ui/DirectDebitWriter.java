/*
 * Task that runs DOMPAGOS_DISCO for one receipt and writes the rows as fixed-width records ended
 * by CRLF. The file holds a header from the first row, then per debtor four name and address
 * records, a 014 receipt record and numbered detail records from 015, then a footer. The query,
 * running total, record count, issuer id, bank suffix and holder name are shared state filled
 * while writing. Any missing or wrongly sized value raises a SQLException naming the current
 * holder, and an unfinished file is deleted.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * Genera ficheros de domiciliaciones con formato C68 bancario.
 */
class DirectDebitWriter extends DbTaskDialog
{
	private Integer receiptCode;
	private File outputFile;
	private SQLQuery query;
	/**
	 * Incremented by writeBatchHeader for every record, header and footer included, and written in
	 * the footer.
	 */
	private int recordCount = 0;
	/**
	 * Sum of the 014 receipt amounts only. Detail amounts are not added.
	 */
	private BigDecimal total = AppConstants.CERO;

	/*
	 * Valores cacheados durante la escritura.
	 */
	private String issuerId;
	private String bankSuffix;
	/**
	 * Set from NOMBRE as each debtor starts, so later errors name that debtor. It is still null
	 * while the header is written.
	 */
	private String holderName;
	private SimpleDateFormat shortDateFormat = new SimpleDateFormat("ddMMyy");
	private SimpleDateFormat longDateFormat = new SimpleDateFormat("ddMMyyyy");

	final DirectDebitFile owner;

	DirectDebitWriter(DirectDebitFile file, Integer number, File fileName)
	{
		super(file);
		owner = file;
		receiptCode = number;
		outputFile = fileName;
	}

	@Override
	public void execute() throws SQLException
	{
		Connection connection = getConnection();
		query = new SQLQuery(connection, "CALL DOMPAGOS_DISCO (?)");
		query.set(1, receiptCode);
		query.run();

		try
		{
			// When the call returns no rows, no file is created.
			if (query.hasNext())
			{
				issuerId = getIssuerId();
				bankSuffix = getBankSuffix();
				writeFile();
			}
		}
		catch (IOException error)
		{
			// Only the I/O message survives the rethrow as a SQLException.
			throw new SQLException(error.getMessage());
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Escribe el fichero: cabecera, registros de cada deudor con sus
	 * cobros y cola con los totales.
	 */
	void writeFile() throws IOException, SQLException
	{
		OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
		// Set only once the footer is written and the stream has closed without error. Otherwise
		// the finally block closes quietly and deletes the partial file.
		boolean completed = false;
		try
		{
			writeFileHeader(output);
			// Each pass consumes one debtor row and the detail rows after it.
			while (query.hasNext())
			{
				writeDebtorRecords(output);
				writeReceiptRecords(output);
			}

			writeFileFooter(output);
			output.close();
			completed = true;
		}
		finally
		{
			if (!completed)
			{
				try
				{
					output.close();
				}
				catch (IOException ignored)
				{
				}
				outputFile.delete();
			}
		}
	}

	/**
	 * Inicio común de cada registro: código de registro, identificación
	 * del ordenante y sufijo. Cuenta los registros escritos.
	 */
	private void writeBatchHeader(OutputStream output, String type) throws IOException, SQLException
	{
		// Every record starts here, so the count covers all of them. One debtor with one receipt
		// and no detail lines gives 7: header, four debtor records, one receipt record and the
		// footer.
		recordCount++;
		writeFixed(output, 4, type);
		writeFixed(output, 9, issuerId);
		writeFixed(output, 3, bankSuffix);
	}

	private void writeFileHeader(OutputStream output) throws IOException, SQLException
	{
		// The fields after the 16-character start add up to 84 characters. As with every record
		// here, the line is 100 characters before the CRLF.
		writeBatchHeader(output, "0359");
		writeFixed(output, 12, blankField(12));
		writeFixed(output, 3, "001");
		writeFixed(output, 6, formatShortDate("FECHA"));
		writeFixed(output, 9, blankField(9));

		// Negative widths demand an exact length, so the bank parts must already have 4, 4, 4, 2
		// and 10 characters.
		writeFixed(output, 4, formatField("IBAN", -4, "IBAN"));
		writeFixed(output, 4, formatField("ENTIDAD", -4, "entidad"));
		writeFixed(output, 4, formatField("SUCURSAL", -4, "sucursal"));
		writeFixed(output, 2, formatField("DCONTROL", -2, "DC"));
		writeFixed(output, 10, formatField("NCUENTA", -10, "cuenta"));
		writeFixed(output, 30, blankField(30));
		writeFixed(output, 2, "\r\n");
		// The first row only feeds the header. Advancing here makes the loop begin at the first
		// debtor row.
		query.next();
	}

	/**
	 * Registros 010 a 013 con los datos del deudor.
	 */
	private void writeDebtorRecords(OutputStream output) throws IOException, SQLException
	{
		// The four debtor records and the following 014 record all read this same current row.
		holderName = query.getString("NOMBRE");
		String debtorId = getDebtorId();

		writeBatchHeader(output, "0659");
		writeFixed(output, 12, debtorId);
		writeFixed(output, 3, "010");
		writeFixed(output, 40, formatField("NOMBRE", 40, "nombre"));
		writeFixed(output, 29, blankField(29));
		writeFixed(output, 2, "\r\n");

		writeBatchHeader(output, "0659");
		writeFixed(output, 12, debtorId);
		writeFixed(output, 3, "011");
		writeFixed(output, 45, formatField("DOMICILIO", 45, "domicilio")); // domicilio
		writeFixed(output, 24, blankField(24));
		writeFixed(output, 2, "\r\n");

		writeBatchHeader(output, "0659");
		writeFixed(output, 12, debtorId);
		writeFixed(output, 3, "012");
		writeFixed(output, 5, formatField("CPOSTAL", -5, "código postal"));
		writeFixed(output, 40, formatField("POBLACION", 40, "población")); // población
		writeFixed(output, 24, blankField(24));
		writeFixed(output, 2, "\r\n");

		writeBatchHeader(output, "0659");
		writeFixed(output, 12, debtorId);
		writeFixed(output, 3, "013");
		writeFixed(output, 9, blankField(9));
		writeFixed(output, 30, formatField("PROVINCIA", 30, "provincia")); // provincia
		// Unlike formatField, a null country becomes blanks instead of an error.
		writeFixed(output, 20, fetchPadded("PAIS", 20)); // país
		writeFixed(output, 10, blankField(10));
		writeFixed(output, 2, "\r\n");
	}

	private void writeReceiptRecords(OutputStream output) throws IOException, SQLException
	{
		String debtorId = getDebtorId();
		String receiptNumber = nextReceiptCode();
		BigDecimal amount = query.getBigDecimal("IMPORTE");
		total = total.add(amount);

		writeBatchHeader(output, "0659");
		writeFixed(output, 12, debtorId);
		writeFixed(output, 3, "014");
		writeFixed(output, 8, receiptNumber);
		writeFixed(output, 8, formatLongDate("FECHAVEN"));
		writeFixed(output, 12, amountField());
		writeFixed(output, 1, "0");
		writeFixed(output, 2, blankField(2));
		writeFixed(output, 6, blankField(6));
		writeFixed(output, 32, blankField(32));
		writeFixed(output, 2, "\r\n");

		/*
		 * Líneas de un cobro.
		 */
		query.next();
		int index = 15; // 015, 016, 017...
		while (query.hasNext() && query.get("PAGO") != null)
		{
			// The details must bring the receipt amount to zero, which the assertion checks when
			// assertions are enabled. For example, 100.00 with details of 60.00 and 40.00 ends at
			// 0.
			amount = amount.subtract(query.getBigDecimal("IMPORTE"));
			writeBatchHeader(output, "0659");
			writeFixed(output, 12, debtorId);
			writeFixed(output, 3, "0" + index++);
			writeFixed(output, 8, receiptNumber);
			writeFixed(output, 12, formatField("PAGO", 12, "referencia fra. pago"));
			writeFixed(output, 8, formatLongDate("FECHADOC")); // fecha documento
			writeFixed(output, 12, amountField());
			writeFixed(output, 1, signField());
			writeFixed(output, 28, fetchPadded("DOCUMENTO", 28));
			writeFixed(output, 2, "\r\n");
			query.next();
		}

		/*
		 * Validar la consistencia del vencimiento.
		 */
		assert amount.signum() == 0 : amount;
	}

	private void writeFileFooter(OutputStream output) throws IOException, SQLException
	{
		writeBatchHeader(output, "0859");
		writeFixed(output, 15, blankField(15));
		// Written as an absolute value, so a negative total carries no sign.
		writeFixed(output, 12, totalField());
		writeFixed(output, 10, countField());
		writeFixed(output, 47, blankField(47));
		writeFixed(output, 2, "\r\n");
	}

	/**
	 * A positive width pads with spaces or truncates. A negative width requires exactly that many
	 * characters, so -4 accepts only four-character values. Zero is not allowed.
	 */
	private String formatField(String column, int width, String alias) throws SQLException
	{
		String result = lookupValue(column, alias);
		if (width > 0)
			result = padRight(result, width);
		else if (width < 0)
		{
			if (result.length() != -width)
				throw buildError("El tamaño del valor " + alias + " debe ser " + -width);
		}
		else throw new AssertionError();
		return result;
	}

	/**
	 * A null column raises an error that names the alias.
	 */
	private String lookupValue(String column, String alias) throws SQLException
	{
		Object result = query.get(column);
		if (result == null)
			throw buildError("No se ha definido el valor: " + alias);
		return result.toString();
	}

	private String fetchPadded(String column, int width)
	{
		return padRight(query.getString(column), width);
	}

	private String blankField(int width)
	{
		return padRight("", width);
	}

	/**
	 * Null counts as empty. Longer text is cut and shorter text is padded, so "ABC" at width 5
	 * gains two trailing spaces.
	 */
	private String padRight(String source, int targetLength)
	{
		if (source == null)
			source = "";

		StringBuilder result = new StringBuilder(targetLength);
		if (source.length() > targetLength)
			result.append(source.substring(0, targetLength));
		else
		{
			result.append(source);
			for (int index = source.length(); index < targetLength; index++)
				result.append(' ');
		}
		return result.toString();
	}

	/**
	 * ddMMyy gives the six digits of the header date. The long format gives the eight needed in
	 * receipt and detail records.
	 */
	private String formatShortDate(String column)
	{
		return shortDateFormat.format(query.getDate(column));
	}

	private String formatLongDate(String column)
	{
		return longDateFormat.format(query.getDate(column));
	}

	/**
	 * Pads with leading zeros. Text longer than the target comes back unchanged, and writeFixed
	 * then rejects it.
	 */
	private String padLeft(String source, int targetLength)
	{
		StringBuilder result = new StringBuilder(source);
		while (result.length() < targetLength)
			result.insert(0, '0');

		assert result.length() == targetLength;
		return result.toString();
	}

	/**
	 * Rejecting any length mismatch keeps every record at its fixed size. OutputStream.write keeps
	 * only the low eight bits of each char.
	 */
	private void writeFixed(OutputStream output, int width, String value) throws IOException, SQLException
	{
		if (width != value.length())
			throw buildError("Error escribiendo domiciliación.");

		for (int index = 0; index < width; index++)
			output.write(value.charAt(index));
	}

	/**
	 * Keeps only digits and uppercase letters, and exactly nine must remain. For example,
	 * 12.345.678-Z becomes 12345678Z, while lowercase letters are dropped.
	 */
	private String getIssuerId() throws SQLException
	{
		String cif = owner.session.getTaxId();
		StringBuilder issuerId = new StringBuilder();
		if (cif == null)
			throw buildError("No se ha definido el DNI/CIF.");

		for (int i = 0; i < cif.length(); i++)
		{
			char ch = cif.charAt(i);
			if (ch < '0' || ch > '9')
				if (ch < 'A' || ch > 'Z')
					continue;
			issuerId.append(ch);
		}

		if (issuerId.length() != 9)
			throw buildError("El DNI/CIF está mal definido: " + cif);
		return issuerId.toString();
	}

	/**
	 * Same filter as the issuer id but with no length check. The result is padded or cut to 12.
	 */
	private String getDebtorId() throws SQLException
	{
		String cif = query.getString("DNICIF");
		StringBuilder debtorId = new StringBuilder();

		if (cif == null)
			throw buildError("No se ha definido el DNI/CIF.");

		for (int i = 0; i < cif.length(); i++)
		{
			char ch = cif.charAt(i);
			if (ch < '0' || ch > '9')
				if (ch < 'A' || ch > 'Z')
					continue;
			debtorId.append(ch);
		}
		return padRight(debtorId.toString(), 12);
	}

	private String getBankSuffix() throws SQLException
	{
		return formatField("DOMSUFIJO", 3, "sufijo del banco");
	}

	/**
	 * Número del talonario con dígito de control (módulo 7).
	 */
	private String nextReceiptCode()
	{
		// Zeros go after the 9000 prefix until the text has 11 characters. The remainder of the
		// whole number by 7 is then appended and the prefix dropped. For example, TALONARIO 123
		// gives 90000000123, remainder 5, and the result 00001235.
		StringBuilder result = new StringBuilder();
		result.append("9000");
		result.append(query.get("TALONARIO"));
		while (result.length() < 11)
			result.insert(4, '0');

		BigInteger tempCode = new BigInteger(result.toString());
		BigInteger modulus = BigInteger.valueOf(7);
		result.append(tempCode.mod(modulus));
		return result.substring(4);
	}

	/**
	 * Cents of the absolute value: -12.5 becomes 12.50, unscaled 1250, written as 000000001250.
	 * setScale(2) throws ArithmeticException when IMPORTE has more than two decimals.
	 */
	private String amountField()
	{
		BigDecimal amount = query.getBigDecimal("IMPORTE");
		amount = amount.abs().setScale(2);
		String text = amount.unscaledValue().toString();
		return padLeft(text, 12);
	}

	private String totalField()
	{
		BigDecimal amount = total.abs().setScale(2);
		String text = amount.unscaledValue().toString();
		return padLeft(text, 12);
	}

	private String countField()
	{
		return padLeft(Integer.toString(recordCount), 10);
	}

	/**
	 * Negative amounts give D; zero and positive amounts give H.
	 */
	private String signField()
	{
		BigDecimal amount = query.getBigDecimal("IMPORTE");
		if (amount.signum() < 0)
			return "D";
		else return "H";
	}

	/**
	 * Adds the current debtor's name once one has been read.
	 */
	private SQLException buildError(String text)
	{
		StringBuilder buffer = new StringBuilder(text);
		if (holderName != null)
			buffer.append("\nSujeto: " + holderName);
		return new SQLException(buffer.toString());
	}
}
