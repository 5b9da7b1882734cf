package app.ui;

import apl.cont.call.GET_EJERCICIO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import lib.util.Holder;
import lib.util.XDate;

/**
 * Loads and exposes accounting parameters from the database.
 *
 * <p>Reads the single parameter row from {@code PARCONT}, {@code MONEDAS},
 * {@code PARIVA}, {@code PARCYP}, {@code IVATIPOS} and {@code PARKEYSTORE}
 * on construction, and populates {@link VatParams} and {@link CashParams}
 * from the same result set.
 *
 * <p>Provides the period dates of the fiscal year for date validation
 * ({@code validateDate}, {@code validateDateRange}), the account-group
 * codes, the company identity fields and the keystore bytes.
 *
 * <p>The {@code SELECT} query is assembled from {@link #selectColumns()},
 * {@link #selectTables()} and {@link #selectWhere()}.
 *
 * @see VatParams
 * @see CashParams
 */
// NOTA: El tipo de periodos fiscales está puesto a piñón (14)
public class AccountingParams {

  // ── Static flag ─────────────────────────────────────────────────────────────

  private static boolean enabled = true;

  // ── Account controls (PARCONT) ───────────────────────────────────────────────

  /**
   * Movement level of the chart of accounts ({@code PARCONT.NIVMOV}).
   *
   * @see #getSummaryLevel()
   */
  private int movementLevel;

  /** Group prefix for client accounts. */
  private String clientAccountGroup;
  /** Group prefix for supplier accounts. */
  private String supplierAccountGroup;
  /** Group prefix for creditor accounts. */
  private String creditorAccountGroup;
  /** Group prefix for bank accounts. */
  private String bankAccountGroup;

  /** Currency symbol from {@code MONEDAS.SIMBOLO}. */
  private String currencySymbol;

  // ── Fiscal year dates (PARCONT) ──────────────────────────────────────────────

  /**
   * Period date array read from {@code PARCONT.FECHA0} to
   * {@code PARCONT.FECHA13}.  Index 0 is the start of the fiscal year and
   * index 13 its end; indices 1–12 are the monthly periods.
   *
   * <p>Used by {@link #validateDate}, {@link #validateDateRange} and
   * {@link DefaultDateHolder} to keep dates within the fiscal year.
   *
   * @see #getDate(int)
   */
  XDate[] dates = new XDate[14];

  /** Lock date from {@code PARCONT.FECHABLOQ}. */
  private XDate lockDate;
  /** Human-readable period names ({@code periodNames[0] = "Apertura"}). */
  private String[] periodNames = new String[14];

  /**
   * Index into the period arrays, starting at 0 (the opening period); nothing in this class
   * changes it after construction.
   */
  private int selectedPeriod = 0;

  // ── Company identity (from the session record) ───────────────────────────────

  /** Company name. */
  private String companyName;
  /** Company tax identification number (NIF/CIF). */
  private String taxId;
  /** Country code. */
  private String countryCode;
  /** Primary company address line. */
  private String address;
  /** Secondary company address line. */
  private String address2;
  /**
   * Like the other optional identity fields, these stay null when the session record has no column
   * of that name.
   */
  private String postalCode;
  private String city;
  private String province;
  private String phones;

  // ── Specialised sub-params ────────────────────────────────────────────────────

  /**
   * VAT configuration for this company.
   * Loaded from {@code PARIVA} and {@code IVATIPOS}.
   *
   * @see VatParams
   */
  private VatParams vatParams;

  /**
   * Cash and bank configuration.
   * Loaded from {@code PARCYP}.
   * {@code null} if {@code PARCYP.CUENTACAJA} is not set.
   *
   * @see CashParams
   * @see #getCashParams()
   */
  private CashParams cashParams;

  /** Lazily created {@link DefaultDateHolder}. */
  private Holder defaultDateHolder;

  /** Binary content of {@code PARKEYSTORE.KEYSTORE}. */
  private byte[] keystore;

  // ── Constructor ──────────────────────────────────────────────────────────────

