/*
 * Exports one remittance, picked by its id, to a fixed-width text file in one of three layouts.
 * execute reads the company name and the remittance's bank row, and derives the 8-character
 * entity-and-branch code, the account code and the IBAN. It then picks a writer from the
 * remittance type and from whether a creditor id is set. Each writer first calls loadCollections,
 * which validates every collection row, gathers all problems into one error and sorts rows by
 * document. It then emits records through writeField, which rejects any value whose length differs
 * from its width. A writer that stops via isRunning or fails after opening the file deletes it.
 */
package app.ui;

import java.io.File;

class RemesaExporter extends DbTaskDialog {
	/**
	 * Selects the remittance row in REMESAS and, in loadCollections, its collection rows; its
	 * digits also end the identifier field of the IBAN layout.
	 */
	private java.lang.Integer remesaId;
	/**
	 * Common due date of all collections, taken from the first row by loadCollections in account
	 * mode and written in the account layout's second record; null until a row sets it.
	 */
	private lib.util.XDate cargoDate;
	/**
	 * Created by whichever writer runs, after loading succeeds, and deleted again by that writer
	 * if not every record gets written.
	 */
	private java.io.File outputFile;
	/**
	 * Name read in execute for the cash receipt account; each collection's concept text is this
	 * name, a space and the document.
	 */
	private java.lang.String companyName;
	/**
	 * Used only through formatDate: day, month and two-digit year as six characters, which is the
	 * width the layouts give every date written with it.
	 */
	private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
			"ddMMyy");
	/**
	 * Supplies the remittance settings read while writing: cash params, tax id, company name,
	 * address, postal code, town, province and country code.
	 */
	final RemittanceDiskExport outer;

	/**
	 * Only stores the arguments; all database and file work happens in execute.
	 */
	RemesaExporter(RemittanceDiskExport outer, Integer remesaId, File outputFile) {
		super(outer);
		this.outer = outer;
		this.remesaId = remesaId;
		this.outputFile = outputFile;
	}

	@Override
	public void execute() {
		try {
			// The account name found here becomes the start of every collection's concept text, so
			// it must be read before any writer runs.
			java.sql.PreparedStatement query = getConnection()
					.prepareStatement(
							"SELECT NOMBRE FROM CONCONT WHERE CODIGO=?");
			query.setObject(1, outer.remittance.getCashParams().getCashReceiptAccount());
			java.sql.ResultSet rs = query.executeQuery();
			rs.next();
			companyName = rs.getString("NOMBRE");
			query.close();
			// Reads the remittance's date and type together with every bank column the three
			// writers need; an unknown id raises an SQLException below.
			query = getConnection()
					.prepareStatement(
							"SELECT EXCLUSIVE FECHA,TIPO,B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,B.BIC,B.REMIDACR,B.REMSUFIJO,B.REMRELLENO"
									+ " FROM REMESAS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO ");
			query.setObject(1, remesaId);
			rs = query.executeQuery();
			if (!rs.next()) {
				query.close();
				throw new java.sql.SQLException("No se ha encontrado la remesa: " + remesaId);
			}
			lib.util.XDate fecha = (lib.util.XDate) rs.getDate("FECHA");
			String tipo = rs.getString("TIPO");
			// Order matters: the account code is built on the 8-character entity-and-branch, and a
			// four-character IBAN is completed with that account.
			java.lang.String entidad = readBankCodes(rs);
			java.lang.String cuenta = buildAccountCode(entidad, rs);
			java.lang.String iban = buildIban(cuenta, rs);
			rs.getString("B.BIC");
			java.lang.String idAcreedor = rs.getString("B.REMIDACR");
			// Padded or cut to their fixed widths of 3 and 20 so they can be written as they are;
			// a null value becomes blanks.
			java.lang.String sufijo = padRight(rs.getString("B.REMSUFIJO"), 3);
			java.lang.String rellenoDoc = padRight(rs.getString("B.REMRELLENO"),
					20);
			query.close();
			try {
				// Type C without a creditor id writes the account layout, type C with one writes
				// the IBAN layout, and type D writes the document layout; any other type is
				// rejected.
				if (tipo.equals("C")) {
					if (idAcreedor == null)
						writeCuentaFile(fecha, entidad, cuenta, sufijo);
					else
						writeIbanFile(idAcreedor, fecha, entidad, iban);
				} else if (tipo.equals("D")) {
					writeDocumentFile(fecha, entidad, cuenta, sufijo, rellenoDoc);
				} else
					throw new java.sql.SQLException("Tipo de remesa err\u00f3neo: "
							+ tipo);
			} catch (java.io.IOException ioe) {
				// Write errors become SQLExceptions that keep the message and stack trace, so both
				// kinds of failure leave execute the same way.
				java.sql.SQLException sqe = new java.sql.SQLException(ioe
						.getMessage());
				sqe.setStackTrace(ioe.getStackTrace());
				throw sqe;
			}
		} catch (java.lang.Throwable t) {
			// Rethrows the original throwable unchanged, checked or not, even though execute
			// declares no exceptions.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Joins the bank's entity and branch and requires exactly 8 characters, e.g. 4 + 4; a missing
	 * part or any other length throws.
	 */
	private java.lang.String readBankCodes(java.sql.ResultSet rs)
			throws java.sql.SQLException {
		String entidad = rs.getString("B.ENTIDAD");
		String sucursal = rs.getString("B.SUCURSAL");
		if (entidad == null || sucursal == null)
			throw new java.sql.SQLException(
					"No se ha definido la entidad y la sucursal del banco.");
		String entSucursal = entidad + sucursal;
		if (entSucursal.length() != 8)
			throw new java.sql.SQLException(
					"La entidad y la sucursal del banco no son correctas.");
		return entSucursal;
	}

	/**
	 * Appends control digits and account number when present, with no length check here; the
	 * writers that use the result need 20 characters, so those two parts must add 12.
	 */
	private java.lang.String buildAccountCode(java.lang.String entSucursal,
			java.sql.ResultSet rs) throws java.sql.SQLException {
		java.lang.StringBuilder cuenta = new java.lang.StringBuilder();
		cuenta.append(entSucursal);
		java.lang.String dControl;
		if ((dControl = rs.getString("B.DCONTROL")) != null)
			cuenta.append(dControl);
		java.lang.String nCuenta;
		if ((nCuenta = rs.getString("B.NCUENTA")) != null)
			cuenta.append(nCuenta);
		return cuenta.toString();
	}

	/**
	 * Null or shorter than 4 gives null; exactly 4 characters is treated as a prefix and the
	 * account, which must then be 20 long, is appended to give 24; anything longer is returned
	 * unchanged.
	 */
	private java.lang.String buildIban(java.lang.String cuenta,
			java.sql.ResultSet rs) throws java.sql.SQLException {
		java.lang.String iban = rs.getString("B.IBAN");
		if (iban == null || iban.length() < 4)
			iban = null;
		else if (iban.length() <= 4) {
			if (cuenta.length() != 20)
				throw new java.sql.SQLException(
						"La cuenta bancaria no tiene 20 caracteres.");
			iban += cuenta;
		}
		return iban;
	}

	/**
	 * Reads each collection into a 16-slot array: 0 due date, 1 client, 2 document, 3 amount, 4
	 * name, 5–9 street, postal code, town, province, country, 10 account, 11 IBAN, 12 signature
	 * date, 13 BIC, 14 tax-id kind, 15 prefixed tax id. cuenta demands one due date and bank data;
	 * iban also demands address and tax id. Missing data is gathered into one SQLException, while
	 * a differing due date throws at once.
	 */
	private java.util.ArrayList loadCollections(boolean cuenta, boolean iban)
			throws java.sql.SQLException {
		java.lang.StringBuilder errores = new java.lang.StringBuilder();
		java.util.ArrayList cobros = new java.util.ArrayList();
		java.sql.PreparedStatement query = getConnection()
				.prepareStatement(
						"SELECT FECHAVEN,CLIENTE,C.DOCUMENTO,C.CAMBIO,C.IMPORTE,N.NOMBREF,N.DOMICILIO,N.CPOSTAL,N.POBLACION,N.PROVINCIA,N.CODPAIS,N.TIPONIF,N.DNICIF,"
								+ "B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA,B.IBAN,B.BIC,B.FECHAFIRMA"
								+ " FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN B WHERE COBRO=C.CODIGO AND CLIENTE=L.CODIGO AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO "
								+ "AND CLIENTE*=B.CLIENTE AND L.CUEBAN*=B.CODIGO ORDER BY REMESA INDEX REMESA=?");
		try {
			query.setObject(1, remesaId);
			java.sql.ResultSet rs = query.executeQuery();
			// Stops early, with a partial list, when isRunning() returns false.
			while (isRunning() && rs.next()) {
				java.lang.String cliente = rs.getString("CLIENTE");
				java.lang.String prf = "Cliente " + cliente + ": ";
				lib.util.XDate fechaVen = (lib.util.XDate) rs.getObject("FECHAVEN");
				java.math.BigDecimal cambio = rs.getBigDecimal("C.CAMBIO");
				// Amount times exchange rate, rounded half-up to 2 decimals, e.g. 12.345 × 1 →
				// 12.35; writers later keep only its digits.
				java.math.BigDecimal importe = rs.getBigDecimal("C.IMPORTE")
						.multiply(cambio).setScale(2, java.math.RoundingMode.HALF_UP);
				String[] datos = new String[16];
				cobros.add(datos);
				datos[0] = formatDate(fechaVen);
				datos[1] = cliente;
				datos[2] = rs.getString("C.DOCUMENTO");
				datos[3] = importe.toString();
				datos[4] = rs.getString("N.NOMBREF");
				// Slot 11 holds a full IBAN or null; slot 10 holds a value only when the four
				// account parts add up to exactly 20 characters.
				datos[11] = readIbanOrAccount(rs);
				datos[10] = readAccountCode(rs);
				datos[13] = rs.getString("B.BIC");
				lib.util.XDate fecha = (lib.util.XDate) rs.getObject("B.FECHAFIRMA");
				datos[12] = fecha == null ? null : Integer.toString(fecha.getInt());
				// The first row fixes cargoDate; any later row with another due date aborts the
				// whole read instead of being listed as an error.
				if (cuenta) {
					if (cargoDate == null)
						cargoDate = fechaVen;
					else if (!cargoDate.equals(fechaVen))
						throw new java.sql.SQLException(
								"La fecha de cargo no es igual en todos los vencimientos.");
					// Outside IBAN mode each row needs a 20-character account; in IBAN mode the
					// IBAN, BIC and signature date must all be present.
					if (!iban && datos[10] == null)
						errores
								.append(prf
										+ "No tiene cuenta bancaria por defecto.\n");
					if (iban && datos[11] == null)
						errores.append(prf + "No tiene IBAN por defecto.\n");
					if (iban && datos[13] == null)
						errores.append(prf + "No se ha definido el "
								+ "BIC de la La cuenta bancaria.\n");
					if (iban && datos[12] == null) 
						errores.append(prf + "No se ha definido la "
							+ "fecha de firma del mandato.\n");
				}
				// Address fields are needed for every IBAN row and, in document mode, for rows
				// lacking an account, which later get an extra address record.
				if (iban || (datos[10] == null && !cuenta)) {
					datos[5] = rs.getString("N.DOMICILIO");
					datos[6] = rs.getString("N.CPOSTAL");
					datos[7] = rs.getString("N.POBLACION");
					datos[8] = rs.getString("N.PROVINCIA");
					datos[9] = rs.getString("N.CODPAIS");
					if (datos[5] == null)
						errores
								.append(prf + "No se ha definido el domicilio.\n");
					// Exactly 5 characters are required because the document layout writes the
					// row's postal code into a 5-wide field.
					if (datos[6] == null)
						errores.append(prf
								+ "No se ha definido el c\u00f3digo postal.\n");
					else if (datos[6].length() != 5)
						errores
								.append(prf
										+ "El c\u00f3digo postal no tiene 5 d\u00edgitos.\n");
					if (datos[7] == null)
						errores.append(prf
								+ "No se ha definido la poblaci\u00f3n.\n");
					if (datos[8] == null)
						errores.append(prf + "No se ha definido la provincia.\n");
					if (datos[9] == null)
						errores.append(prf
								+ "No se ha definido el c\u00f3digo de pa\u00eds.\n");
				}
				if (iban) {
					// For type 1, a code accepted by isValidNif gives kind 2 and prefix J, one
					// accepted by isValidCif gives kind 1 and prefix I, and neither leaves both
					// unset with an error. Any other type gives kind 1 and prefix I, e.g.
					// B12345678 becomes IB12345678.
					int tipoNif = rs.getInt("N.TIPONIF");
					datos[15] = rs.getString("N.DNICIF");
					if (datos[15] == null)
						errores.append(prf + "No se ha definido el NIF.\n");
					if (tipoNif == 1) {
						if (ValidatedTextField.isValidNif(datos[15]))
							datos[14] = "2";
						else if (ValidatedTextField.isValidCif(datos[15]))
							datos[14] = "1";
						else
							errores.append(prf + "NIF incorrecto.");
					} else
						datos[14] = "1";
					if ("1".equals(datos[14]))
						datos[15] = "I" + datos[15];
					else if ("2".equals(datos[14]))
						datos[15] = "J" + datos[15];
					else if (tipoNif != 1)
						throw new java.lang.AssertionError();
				}
				if (cobros.size() % 10 == 0)
					setStatus("Leyendo cobros:   " + cobros.size());
			}
		} finally {
			query.close();
		}
		// Commits once the loop finishes, whether every row was read or the task was stopped.
		getConnection().commit();
		// A stopped read skips both the error check and sorting and returns a possibly partial,
		// unsorted list; each writer checks isRunning before using it.
		if (isRunning()) {
			if (errores.length() > 0)
				throw new java.sql.SQLException(errores.toString());
			setStatus("Ordenando cobros...");
			java.util.Collections
					.sort(cobros, new RemesaSorter(RemesaExporter.this));
		}
		return cobros;
	}

	/**
	 * Joins entity, branch, control and account and returns null unless the result is exactly 20
	 * characters, e.g. parts of 4, 4, 2 and 10 give 20, while dropping the 2-character part gives
	 * 18 and null.
	 */
	private java.lang.String readAccountCode(java.sql.ResultSet rs)
			throws java.sql.SQLException {
		java.lang.StringBuilder cuenta = new java.lang.StringBuilder();
		java.lang.String controlad;
		if ((controlad = rs.getString("B.ENTIDAD")) != null)
			cuenta.append(controlad);
		if ((controlad = rs.getString("B.SUCURSAL")) != null)
			cuenta.append(controlad);
		if ((controlad = rs.getString("B.DCONTROL")) != null)
			cuenta.append(controlad);
		if ((controlad = rs.getString("B.CUENTA")) != null)
			cuenta.append(controlad);
		return cuenta.length() == 20 ? cuenta.toString() : null;
	}

	/**
	 * Same rule as buildIban, but a four-character prefix without a valid 20-character account
	 * yields null instead of throwing.
	 */
	private java.lang.String readIbanOrAccount(java.sql.ResultSet rs)
			throws java.sql.SQLException {
		java.lang.String iban = rs.getString("B.IBAN");
		if (iban == null || iban.length() < 4)
			iban = null;
		else if (iban.length() <= 4) {
			assert iban.length() == 4;
			java.lang.String cuenta = readAccountCode(rs);
			iban = cuenta == null ? null : iban + cuenta;
		}
		return iban;
	}

	/**
	 * Keeps only digits and uppercase letters of the configured tax id and requires 9 of them,
	 * e.g. "B-12.345.678" → "B12345678"; it is called again for every record written.
	 */
	java.lang.String getTaxIdDigits() throws java.sql.SQLException {
		java.lang.String dni = outer.remittance.getTaxId();
		StringBuilder nif = new StringBuilder();
		if (dni == null)
			throw new java.sql.SQLException("No se ha definido el DNI/CIF.");
		for (int i = 0; i < dni.length(); i++) {
			char c = dni.charAt(i);
			if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z')
				nif.append(c);
		}
		if (nif.length() != 9)
			throw new java.sql.SQLException("El DNI/CIF est\u00e1 mal definido.");
		return nif.toString();
	}

	/**
	 * Requires the configured postal code to be exactly 5 characters.
	 */
	private java.lang.String getPostalCode() throws java.sql.SQLException {
		java.lang.String postal = outer.remittance.getPostalCode();
		if (postal == null)
			throw new java.sql.SQLException(
					"No se ha definido el c\u00f3digo postal.");
		if (postal.length() != 5)
			throw new java.sql.SQLException(
					"El c\u00f3digo postal no tiene 5 d\u00edgitos.");
		return postal;
	}

	/**
	 * Requires a configured town; it fills the town field of the document layout's address
	 * records.
	 */
	private java.lang.String getCity() throws java.sql.SQLException {
		java.lang.String poblacion = outer.remittance.getCity();
		if (poblacion == null)
			throw new java.sql.SQLException(
					"No se ha definido la poblaci\u00f3n.");
		return poblacion;
	}

	private java.lang.String formatDate(java.sql.Date fecha) {
		return dateFormat.format(fecha);
	}

	private java.lang.String blank(int n) {
		return padRight("", n);
	}

	/**
	 * Null counts as empty, longer text is cut and shorter text is space-filled, so the result is
	 * n long, e.g. ("AB", 4) → "AB  " and ("ABCDE", 3) → "ABC".
	 */
	private java.lang.String padRight(java.lang.String s, int n) {
		if (s == null)
			s = "";
		java.lang.StringBuilder txt = new java.lang.StringBuilder(n);
		if (s.length() > n)
			txt.append(s.substring(0, n));
		else {
			txt.append(s);
			for (int i = s.length(); i < n; i++)
				txt.append(' ');
		}
		return txt.toString();
	}

	/**
	 * Keeps only digits and left-fills zeros to n; more than n digits throws. E.g. "123.45" with n
	 * 10 gives "0000012345", so the decimal point disappears.
	 */
	private java.lang.String padZeros(java.lang.String s, int n)
			throws java.io.IOException {
		java.lang.StringBuilder num = new java.lang.StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				num.append(c);
		}
		for (int i = num.length(); i < n; i++)
			num.insert(0, '0');
		if (num.length() != n)
			throw new java.io.IOException("Error escribiendo remesa.");
		return num.toString();
	}

	/**
	 * Guard behind every fixed-width field: the value must be exactly n characters or an
	 * IOException is thrown; each char goes out as one byte, its low 8 bits.
	 */
	private void writeField(java.io.OutputStream os, int n, java.lang.String s)
			throws java.io.IOException {
		if (n != s.length())
			throw new java.io.IOException("Error escribiendo remesa.");
		for (int i = 0; i < n; i++)
			os.write(s.charAt(i));
	}

	/**
	 * Account layout: two opening records, one per collection, then two closing records, each 162
	 * characters plus CRLF. Rows are loaded in account mode, which checks each row's account and
	 * the common due date written in the second record.
	 */
	private void writeCuentaFile(lib.util.XDate fecha,
			java.lang.String entidad, java.lang.String cuenta,
			java.lang.String sufijo) throws java.io.IOException,
			java.sql.SQLException {
		if (cuenta.length() != 20)
			throw new java.sql.SQLException(
					"La cuenta bancaria no tiene 20 caracteres.");
		java.util.ArrayList cobros = loadCollections(true, false);
		// Stopped while loading: return before the file is created.
		if (!isRunning())
			return;
		java.io.OutputStream os = new java.io.BufferedOutputStream(
				new java.io.FileOutputStream(outputFile));
		// Stays false on a stop or a failure, so finally deletes the incomplete file.
		boolean written = false;
		try {
			writeField(os, 4, "5180");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 6, formatDate(fecha));
			writeField(os, 6, blank(6));
			writeField(os, 40, padRight(outer.remittance.getCompanyName(), 40));
			writeField(os, 20, blank(20));
			writeField(os, 8, entidad);
			writeField(os, 66, blank(66));
			writeField(os, 2, "\r\n");
			writeField(os, 4, "5380");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 6, formatDate(fecha));
			writeField(os, 6, formatDate(cargoDate));
			writeField(os, 40, padRight(outer.remittance.getCompanyName(), 40));
			writeField(os, 20, cuenta);
			writeField(os, 8, blank(8));
			writeField(os, 2, "01");
			writeField(os, 64, blank(64));
			writeField(os, 2, "\r\n");
			// Running sum of the amount strings, e.g. 10.50 + 2.25 = 12.75, written in the closing
			// records as 0000001275.
			java.math.BigDecimal total = java.math.BigDecimal.valueOf(0);
			for (int i = 0; i < cobros.size() && isRunning(); i++) {
				if (i % 10 == 0)
					setStatus("Escribiendo cobros:   " + i);
				java.lang.String[] cjo = (String[]) cobros.get(i);
				total = total.add(new java.math.BigDecimal(cjo[3]));
				writeField(os, 4, "5680");
				writeField(os, 9, getTaxIdDigits());
				writeField(os, 3, sufijo);
				// Client code reduced to its digits and zero-filled to 12.
				writeField(os, 12, padZeros(cjo[1], 12));
				writeField(os, 40, padRight(cjo[4], 40));
				writeField(os, 20, cjo[10]);
				writeField(os, 10, padZeros(cjo[3], 10));
				writeField(os, 16, blank(16));
				writeField(os, 40, padRight(companyName + " " + cjo[2], 40));
				writeField(os, 8, blank(8));
				writeField(os, 2, "\r\n");
			}
			// A stop during the loop returns with written still false, so the partial file is
			// deleted.
			if (!isRunning())
				return;
			writeField(os, 4, "5880");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 72, blank(72));
			writeField(os, 10, padZeros(total.toString(), 10));
			writeField(os, 6, blank(6));
			// Collection count, then that count plus 2; the last record uses plus 4. E.g. 3
			// collections give 0000000003 and 0000000005 here and 0000000007 below.
			writeField(os, 10, padZeros(Integer.toString(cobros.size()), 10));
			writeField(os, 10, padZeros(Integer.toString(cobros.size() + 2), 10));
			writeField(os, 38, blank(38));
			writeField(os, 2, "\r\n");
			writeField(os, 4, "5980");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 52, blank(52));
			writeField(os, 4, "0001");
			writeField(os, 16, blank(16));
			writeField(os, 10, padZeros(total.toString(), 10));
			writeField(os, 6, blank(6));
			writeField(os, 10, padZeros(Integer.toString(cobros.size()), 10));
			writeField(os, 10, padZeros(Integer.toString(cobros.size() + 4), 10));
			writeField(os, 38, blank(38));
			writeField(os, 2, "\r\n");
			written = true;
		} finally {
			os.close();
			if (!written)
				outputFile.delete();
		}
	}

	/**
	 * IBAN layout: two opening records, one per collection, then three closing records, each 600
	 * characters plus CRLF. The bank's IBAN must be set, and rows are loaded in IBAN mode, so each
	 * has a BIC, signature date, address and prefixed tax id.
	 */
	private void writeIbanFile(java.lang.String idAcreedor, lib.util.XDate fecha,
			java.lang.String entidad, java.lang.String iban)
			throws java.io.IOException, java.sql.SQLException {
		if (iban == null)
			throw new java.sql.SQLException("No se ha definido el IBAN.");
		java.util.ArrayList cobros = loadCollections(true, true);
		if (!isRunning())
			return;
		java.io.OutputStream os = new java.io.BufferedOutputStream(
				new java.io.FileOutputStream(outputFile));
		boolean written = false;
		try {
			writeField(os, 2, "01");
			writeField(os, 5, "19143"); 
			writeField(os, 3, "001");
			writeField(os, 35, padRight(idAcreedor, 35));
			writeField(os, 70, padRight(outer.remittance.getCompanyName(), 70));
			// The value must be exactly 8 characters, or writeField throws.
			writeField(os, 8, Integer.toString(new lib.util.XDate().getInt())); 
			// PRE, the same 8-character value as above, the time value with two zeros appended and
			// zero-filled to 11, and the id zero-filled to 13: 3 + 8 + 11 + 13 = 35, the field
			// width.
			writeField(os, 35, "PRE" + new lib.util.XDate().getInt()
					+ padZeros(new lib.util.XTime().getInt() + "00", 11)
					+ padZeros(remesaId.toString(), 13));
			writeField(os, 8, entidad);
			writeField(os, 434, blank(434));
			writeField(os, 2, "\r\n");
			writeField(os, 2, "02");
			writeField(os, 5, "19143");
			writeField(os, 3, "002");
			writeField(os, 35, padRight(idAcreedor, 35));
			writeField(os, 8, Integer.toString(fecha.getInt())); 
			// Street lines are joined by a space, the second only when set; the next line joins
			// postal code and town.
			java.lang.String nombre = outer.remittance.getAddress();
			if (outer.remittance.getAddress2() != null)
				nombre += " " + outer.remittance.getAddress2();
			java.lang.String direccion = outer.remittance.getPostalCode() + " "
					+ outer.remittance.getCity();
			writeField(os, 70, padRight(outer.remittance.getCompanyName(), 70));
			writeField(os, 50, padRight(nombre, 50));
			writeField(os, 50, padRight(direccion, 50));
			writeField(os, 40, padRight(outer.remittance.getProvince(), 40));
			writeField(os, 2, padRight(outer.remittance.getCountryCode(), 2));
			writeField(os, 34, padRight(iban, 34));
			writeField(os, 301, blank(301));
			writeField(os, 2, "\r\n");
			java.math.BigDecimal total = AppConstants.CERO;
			for (int i = 0; i < cobros.size() && isRunning(); i++) {
				if (i % 10 == 0)
					setStatus("Escribiendo cobros:   " + i);
				java.lang.String[] cjo = (String[]) cobros.get(i);
				total = total.add(new java.math.BigDecimal(cjo[3]));
				writeField(os, 2, "03");
				writeField(os, 5, "19143");
				writeField(os, 3, "003");
				writeField(os, 35, padRight(cjo[2], 35));
				writeField(os, 35, padZeros(cjo[1], 35));
				writeField(os, 4, "RCUR");
				writeField(os, 4, "TRAD");
				writeField(os, 11, padZeros(cjo[3], 11));
				writeField(os, 8, padRight(cjo[12], 8));
				writeField(os, 11, padRight(cjo[13], 11));
				writeField(os, 70, padRight(cjo[4], 70));
				writeField(os, 50, padRight(cjo[5], 50));
				writeField(os, 50, padRight(cjo[6] + " " + cjo[7], 50));
				writeField(os, 40, padRight(cjo[8], 40));
				writeField(os, 2, padRight(cjo[9], 2));
				writeField(os, 1, padRight(cjo[14], 1));
				writeField(os, 36, padRight(cjo[15], 36));
				writeField(os, 35, blank(35));
				// Uses the row's IBAN with marker A; otherwise it uses the 20-character account
				// with marker B.
				if (cjo[11] != null) {
					writeField(os, 1, "A");
					writeField(os, 34, padRight(cjo[11], 34));
				} else {
					assert cjo[10] != null;
					writeField(os, 1, "B");
					writeField(os, 34, padRight(cjo[10], 34));
				}
				writeField(os, 4, "TRAD");
				// Concept text: company name, a space and the document, cut or padded to 140.
				writeField(os, 140, padRight(companyName + " " + cjo[2], 140));
				writeField(os, 19, blank(19));
				writeField(os, 2, "\r\n");
			}
			if (!isRunning())
				return;
			writeField(os, 2, "04");
			writeField(os, 35, padRight(idAcreedor, 35));
			writeField(os, 8, Integer.toString(fecha.getInt()));
			// Closing records repeat total and count; their last numbers are count plus 2, plus 3
			// and plus 5, e.g. 3 collections give 5, 6 and 8.
			writeField(os, 17, padZeros(total.toString(), 17));
			writeField(os, 8, padZeros(Integer.toString(cobros.size()), 8));
			writeField(os, 10, padZeros(Integer.toString(cobros.size() + 2), 10));
			writeField(os, 520, blank(520));
			writeField(os, 2, "\r\n");
			writeField(os, 2, "05");
			writeField(os, 35, padRight(idAcreedor, 35));
			writeField(os, 17, padZeros(total.toString(), 17));
			writeField(os, 8, padZeros(Integer.toString(cobros.size()), 8));
			writeField(os, 10, padZeros(Integer.toString(cobros.size() + 3), 10));
			writeField(os, 528, blank(528));
			writeField(os, 2, "\r\n");
			writeField(os, 2, "99");
			writeField(os, 17, padZeros(total.toString(), 17));
			writeField(os, 8, padZeros(Integer.toString(cobros.size()), 8));
			writeField(os, 10, padZeros(Integer.toString(cobros.size() + 5), 10));
			writeField(os, 563, blank(563));
			writeField(os, 2, "\r\n");
			written = true;
		} finally {
			os.close();
			if (!written)
				outputFile.delete();
		}
	}

	/**
	 * Document layout for type D: two opening records, one record per collection, an address
	 * record after each collection lacking an account, then two closing records, each 162
	 * characters plus CRLF. Rows are loaded without account mode, so due dates may differ; each
	 * row's own date is written.
	 */
	private void writeDocumentFile(lib.util.XDate fecha,
			java.lang.String entidad, java.lang.String cuenta,
			java.lang.String sufijo, java.lang.String rellenoDoc)
			throws java.io.IOException, java.sql.SQLException {
		if (cuenta.length() != 20)
			throw new java.sql.SQLException(
					"La cuenta bancaria no tiene 20 caracteres.");
		java.util.ArrayList cobros = loadCollections(false, false);
		if (!isRunning())
			return;
		java.io.OutputStream os = new java.io.BufferedOutputStream(
				new java.io.FileOutputStream(outputFile));
		boolean written = false;
		try {
			writeField(os, 4, "5170");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 6, formatDate(fecha));
			writeField(os, 6, blank(6));
			writeField(os, 40, padRight(outer.remittance.getCompanyName(), 40));
			writeField(os, 20, blank(20));
			writeField(os, 8, entidad);
			writeField(os, 66, blank(66));
			writeField(os, 2, "\r\n");
			writeField(os, 4, "5370");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 6, formatDate(fecha));
			writeField(os, 6, blank(6));
			writeField(os, 40, padRight(outer.remittance.getCompanyName(), 40));
			writeField(os, 20, cuenta);
			writeField(os, 8, blank(8));
			writeField(os, 2, "06");
			writeField(os, 52, blank(52));
			writeField(os, 9, padZeros("0", 9));
			writeField(os, 3, blank(3));
			writeField(os, 2, "\r\n");
			java.math.BigDecimal total = java.math.BigDecimal.valueOf(0);
			// Counts records for the closing totals: 1, plus one per collection and per address
			// record, then 1 and 2 more. E.g. 3 collections with 1 lacking an account give 6 in
			// the first closing record and 8 in the second.
			int nReg = 1;
			for (int i = 0; i < cobros.size() && isRunning(); i++) {
				if (i % 10 == 0)
					setStatus("Escribiendo cobros:   " + i);
				java.lang.String[] cjo = (String[]) cobros.get(i);
				total = total.add(new java.math.BigDecimal(cjo[3]));
				nReg++;
				writeField(os, 4, "5670");
				writeField(os, 9, getTaxIdDigits());
				writeField(os, 3, sufijo);
				writeField(os, 12, padZeros(cjo[1], 12));
				writeField(os, 40, padRight(cjo[4], 40));
				// Without an account, the 20-character filler from the bank takes its place.
				if (cjo[10] == null)
					writeField(os, 20, rellenoDoc);
				else
					writeField(os, 20, cjo[10]);
				writeField(os, 10, padZeros(cjo[3], 10));
				writeField(os, 16, blank(16));
				writeField(os, 40, padRight(companyName + " " + cjo[2], 40));
				writeField(os, 6, cjo[0]);
				writeField(os, 2, blank(2));
				writeField(os, 2, "\r\n");
				// Extra record with the row's street, town and 5-character postal code; the town
				// and 2-character code after them come from the remittance settings via getCity
				// and getPostalCode.
				if (cjo[10] == null) {
					nReg++;
					writeField(os, 4, "5676");
					writeField(os, 9, getTaxIdDigits());
					writeField(os, 3, sufijo);
					writeField(os, 12, padZeros(cjo[1], 12));
					writeField(os, 40, padRight(cjo[5], 40));
					writeField(os, 35, padRight(cjo[7], 35));
					writeField(os, 5, cjo[6]);
					writeField(os, 38, padRight(getCity(), 38));
					writeField(os, 2, padRight(getPostalCode(), 2));
					writeField(os, 6, formatDate(fecha));
					writeField(os, 8, blank(8));
					writeField(os, 2, "\r\n");
				}
			}
			if (!isRunning())
				return;
			nReg++;
			writeField(os, 4, "5870");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 72, blank(72));
			writeField(os, 10, padZeros(total.toString(), 10));
			writeField(os, 6, blank(6));
			writeField(os, 10, padZeros(Integer.toString(cobros.size()), 10));
			writeField(os, 10, padZeros(Integer.toString(nReg), 10));
			writeField(os, 38, blank(38));
			writeField(os, 2, "\r\n");
			nReg += 2;
			writeField(os, 4, "5970");
			writeField(os, 9, getTaxIdDigits());
			writeField(os, 3, sufijo);
			writeField(os, 52, blank(52));
			writeField(os, 4, "0001");
			writeField(os, 16, blank(16));
			writeField(os, 10, padZeros(total.toString(), 10));
			writeField(os, 6, blank(6));
			writeField(os, 10, padZeros(Integer.toString(cobros.size()), 10));
			writeField(os, 10, padZeros(Integer.toString(nReg), 10));
			writeField(os, 38, blank(38));
			writeField(os, 2, "\r\n");
			written = true;
		} finally {
			os.close();
			if (!written)
				outputFile.delete();
		}
	}

	// Relanza cualquier excepción sin tener que declararla.
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(
			java.lang.Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call and the cast is unchecked after erasure,
		// so the original throwable propagates as is; the return type lets callers write throw.
		throw (T) thrown;
	}
}
