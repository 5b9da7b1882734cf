/*
 * Builds the 500-character lines of a model 349 declaration for a year, a quarter or a month, and
 * returns them one per next() call through the shared returnRow. run stores the header values,
 * saves the contact and starts the consumos worker over the period's date range. next reads the
 * worker rows and writes one detail line for each non-zero amount. Once the data rows end, it
 * writes one total record. Positive entries and negative rectifications keep separate counts and
 * totals, which the total record writes, so it comes last.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IVA_349 extends INF_IVA_34X {
	private String companyName;
	private String companyNif;
	private String supportType;
	private String periodType;
	private Integer year;
	private Integer originalReceipt;
	private Integer rectifiedReceipt;
	private String period;
	/**
	 * complementary moves the start of a monthly period back one month and sets the X flag in the
	 * total record.
	 */
	private boolean complementary;
	private INF_IVA_CONSUMOS consumos;
	private int recordCount;
	private int negativeCount;
	private BigDecimal positiveTotal;
	private BigDecimal negativeTotal;
	private boolean finished;

	@Override
	public void run(XArray params) throws SQLException
	{
		reset();
		Iterator it = params.iterator();
		companyName = (String)it.next();
		companyNif = (String)it.next();
		year = (Integer)it.next();
		period = (String)it.next();
		// Positional parameters, read in a different order from the model 347 report.
		complementary = ((Boolean)it.next()).booleanValue();
		supportType = (String)it.next();
		periodType = (String)it.next();
		originalReceipt = (Integer)it.next();
		rectifiedReceipt = (Integer)it.next();
		contact = (String)it.next();
		phone = (Integer)it.next();
		assert !it.hasNext();
		saveContact();
		runReport();
	}

	@Override
	protected void reset()
	{
		super.reset();
		negativeCount = 0;
		recordCount = 0;
		positiveTotal = negativeTotal = CTES.CERO;
		finished = false;
	}

	private void runReport() throws SQLException
	{
		if (consumos == null)
		{
			consumos = new INF_IVA_CONSUMOS();
			consumos.init(getConnection());
		}

		// period has two characters: 0A for the whole year, a digit plus T for a quarter, or a
		// two-digit month.
		assert period.length() == 2;

		GregorianCalendar cal = new GregorianCalendar();
		XDate start;
		XDate end;
		if ("0A".equals(period))
		{
			cal.set(year.intValue(), 0, 1);
			start = new XDate(cal);
			cal.set(year.intValue(), 11, 31);
			end = new XDate(cal);
		}
		else if (period.charAt(1) == 'T')
		{
			// Quarter example: 2T starts at 1 January plus three months, which is 1 April, and
			// ends three months later minus one day, on 30 June.
			int quarter = Integer.parseInt(period.substring(0, 1));
			assert quarter >= 1 && quarter <= 4;
			cal.set(year.intValue(), 0, 1);
			if (quarter > 1)
				cal.add(Calendar.MONTH, 3 * (quarter - 1));
			start = new XDate(cal);
			cal.add(Calendar.MONTH, 3);
			cal.add(Calendar.DATE, -1);
			end = new XDate(cal);
		}
		else
		{
			// Month example: 03 gives index 2, and the range runs from 1 March (or 1 February when
			// complementary) to 1 April minus a day, 31 March. For 12 the end rolls into January
			// and back to 31 December. For a complementary 01, the calendar's default lenient mode
			// rolls the start back to December of the previous year.
			int month = Integer.parseInt(period) - 1;
			if (!complementary)
				cal.set(year.intValue(), month, 1);
			else
				cal.set(year.intValue(), month - 1, 1);
			start = new XDate(cal);
			cal.set(year.intValue(), month + 1, 1);
			cal.add(Calendar.DATE, -1);
			end = new XDate(cal);
		}

		// Position matters to consumos; unlike the 347 report, the amount range and period slots
		// stay null.
		XArray consParams = new XArray();
		consParams.add(start); // fecha inicial
		consParams.add(end); // fecha final
		consParams.add(null); // selector de compras
		consParams.add(null); // semanal
		consParams.add(null); // restaurantes
		consParams.add(null); // extremo inferior del rango de importe por clave f/d
		consParams.add(null); // extremo superior del rango de importe por clave f/d
		consParams.add(Integer.valueOf(349)); // modelo 349
		consParams.add(null); // periodo
		consParams.add(Boolean.valueOf(false)); // declaracion complementaria
		consParams.add(Boolean.valueOf(false)); // nueva fecha para X
		consParams.add(null); // fecha por periodos
		XArray args = new XArray();
		args.add(consParams);
		consumos.runWorker(args);
	}

	/**
	 * Restarts the worker with the four-entry list, used when worker mode yields a null row.
	 */
	private void sendEmptyDeclaration() throws SQLException
	{
		XArray consParams = new XArray();
		consParams.add(Integer.valueOf(349)); // modelo 349
		consParams.add(null); // intervalo
		consParams.add(null); // por epigrafe
		consParams.add(Boolean.valueOf(false)); // sin reintentar
		XArray args = new XArray();
		args.add(consParams);
		consumos.runWorker(args);
	}

	/**
	 * 13 characters either way: zeros, or 349 followed by the receipt padded to 10 digits.
	 */
	private void writeReceipt(Integer receipt)
	{
		if (receipt == null)
			writeNumber(null, 13);
		else
		{
			writeNumber(Integer.valueOf(349), 3); // modelo de declaracion
			writeNumber(receipt, 10);
		}
	}

	private void writeOperationType(SQLRow record)
	{
		String operation = record.getString("TIPO");
		if (operation.equals("R"))
			writeText("E", 1);
		else if (operation.equals("S"))
		{
			if (record.getBoolean("ISP"))
				writeText("I", 1);
			else
				writeText("A", 1);
		}
		else
			throw new AssertionError();
	}

	private void writeRectification()
	{
		if (complementary)
			writeText("X", 1);
		else
			writeText(" ", 1);
	}

	private void writeTotalRecord() throws SQLException
	{
		recordBuffer.setLength(0);
		writeNumber(Integer.valueOf(1), 1); // identificador de total
		writeNumber(Integer.valueOf(349), 3); // modelo de la declaracion
		writeNumber(year, 4); // ejercicio
		writeTaxId(null, companyNif, 9);
		writeText(companyName, 40); // razon social
		writeText(supportType, 1); // tipo de soporte
		writeText(phone, 9); // telefono de contacto
		writeText(contact, 40); // persona con quien contactar
		writeReceipt(originalReceipt);
		writeText(periodType, 2); // tipo de periodo
		writeReceipt(rectifiedReceipt);
		writeText(period, 2); // periodo
		// recordCount covers only positive lines and rectifications are counted in negativeCount;
		// both totals are written unsigned.
		writeNumber(Integer.valueOf(recordCount), 9); // numero de registros
		writeAmount(positiveTotal, 13, 2); // suma de importes
		writeNumber(Integer.valueOf(negativeCount), 9); // rectificativos
		writeAmount(negativeTotal, 13, 2); // importes de los rectificativos
		writeRectification(); // X si es complementaria
		writeText(null, 301); // blancos
		writeText(null, 13); // sello electronico
		assert recordBuffer.length() == 500;
	}

	private boolean writeDetail(SQLRow row) throws SQLException
	{
		// The buffer is cleared even when the row is skipped. A zero CONSUMO returns false, and
		// next then fetches another row without emitting.
		recordBuffer.setLength(0);
		BigDecimal importe = row.getBigDecimal("CONSUMO");
		if (importe.signum() == 0)
			return false;
		// SIGNO is set on returnRow before emitRow and holds 1 or -1.
		returnRow.set("SIGNO", Integer.valueOf(importe.signum()));
		// A negative amount becomes a rectification written as its absolute value: -250.00 adds 1
		// to negativeCount and 250.00 to negativeTotal.
		boolean rectificativo = importe.signum() < 0;
		if (rectificativo)
		{
			importe = importe.negate();
			negativeCount++;
			negativeTotal = negativeTotal.add(importe);
		}
		else
		{
			recordCount++;
			positiveTotal = positiveTotal.add(importe);
		}
		writeNumber(Integer.valueOf(2), 1); // identificador de registro
		writeNumber(Integer.valueOf(349), 3); // modelo de la declaracion
		writeNumber(year, 4); // ejercicio
		writeTaxId(null, companyNif, 9); // NIF de la compañia
		writeText(null, 58); // blancos
		String pais = row.getString("CODPAIS");
		writeText(pais, 2);
		String nif = row.getString("DNICIF");
		// With the country given, a tax id starting with that country code loses the prefix before
		// it is written in 15 characters.
		writeTaxId(pais, nif, 15);
		writeText(row.getString("NOMBREF"), 40); // nombre
		writeOperationType(row);
		if (rectificativo)
		{
			// The rectification layout has 13 blanks, the year and period, the amount twice, and
			// 322 blanks to reach 500; the plain layout has one amount and 354 blanks.
			writeText(null, 13); // importe de la rectificacion
			writeNumber(year, 4); // ejercicio en la que se produjo
			writeText(period, 2); // periodo en que se produjo
			writeAmount(importe, 11, 2); // importe desglosado
			writeAmount(importe, 11, 2); // base imponible
			writeText(null, 322); // blancos
		}
		else
		{
			writeAmount(importe, 11, 2); // importe desglosado
			writeText(null, 354); // blancos
		}
		assert recordBuffer.length() == 500;
		return true;
	}

	@Override
	public SQLRow next() throws SQLException
	{
		for (;;)
		{
			// Clears SIGNO and the other columns so values from the previous line do not carry
			// into this one.
			returnRow.setNulls();
			SQLRow row = consumos.nextWorker();
			if (consumos.isWorker())
			{
				if (row == null)
				{
					sendEmptyDeclaration();
					continue;
				}
				returnRow.set("LINEA", row, "MESSAGE");
			}
			else if (row == null)
			{
				// The total record is emitted once after the data rows end; finished makes a later
				// null row return null.
				if (finished)
					return null;
				writeTotalRecord();
				emitRow(true);
				finished = true;
			}
			else if (!writeDetail(row))
				continue;
			else
				emitRow(false);
			return returnRow;
		}
	}

	@Override
	public void close() throws SQLException
	{
		if (consumos != null)
			consumos.closeWorker();
	}
}