  /**
   * Constructs an {@code AccountingParams} by loading configuration from
   * {@code conn}.
   *
   * <p>Executes a single {@code SELECT} built from {@link #selectColumns()},
   * {@link #selectTables()} and {@link #selectWhere()} and reads its first row.
   *
   * @param conn   an open {@link Connection} to the accounting database
   * @param record the record supplying the company identity fields
   *               ({@code NOMBRE}, {@code DNICIF}, etc.)
   * @throws SQLException if the query fails
   */
  public AccountingParams(Connection conn, Row record) throws SQLException {
    // The query, statement and row reading all happen here, so constructing this class always
    // costs one database round trip.
    System.out.println("Leyendo parámetros contables...");
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(selectColumns());
    sb.append(" FROM ");
    sb.append(selectTables());
    sb.append(" WHERE ");
    sb.append(selectWhere());
    // The statement is closed only after loadParams has finished, because closing it also closes
    // its result set, and VatParams and CashParams read from that same row.
    Statement stat = conn.createStatement();
    try {
      ResultSet rs = stat.executeQuery(sb.toString());
      // Only the first row is read; any further rows produced by the join are ignored.
      rs.next();
      loadParams(rs, record);
    } finally {
      stat.close();
    }
  }

  /**
   * Populates all fields from the result set row and the session record.
   *
   * @param rs     the result set of the parameter query, positioned on its row
   * @param record the record supplying company identity
   * @throws SQLException if a column cannot be read
   */
  private void loadParams(ResultSet rs, Row record) throws SQLException {
    // NOMBRE is read without a presence check, unlike the fields below; for those, an index of 0
    // or less is taken as absent and the field is left null.
    companyName = record.getStringByName("NOMBRE");
    if (record.getColumnIndex("DNICIF") > 0)       // The record may lack these columns
      taxId = record.getStringByName("DNICIF");
    if (record.getColumnIndex("CODPAIS") > 0)
      countryCode = record.getStringByName("CODPAIS");
    if (record.getColumnIndex("DOMICILIO") > 0)
      address = record.getStringByName("DOMICILIO");
    if (record.getColumnIndex("DOMICILIO2") > 0)
      address2 = record.getStringByName("DOMICILIO2");
    if (record.getColumnIndex("CPOSTAL") > 0)
      postalCode = record.getStringByName("CPOSTAL");
    if (record.getColumnIndex("POBLACION") > 0)
      city = record.getStringByName("POBLACION");
    if (record.getColumnIndex("PROVINCIA") > 0)
      province = record.getStringByName("PROVINCIA");
    if (record.getColumnIndex("TELEFONOS") > 0)
      phones = record.getStringByName("TELEFONOS");
    // The cast unboxes directly, so a NULL NIVMOV throws NullPointerException instead of becoming
    // 0, and a non-Integer value throws ClassCastException.
    movementLevel = (Integer) rs.getObject("PARCONT.NIVMOV");
    clientAccountGroup = rs.getString("PARCONT.GCLIENTES");
    supplierAccountGroup = rs.getString("PARCONT.GPROVEEDORES");
    creditorAccountGroup = rs.getString("PARCONT.GACREEDORES");
    bankAccountGroup = rs.getString("PARCONT.GBANCOS");
    currencySymbol = rs.getString("MONEDAS.SIMBOLO");
    // getObject is cast straight to XDate, so the driver has to return date columns as XDate; a
    // NULL lock date leaves the field null.
    lockDate = (XDate) rs.getObject("PARCONT.FECHABLOQ");
    keystore = (byte[]) rs.getObject("PARKEYSTORE.KEYSTORE");
    // Names are built from the index, FECHA0 to FECHA13, matching the columns selectColumns
    // appends; the array length and that method's loop bound of 14 must stay equal.
    for (int i = 0; i < dates.length; i++)
      dates[i] = (XDate) rs.getObject("PARCONT.FECHA"+i);
    // Must run after the dates are loaded, because the names are derived from dates[1] to
    // dates[12].
    buildPeriodNames();
    // VatParams and CashParams read the same current row, so both must be built before the
    // constructor closes the statement.
    vatParams =  new VatParams(rs);
    // A NULL cash account leaves cashParams null, and then no other PARCYP column is read.
    if (rs.getObject("PARCYP.CUENTACAJA") != null)
      cashParams = new CashParams(rs);
  }

  // ── SQL assembly ─────────────────────────────────────────────────────────────

