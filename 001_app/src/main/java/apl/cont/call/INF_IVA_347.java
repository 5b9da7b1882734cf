/*
 * Builds the fixed-width 500-character lines of a model 347 yearly declaration and returns them
 * one per next() call through the LINEA column of the shared returnRow. run stores the header
 * values, saves the contact and starts the consumos worker over the whole calendar year. next then
 * reads rows from that worker and turns each data row into up to three detail lines. Once the data
 * rows end, it emits one total record. Detail lines update recordCount and totalAmount, which the
 * total record reads, so the total must come last. Extra lines from one row wait in pendingLines
 * and are emitted before the next worker row is fetched.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IVA_347 extends INF_IVA_34X {
	private String companyName;
	private String companyNif;
	private String supportType;
	private String periodType;
	private Integer year;
	private Integer originalReceipt;
	private Integer rectifiedReceipt;
	private String period;
	private INF_IVA_CONSUMOS consumos;
	private int recordCount;
	private BigDecimal totalAmount;
	private boolean finished;
	/**
	 * Detail lines already formatted for the current worker row but not yet emitted; next drains
	 * them first, oldest first.
	 */
	private LinkedList pendingLines = new LinkedList();

	@Override
	public void run(XArray params) throws SQLException
	{
		// Clears the counters and the finished flag so a second run starts a fresh declaration.
		reset();
		// Parameters are read by position, so this order must match the caller's list; the assert
		// checks that nothing is left over.
		Iterator it = params.iterator();
		companyName = (String)it.next();
		companyNif = (String)it.next();
		year = (Integer)it.next();
		supportType = (String)it.next();
		periodType = (String)it.next();
		originalReceipt = (Integer)it.next();
		rectifiedReceipt = (Integer)it.next();
		period = (String)it.next();
		contact = (String)it.next();
		phone = (Integer)it.next();
		boolean multi = ((Boolean)it.next()).booleanValue();
		assert !it.hasNext();
		// The contact is saved and committed before the report starts.
		saveContact();
		runReport(Boolean.valueOf(multi));
	}

	@Override
	protected void reset()
	{
		super.reset();
		recordCount = 0;
		totalAmount = CTES.CERO;
		finished = false;
	}

	private void runReport(Boolean multi) throws SQLException
	{
		// The worker is created and initialised once, then reused by later runs.
		if (consumos == null)
		{
			consumos = new INF_IVA_CONSUMOS();
			consumos.init(getConnection());
		}

		GregorianCalendar cal = new GregorianCalendar();

		// Covers the whole calendar year: month 0 is January and month 11 is December.
		cal.set(year.intValue(), 0, 1);
		XDate start = new XDate(cal);

		cal.set(year.intValue(), 11, 31);
		XDate end = new XDate(cal);

		// consumos reads these values by position, so the entries must stay in this order even
		// when they are null.
		XArray consParams = new XArray();
		consParams.add(start); // fecha inicial
		consParams.add(end); // fecha final
		consParams.add(null); // selector de compras
		consParams.add(null); // semanal
		consParams.add(null); // restaurantes
		// Only with multi are these two slots filled, with the year's start and end dates;
		// otherwise they stay null.
		consParams.add(multi.booleanValue() ? start : null); // extremo inferior del rango de importe por clave f/d
		consParams.add(multi.booleanValue() ? end : null); // extremo superior del rango de importe por clave f/d
		consParams.add(Integer.valueOf(347)); // modelo 347
		consParams.add(period); // periodo
		consParams.add(Boolean.valueOf(false)); // declaracion complementaria
		consParams.add(Boolean.valueOf(false)); // nueva fecha para X
		consParams.add(null); // fecha por periodos
		XArray args = new XArray();
		args.add(consParams);
		consumos.runWorker(args);
	}

	/**
	 * Restarts the worker with a four-entry parameter list; next calls this when worker mode
	 * yields a null row, then fetches again.
	 */
	private void sendEmptyDeclaration() throws SQLException
	{
		XArray consParams = new XArray();
		consParams.add(Integer.valueOf(347)); // modelo 347
		consParams.add(null); // intervalo
		consParams.add(null); // por epigrafe
		consParams.add(Boolean.valueOf(false)); // sin reintentar
		XArray args = new XArray();
		args.add(consParams);
		consumos.runWorker(args);
	}

	/**
	 * Writes 13 characters either way: 13 zeros when there is no receipt, otherwise 347 in 3
	 * digits and the receipt in 10, so 55 gives 3470000000055.
	 */
	private void writeReceipt(Integer receipt)
	{
		if (receipt == null)
			writeNumber(null, 13);
		else
		{
			writeNumber(Integer.valueOf(347), 3); // modelo de declaracion
			writeNumber(receipt, 10);
		}
	}

	private void writeTotalRecord() throws SQLException
	{
		// Overwrites the buffer, so any detail line still in it must already have been emitted;
		// the field widths add up to the 500 the assert checks.
		recordBuffer.setLength(0);
		writeNumber(Integer.valueOf(1), 1); // identificador de total
		writeNumber(Integer.valueOf(347), 3); // modelo de la declaracion
		writeNumber(year, 4); // ejercicio
		writeTaxId(null, companyNif, 9);
		writeText(companyName, 40); // razon social
		writeText(supportType, 1); // tipo de soporte
		writeText(phone, 9); // telefono de contacto
		writeText(contact, 40); // persona con quien contactar
		writeReceipt(originalReceipt);
		writeText(periodType, 2); // tipo de periodo
		writeReceipt(rectifiedReceipt);
		// recordCount and totalAmount are complete only after every data row has passed through
		// writeDetail.
		writeNumber(Integer.valueOf(recordCount), 9); // numero de registros
		writeSignedAmount(totalAmount, 13, 2); // suma de importes
		writeNumber(null, 9); // numero de inmuebles
		writeNumber(null, 15); // importe de la suma de importes de los inmuebles
		writeText(null, 206); // blanco
		writeText(null, 9); // numero electronico de referencia
		writeText(null, 88); // blancos
		writeText(null, 13); // sello electronico
		assert recordBuffer.length() == 500;
	}

	private void writeProvince(SQLRow record)
	{
		// NIF nacional: provincia segun el codigo postal
		if (record.getInt("TIPONIF") == 1)
		{
			// For TIPONIF 1 the province is the first two characters of CPOSTAL, so 28001 gives
			// 28; a missing or shorter code writes 00, and two blanks then fill the country slot.
			String prov = record.getString("CPOSTAL");
			if (prov != null && prov.length() >= 2)
				writeText(prov.substring(0, 2), 2);
			else
				writeText("00", 2);
			writeText(null, 2);
		}
		else
		{
			// Any other TIPONIF writes province 99 followed by the two-character CODPAIS.
			writeText("99", 2);
			writeText(record.getString("CODPAIS"), 2);
		}
	}

	private void writeOperationType(SQLRow record)
	{
		// R maps to B and S maps to A; any other non-null TIPO throws AssertionError.
		String type = record.getString("TIPO");
		if (type.equals("R"))
			writeText("B", 1);
		else if (type.equals("S"))
			writeText("A", 1);
		else
			throw new AssertionError();
	}

	private void processRow(SQLRow record) throws SQLException
	{
		// Splits one worker row into a rental line, a transmission line and a remainder line, each
		// written only when needed. Each writeDetail overwrites recordBuffer, so the current
		// buffer is queued in pendingLines before a later line is written. next emits the last
		// line written first, then the queued lines in order.
		pendingLines.clear();

		BigDecimal alquiler = record.getBigDecimal("ALQUILER");
		BigDecimal transmision = record.getBigDecimal("TRANSMISION");

		boolean warning = false;
		boolean clearAmount = false;

		// warning marks rows whose CONSUMO is not fully covered by ALQUILER plus TRANSMISION; the
		// uncovered part gets its own remainder line. Example: ALQUILER 100, TRANSMISION 0 and
		// CONSUMO 150 give a rental line of 100 and a remainder line of 50.
		if (alquiler.add(transmision).compareTo(record.getBigDecimal("CONSUMO")) != 0)
			warning = true;

		if (alquiler.signum() != 0)
		{
			SQLRow temp = new SQLRow(record);
			temp.set("CONSUMO", alquiler);
			temp.set("TRANSMISION", CTES.CERO);
			// EFECTIVO stays on at most one line. With a warning it goes to the remainder line.
			// Otherwise it stays on the rental line, and clearAmount zeroes it on the transmission
			// line.
			if (warning)
				temp.set("EFECTIVO", CTES.CERO);
			else
				clearAmount = true;
			// The rental line's four period columns come from ALQUILER1 to ALQUILER4, and its
			// transmission periods are zeroed.
			for (int i = 1;i <= 4;i++)
			{
				temp.set("CONSUMO" + i, record.get("ALQUILER" + i));
				temp.set("TRANSMISION" + i, CTES.CERO);
			}
			// endOfRange true writes the X flag that marks the rental line.
			writeDetail(temp, true);
		}

		if (transmision.signum() != 0)
		{
			// The rental line is still in the buffer and would be lost when the next writeDetail
			// overwrites it.
			if (alquiler.signum() != 0)
				pendingLines.add(recordBuffer.toString());
			SQLRow temp = new SQLRow(record);
			temp.set("CONSUMO", transmision);
			if (warning || clearAmount)
				temp.set("EFECTIVO", CTES.CERO);
			// The transmission line keeps TRANSMISION and TRANSMISION1 to 4 from the row and
			// zeroes the CONSUMO periods.
			for (int i = 1;i <= 4;i++)
				temp.set("CONSUMO" + i, CTES.CERO);
			writeDetail(temp, false);
		}

		if (warning)
		{
			if (alquiler.signum() != 0 || transmision.signum() != 0)
				pendingLines.add(recordBuffer.toString());
			// record itself is changed here. The split amounts, total and per period, are passed
			// negated to record.add, so the remainder line carries what ALQUILER and TRANSMISION
			// did not cover and has no transmission amounts.
			record.add("CONSUMO", (alquiler.add(transmision)).negate());
			record.set("TRANSMISION", CTES.CERO);
			for (int i = 1;i <= 4;i++)
			{
				record.add("CONSUMO" + i, (record.getBigDecimal("ALQUILER" + i).add(record.getBigDecimal("TRANSMISION" + i))).negate());
				record.set("TRANSMISION" + i, CTES.CERO);
			}
			writeDetail(record, false);
		}

	}

	private void writeDetail(SQLRow record, boolean endOfRange) throws SQLException
	{
		// Each call counts one detail line and adds its signed CONSUMO to totalAmount for the
		// total record.
		recordCount++;
		recordBuffer.setLength(0);
		BigDecimal amount = record.getBigDecimal("CONSUMO");
		BigDecimal efectivo = record.getBigDecimal("EFECTIVO");
		// Cash amounts under 6000 are reported as zero: 5999.99 becomes 0 while 6000 stays. A zero
		// also writes 0000 in the cash year field.
		if (efectivo.compareTo(BigDecimal.valueOf(6000L)) < 0)
			efectivo = CTES.CERO;
		totalAmount = totalAmount.add(amount);
		writeNumber(Integer.valueOf(2), 1); // identificador de registro
		writeNumber(Integer.valueOf(347), 3); // modelo de la declaracion
		writeNumber(year, 4); // ejercicio
		writeTaxId(null, companyNif, 9);
		writeTaxId(null, record.getString("DNICIF"), 9);
		writeText(null, 9); // numero identificativo de representacion legal
		writeText(record.getString("NOMBREF"), 40); // apellidos y nombre o denominacion del declarado
		writeText("D", 1); // clave de NIF
		writeProvince(record);
		writeText(null, 1); // blanco
		writeOperationType(record);
		writeSignedAmount(amount, 13, 2); // importe de las operaciones
		writeText(null, 1); // blanco
		writeText(endOfRange
			? "X"
			: null, 1); // "X" en la linea del alquiler
		writeAmount(efectivo, 13, 2); // importe de facturas cobradas en metalico
		writeSignedAmount(record.getBigDecimal("TRANSMISION"), 13, 2); // importe de las operaciones inmobiliarias
		if (efectivo != null && efectivo.signum() != 0)
			writeNumber(year, 4);
		else
			writeNumber(Integer.valueOf(0), 4); // ejercicio de las facturas cobradas en metalico
		for (int i = 1;i <= 4;i++)
		{
			writeSignedAmount(record.getBigDecimal("CONSUMO" + i), 13, 2);
			writeSignedAmount(record.getBigDecimal("TRANSMISION" + i), 13, 2);
		}
		// 237 blanks pad the line to exactly 500 characters.
		writeText(null, 237);
		assert recordBuffer.length() == 500;
	}

	@Override
	public SQLRow next() throws SQLException
	{
		// Queued lines are emitted before another worker row is read, so one worker row can take
		// up to three next calls.
		if (!pendingLines.isEmpty())
		{
			recordBuffer.setLength(0);
			recordBuffer.append((String)pendingLines.removeFirst());
			assert recordBuffer.length() == 500;
			emitRow(false);
			return returnRow;
		}

		for (;;)
		{
			SQLRow row = consumos.nextWorker();
			// In worker mode the row's MESSAGE goes into LINEA with TOTAL null; a null row there
			// triggers sendEmptyDeclaration and another fetch.
			if (consumos.isWorker())
			{
				if (row == null)
				{
					sendEmptyDeclaration();
					continue;
				}
				returnRow.setNull("TOTAL");
				returnRow.set("LINEA", row, "MESSAGE");
			}
			else if (row == null)
			{
				// A null data row means the data has ended. The first time, the total record is
				// emitted; afterwards, finished makes a null row return null instead of a second
				// total.
				if (finished)
					return null;
				writeTotalRecord();
				emitRow(true);
				finished = true;
			}
			else
			{
				processRow(row);
				emitRow(false);
			}
			return returnRow;
		}
	}

	@Override
	public void close() throws SQLException
	{
		// The worker exists only after run has been called at least once.
		if (consumos != null)
			consumos.closeWorker();
	}
}
