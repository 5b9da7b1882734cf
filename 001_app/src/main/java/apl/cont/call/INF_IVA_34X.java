/*
 * Shared base for the declaration reports. It holds the 500-character recordBuffer, the contact
 * data and a reusable returnRow with TOTAL, LINEA and SIGNO columns. Its fixed-width writers
 * append numbers, amounts, text and tax ids to the buffer. Subclasses clear the buffer, append
 * fields in layout order until it reaches 500 characters, then call emitRow to copy the line into
 * returnRow.
 */
package apl.cont.call;

import app.ui.ValidatedTextField;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public abstract class INF_IVA_34X extends SQLResultSetProcedure {
	protected String contact;
	protected Integer phone;
	protected StringBuilder recordBuffer = new StringBuilder(500);
	/**
	 * Built per instance from the static rowType, whose columns the static block adds before any
	 * instance exists; the same row object is reused for every line.
	 */
	protected SQLRow returnRow = newReturnRow(rowType);
	protected final static SQLRowType rowType = new SQLRowType();

	static
	{
		rowType.add("TOTAL", Types.BIT);
		rowType.add("LINEA", Types.CHAR);
		rowType.add("SIGNO", Types.INTEGER);
	}

	/**
	 * Maps each character from 0 to 255 to an upper-case digit, a letter from A to Z, or a space,
	 * for writeText.
	 */
	static private final char[] latinMap = new char[256];

	static
	{
		for (int i = 0; i < latinMap.length; i++)
			latinMap[i] = Character.toUpperCase((char)i);
		for (int i = 'À';i <= 'Â';i++)
			latinMap[i] = 'A';
		latinMap['Ä'] = 'A';
		for (int i = 'È';i <= 'Ë';i++)
			latinMap[i] = 'E';
		for (int i = 'Ì';i <= 'Ï';i++)
			latinMap[i] = 'I';
		for (int i = 'Ò';i <= 'Ô';i++)
			latinMap[i] = 'O';
		latinMap['Ö'] = 'O';
		for (int i = 'Ù';i <= 'Ü';i++)
			latinMap[i] = 'U';
		latinMap['Ñ'] = 'N';
		latinMap['Ç'] = 'C';
		// The second pass folds lower-case accented letters through their upper-case form to a
		// plain letter. Upper-case forms above 255 skip the lookup, and they then become a space,
		// as does anything outside 0-9 and A-Z.
		for (int i = 0;i < latinMap.length;i++)
		{
			char chr = latinMap[i];
			if (chr < latinMap.length)
				latinMap[i] = chr = latinMap[chr];
			if ((chr < '0' || chr > '9') && (chr < 'A' || chr > 'Z'))
				latinMap[i] = ' ';
		}
	}

	protected void reset()
	{
		recordBuffer.setLength(0);
	}

	protected void saveContact() throws SQLException
	{
		PreparedStatement ps = prepareStatement("UPDATE PARIVA SET CONTACTO=?,TELEFONO=? WHERE CODIGO=1");
		try {
			ps.setObject(1, contact);
			ps.setObject(2, phone);
			// Updating zero rows, because no PARIVA row has CODIGO 1, raises SQLException before
			// the commit.
			if (ps.executeUpdate() == 0)
				throw new SQLException();
		} finally {
			ps.close();
		}
		commit();
	}

	/**
	 * Right-aligns with zeros, so 42 in width 5 gives 00042; null writes all zeros.
	 */
	protected void writeNumber(Integer number, int length)
	{
		assert number == null || number.intValue() >= 0;
		String snumber = (number == null)
			? "0"
			: number.toString();
		assert snumber.length() <= length;
		for (int i = snumber.length(); i < length; i++)
			recordBuffer.append('0');
		recordBuffer.append(snumber);
	}

	/**
	 * Writes an unsigned amount: the integer part is zero-padded to intlen and the fraction
	 * right-padded to fraclen, with no separator. Example: 1234.5 with widths 13 and 2 gives
	 * 0000000001234 followed by 50.
	 */
	protected void writeAmount(BigDecimal number, int intlen, int fraclen)
	{
		if (number == null)
			number = CTES.CERO;
		if (number.signum() < 0)
			number = number.negate();
		String samount = number.toString();
		String seldec, selfrac;
		int decsep = samount.indexOf('.');
		if (decsep >= 0)
		{
			seldec = samount.substring(0, decsep);
			selfrac = samount.substring(decsep + 1);
		}
		else
		{
			seldec = samount;
			selfrac = "";
		}
		assert seldec.length() <= intlen;
		assert selfrac.length() <= fraclen;
		for (int i = seldec.length();i < intlen;i++)
			recordBuffer.append('0');
		recordBuffer.append(seldec);
		recordBuffer.append(selfrac);
		for (int i = selfrac.length(); i < fraclen; i++)
			recordBuffer.append('0');
	}

	protected void writeSignedAmount(BigDecimal number, int intlen, int fraclen)
	{
		if (number == null)
			number = CTES.CERO;
		// The sign column is N for negatives; otherwise it is an empty string that writeText pads
		// to one space.
		writeText((number.signum() < 0)
				? "N"
				: "", 1);
		writeAmount(number, intlen, fraclen);
	}

	protected void writeText(Object object, int length)
	{
		String str = (object == null)
			? null
			: object.toString();
		int slen = (str == null)
			? 0
			: str.length();
		int cur = recordBuffer.length();
		assert slen <= length;
		if (str != null)
			for (int i = 0;i < slen;i++)
			{
				char chr = str.charAt(i);
				chr = (chr >= 0 && chr <= '\377')
					? latinMap[chr]
					: ' ';
				// skip leading and repeated spaces
				if (chr != ' ' || cur < recordBuffer.length() && recordBuffer.charAt(recordBuffer.length() - 1) != ' ')
					recordBuffer.append(chr);
			}
		for (int i = recordBuffer.length() - cur; i < length; i++)
			recordBuffer.append(' ');
	}

	protected void writeTaxId(String country, String taxID, int length) throws SQLException
	{
		taxID = ValidatedTextField.stripNonAlnum(taxID);
		// A country prefix is removed case-insensitively, so country FR with fr123 gives 123; a
		// result longer than length throws SQLException.
		if (country != null && taxID != null && taxID.toUpperCase().startsWith(country.toUpperCase()))
			taxID = taxID.substring(country.length());
		if (taxID != null && taxID.length() > length)
			throw new SQLException("NIF demasiado largo: " + taxID);
		writeText(taxID, length);
	}

	protected void emitRow(boolean total)
	{
		// The line is copied into LINEA as a string, so the buffer can be cleared for the next
		// line.
		assert recordBuffer.length() == 500;
		returnRow.set("TOTAL", Boolean.valueOf(total));
		returnRow.set("LINEA", recordBuffer.toString());
	}

}