  /**
   * Returns the comma-separated column list for the parameter query.
   *
   * <p>Includes {@code PARCONT.NIVMOV}, account-group columns, all 14 date
   * columns, the {@code PARIVA} columns, the {@code PARCYP} columns, the three
   * {@code IVATIPOS} aliases ({@code IVA1}, {@code IVA2}, {@code IVA3}), and
   * {@code PARKEYSTORE.KEYSTORE}.
   *
   * @return SQL column fragment (no {@code SELECT} keyword)
   */
  public static String selectColumns() {
    StringBuilder sb = new StringBuilder();
    // Each column here is read back by its qualified name (table or alias, dot, column) in
    // loadParams, VatParams, CashParams or VatType, so a column added or renamed here needs the
    // matching change there.
    sb.append("PARCONT.NIVMOV,PARCONT.GCLIENTES,");
    sb.append("PARCONT.GPROVEEDORES,PARCONT.GACREEDORES,");
    sb.append("PARCONT.GBANCOS,MONEDAS.SIMBOLO,PARCONT.FECHABLOQ");
    // The bound of 14 must equal dates.length, because loadParams reads FECHA0 up to
    // FECHA(dates.length - 1).
    for (int i = 0; i < 14; i++)
      sb.append(",PARCONT.FECHA"+i);
    sb.append(",PARIVA.DPPAGOR,PARIVA.DPPAGOS,PARIVA.GASFINR");
    sb.append(",PARIVA.GASFINS,PARIVA.RETFISR,PARIVA.RETFISS");
    sb.append(",PARIVA.DIARIOR,PARIVA.DIARIOS,PARIVA.CONPOSR");
    sb.append(",PARIVA.CONNEGR,PARIVA.CONPOSS,PARIVA.CONNEGS");
    sb.append(",PARIVA.PORRET,PARIVA.PRORRATA,PARIVA.REGASIR");
    sb.append(",PARIVA.REGASIS,PARIVA.REGCOB,PARIVA.REGPAG");
    sb.append(",PARIVA.REQUIV,PARIVA.FECHABLOQ,PARIVA.RECTIFMR");
    sb.append(",PARIVA.ERRNUMR,PARIVA.CONTACTO,PARIVA.TELEFONO");
    sb.append(",PARCYP.CUENTACAJA,PARCYP.CDIARIO,PARCYP.CCONCAJ");
    sb.append(",PARCYP.CCONBAN,PARCYP.PDIARIO,PARCYP.PCONCAJ");
    sb.append(",PARCYP.PCONBAN,PARCYP.PCONCHE,PARCYP.PCONPAG");
    sb.append(",PARCYP.RCUEFIMP,PARCYP.RCUEFDES,PARCYP.RCUDEFDES");
    sb.append(",PARCYP.RCONEFE,PARCYP.RCONTOT,PARCYP.RCONEFPAG");
    sb.append(",PARCYP.RCONEFIMP");
    // IVA1 to IVA3 are the aliases defined in selectTables; VatType reads these same six columns
    // under each prefix.
    sb.append(",IVA1.PORCENT,IVA1.REQUIV");
    sb.append(",IVA1.CIVAR,IVA1.CIVAS,IVA1.CRECR,IVA1.CRECS");
    sb.append(",IVA2.PORCENT,IVA2.REQUIV");
    sb.append(",IVA2.CIVAR,IVA2.CIVAS,IVA2.CRECR,IVA2.CRECS");
    sb.append(",IVA3.PORCENT,IVA3.REQUIV");
    sb.append(",IVA3.CIVAR,IVA3.CIVAS,IVA3.CRECR,IVA3.CRECS");
    sb.append(",PARKEYSTORE.KEYSTORE");
    return sb.toString();
  }

  /**
   * Returns the comma-separated FROM clause for the parameter query.
   *
   * <p>The three {@code IVATIPOS} rows are aliased as {@code IVA1}, {@code IVA2},
   * and {@code IVA3} so that {@link VatType} can read them by prefix.
   *
   * @return SQL table list fragment (no {@code FROM} keyword)
   */
  public static String selectTables() {
    StringBuilder sb = new StringBuilder();
    // No JOIN keywords are used, so every table added here needs a matching condition in
    // selectWhere or the row count multiplies.
    sb.append("PARCONT,MONEDAS,PARIVA,PARCYP,");
    // One table is listed three times under different aliases, so a single result row carries
    // three IVATIPOS records side by side.
    sb.append("IVATIPOS IVA1,IVATIPOS IVA2,IVATIPOS IVA3,");
    sb.append("PARKEYSTORE");
    return sb.toString();
  }

  /**
   * Returns the WHERE clause for the parameter query.
   *
   * <p>Uses {@code CODIGO = 1} to select the parameter row and outer-join
   * ({@code *=}) syntax for the joined tables.
   *
   * @return SQL WHERE fragment (no {@code WHERE} keyword)
   */
  public static String selectWhere() {
    StringBuilder sb = new StringBuilder();
    sb.append("CODIGO=1 ");
    sb.append("AND 1*=MONEDAS.CODIGO ");
    sb.append("AND 1*=PARIVA.CODIGO ");
    sb.append("AND 1*=PARCYP.CODIGO ");
    // The constants 1, 2 and 3 pick the IVATIPOS rows with those codes for IVA1, IVA2 and IVA3.
    // Through the outer join, a missing row gives NULLs in that alias's columns and does not drop
    // the parameter row.
    sb.append("AND 1*=IVA1.CODIGO ");
    sb.append("AND 2*=IVA2.CODIGO ");
    sb.append("AND 3*=IVA3.CODIGO ");
    sb.append("AND 1*=PARKEYSTORE.CODIGO");
    return sb.toString();
  }

  /**
   * Builds the {@link #periodNames} array from {@link #dates} using
   * Spanish month names for indices 1–12.
   *
   * <p>Index 0 is fixed to {@code "Apertura"} and index 13 to {@code "Máxima"}.
   */
  private void buildPeriodNames() {
    // Only the MONTH field of each date is read, so a name follows the calendar month of the
    // period date, not its index. For example, if dates[1] falls in July, periodNames[1] is
    // "Julio".
    GregorianCalendar gc = new GregorianCalendar();
    periodNames[0] = "Apertura";
    periodNames[13] = "Máxima";
    for (int i = 1; i < 13; i++) {
      // setTime throws on a null date, so dates[1] to dates[12] must all be set; dates[0] and
      // dates[13] are not read here.
      gc.setTime(dates[i]);
      switch (gc.get(GregorianCalendar.MONTH)) {
        case GregorianCalendar.JANUARY:
          periodNames[i] = "Enero";
          break;
        case GregorianCalendar.FEBRUARY:
          periodNames[i] = "Febrero";
          break;
        case GregorianCalendar.MARCH:
          periodNames[i] = "Marzo";
          break;
        case GregorianCalendar.APRIL:
          periodNames[i] = "Abril";
          break;
        case GregorianCalendar.MAY:
          periodNames[i] = "Mayo";
          break;
        case GregorianCalendar.JUNE:
          periodNames[i] = "Junio";
          break;
        case GregorianCalendar.JULY:
          periodNames[i] = "Julio";
          break;
        case GregorianCalendar.AUGUST:
          periodNames[i] = "Agosto";
          break;
        case GregorianCalendar.SEPTEMBER:
          periodNames[i] = "Septiembre";
          break;
        case GregorianCalendar.OCTOBER:
          periodNames[i] = "Octubre";
          break;
        case GregorianCalendar.NOVEMBER:
          periodNames[i] = "Noviembre";
          break;
        case GregorianCalendar.DECEMBER:
          periodNames[i] = "Diciembre";
          break;
        // Unreachable, because a GregorianCalendar's MONTH is always one of the twelve constants
        // above.
        default:
          throw new AssertionError();
      }
    }
  }

  // ── Public accessors ──────────────────────────────────────────────────────────

  /**
   * Returns the movement level of the chart of accounts.
   *
   * @return movement level
   */
  public int getMovementLevel() {
    return movementLevel;
  }

  /**
   * Returns the movement level minus 4.
   *
   * @return {@code movementLevel - 4}
   */
  public int getSummaryLevel() {
    // Example: a movement level of 8 gives 4. No lower bound is applied, so a level below 4 gives
    // a negative result.
    return movementLevel - 4;
  }

  /**
   * Returns the period date at index {@code i}.
   *
   * <p>Index 0 = fiscal year start; 1–12 = monthly periods; 13 = fiscal year
   * end.
   *
   * @param i period index (0–13)
   * @return the corresponding {@link XDate}
   */
  public XDate getDate(int i) {
    // No range check is made; an index outside 0–13 throws ArrayIndexOutOfBoundsException.
    return dates[i];
  }

  /**
   * Returns the lock date from {@code PARCONT.FECHABLOQ}.
   *
   * @return the lock date, or {@code null} if not set
   */
  public XDate getLockDate() {
    return lockDate;
  }

  /**
   * Returns the Spanish name of period {@code i}.
   *
   * @param i period index (0–13)
   * @return e.g. {@code "Enero"}, {@code "Apertura"}, {@code "Máxima"}
   */
  public String getPeriodName(int i) {
    // Indices 1–12 hold month names derived from the dates, so two periods in the same calendar
    // month get the same name.
    return periodNames[i];
  }

  /**
   * Returns the fiscal year number of the fiscal year start date.
   *
   * @return exercise year
   * @see GET_EJERCICIO
   */
  public Integer getExercise() {
    // Same as getExerciseFor(dates[0]): the fiscal year start is both the reference and the date
    // being looked up.
    return GET_EJERCICIO.get(dates[0], dates[0]);
  }

  /**
   * Returns the fiscal year number for the given date.
   *
   * @param date date to look up
   * @return exercise year
   */
  public Integer getExerciseFor(XDate date) {
    return GET_EJERCICIO.get(dates[0], date);
  }

  /**
   * Returns the company name.
   *
   * @return company name string
   */
  public String getCompanyName() {
    return companyName;
  }

  /**
   * Returns the company tax identification number (NIF/CIF).
   *
   * @return tax ID string
   */
  public String getTaxId() {
    return taxId;
  }

  /**
   * Returns the country code for the company.
   *
   * @return country code string
   */
  public String getCountryCode() {
    return countryCode;
  }

  /**
   * Returns the primary company address line.
   *
   * @return address string
   */
  public String getAddress() {
    return address;
  }

  /**
   * Returns the secondary company address line.
   *
   * @return address line 2 string
   */
  public String getAddress2() {
    return address2;
  }

  /**
   * Returns the company's postal code.
   *
   * @return postal code string
   */
  public String getPostalCode() {
    return postalCode;
  }

  /**
   * Returns the company's city.
   *
   * @return city string
   */
  public String getCity() {
    return city;
  }

  /**
   * Returns the company's province.
   *
   * @return province string
   */
  public String getProvince() {
    return province;
  }

  /**
   * Returns the company's phone number(s).
   *
   * @return phones string
   */
  public String getPhones() {
    return phones;
  }

  /**
   * Returns the selected period index.
   *
   * @return selected period index
   */
  public int getSelectedPeriod() {
    return selectedPeriod;
  }

  /**
   * Returns the account-group prefix for client accounts.
   *
   * @return client group string
   */
  public String getClientAccountGroup() {
    return clientAccountGroup;
  }

  /**
   * Returns the account-group prefix for supplier accounts.
   *
   * @return supplier group string
   */
  public String getSupplierAccountGroup() {
    return supplierAccountGroup;
  }

  /**
   * Returns the account-group prefix for creditor accounts.
   *
   * @return creditor group string
   */
  public String getCreditorAccountGroup() {
    return creditorAccountGroup;
  }

  /**
   * Returns the account-group prefix for bank accounts.
   *
   * @return bank group string
   */
  public String getBankAccountGroup() {
    return bankAccountGroup;
  }

  /**
   * Returns the static enabled flag.
   *
   * @return the flag value
   */
  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the VAT parameters for this company.
   *
   * @return the {@link VatParams} instance loaded from {@code PARIVA}
   */
  public VatParams getVatParams() {
    return vatParams;
  }

  /**
   * Returns the cash/bank parameters, or {@code null} if
   * {@code PARCYP.CUENTACAJA} is not set.
   *
   * @return the {@link CashParams} instance or {@code null}
   * @see CashParams
   */
  public CashParams getCashParams() {
    return cashParams;
  }

  /**
   * Returns the raw bytes from {@code PARKEYSTORE.KEYSTORE}.
   *
   * @return keystore bytes, or {@code null} if not set
   */
  public byte[] getKeystore() {
    return keystore;
  }

  // ── Date validation ───────────────────────────────────────────────────────────

  /**
   * Throws if the date is outside the fiscal year.
   *
   * @param date date to check
   * @throws SQLException if {@code date} is outside
   *     {@code [dates[0], dates[13]]}
   * @see #validateDate(Holder)
   */
  private void checkWithinFiscalYear(XDate date) throws SQLException
  { if (date.compareTo(dates[0]) < 0
      || date.compareTo(dates[13]) > 0)
      throw new SQLException("La fecha '"+date.getDMY()+"' "+"no está comprendida"
        +" entre '"+dates[0].getDMY()+"' y '"+dates[13].getDMY()+"'.");
  }

  /**
   * Checks that the date value in {@code holder} falls within the fiscal year.
   *
   * <p>If the holder contains {@code null} the check is skipped.
   *
   * @param  holder holder containing an {@link XDate}
   * @throws SQLException if the date is outside the fiscal year
   * @see #checkWithinFiscalYear(XDate)
   */
  public void validateDate(Holder holder) throws SQLException
  { XDate date = (XDate) holder.get();
    // The holder must hold an XDate or null; any other value fails the cast above with
    // ClassCastException.
    if (date != null)
      checkWithinFiscalYear(date);
  }

  /**
   * Checks that a start-date / end-date pair is valid.
   *
   * <p>Verifies each non-null date is within the fiscal year and that the
   * start is not after the end.
   *
   * @param  hoInicial holder containing the start {@link XDate}
   * @param  hoFinal   holder containing the end {@link XDate}
   * @throws SQLException if either date is outside the fiscal year, or if
   *     {@code inicio > fin}
   */
  public void validateDateRange(Holder hoInicial, Holder hoFinal)
    throws SQLException
  { XDate inicio = (XDate) hoInicial.get();
    XDate fin = (XDate) hoFinal.get();
    // Each end is checked on its own, so a range with one empty end is accepted as long as the
    // given end lies within the fiscal year.
    if (inicio != null)
      checkWithinFiscalYear(inicio);
    if (fin != null)
      checkWithinFiscalYear(fin);
    // Equal dates pass; only a start strictly after the end is rejected.
    if (inicio != null && fin != null)
      if (inicio.compareTo(fin) > 0)
        throw new SQLException
          ("La fecha de inicio debe ser anterior o igual que la fecha de fin");
  }

  // ── Action binding ────────────────────────────────────────────────────────────

  /**
   * Registers a {@link DateCheckAction} for {@code holder} that runs
   * {@link #validateDate(Holder)}.
   *
   * @param ctx    the application context
   * @param holder the date holder to validate
   * @see #bindDateRangeCheck(MessageHandler, Holder, Holder)
   */
  public void bindDateCheck(MessageHandler ctx, Holder holder)
  { ctx.showResultFor(holder, new DateCheckAction(this, ctx, holder)); }

  /**
   * Registers a {@link DateRangeCheckAction} for the two date holders.
   *
   * @param ctx  the application context
   * @param ho1  start-date holder
   * @param ho2  end-date holder
   */
  public void bindDateRangeCheck(MessageHandler ctx, Holder ho1, Holder ho2)
  { ctx.showResult(new DateRangeCheckAction(this, ctx, ho1, ho2)); }

  /**
   * Binds a year-consistency check: the exercise year of the date in
   * {@code dateHolder} is compared to {@code hoYr}.
   *
   * <p>An empty date is ignored.
   *
   * @param ctx        the application context
   * @param hoYr       holder containing the year number ({@link Integer})
   * @param dateHolder date holder to check
   * @see #bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)
   */
  public void bindYearCheck(MessageHandler ctx, Holder hoYr, Holder dateHolder)
  { bindYearCheckWithMessage(ctx, hoYr, dateHolder, null, null); }

  /**
   * Like {@link #bindYearCheck} but with optional enabled-state control and
   * a message for an empty date.
   *
   * @param ctx  the application context
   * @param hoYr the year holder
   * @param th   the date holder
   * @param ho   optional holder controlling whether the check is active;
   *     {@code null} means always active
   * @param msg  message used when {@code th} is empty; {@code null} means
   *     empty dates are ignored
   */
  public void bindYearCheckWithMessage
    (MessageHandler ctx, Holder hoYr, Holder th, Holder ho, String msg)
  { ctx.showResultFor(th, new YearCheckAction(this, ctx, ho, th, msg, hoYr)); }

  /**
   * Returns the {@link DefaultDateHolder} for these parameters.
   *
   * <p>The instance is lazily created on first call and reused thereafter.
   *
   * @return the shared {@link DefaultDateHolder}
   * @see DefaultDateHolder
   */
  public Holder getDefaultDateHolder() {
    // Created once and reused, but its get() reads the current date on every call, so the same
    // holder can return a different value later.
    if (defaultDateHolder == null)
      defaultDateHolder = new DefaultDateHolder(this);
    return defaultDateHolder;
  }
}
