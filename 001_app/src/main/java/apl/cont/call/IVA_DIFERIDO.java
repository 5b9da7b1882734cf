/*
 * Closes a deferred VAT record in IVAREP or IVASOP, chosen by the REP or SOP mode. It creates a
 * normal-series record that copies the deferred one, can post the matching accounting entry, and
 * then links the original to the new record. run drives a fixed sequence: read the settings, check
 * both series, read the original row with SELECT EXCLUSIVE and keep it in ivaQuery, and require
 * every linked collection or payment to be settled. Only then are the entry, the new row and the
 * back-link written, in that order. Statements whose SQL embeds the mode are cached per mode, and
 * the caller reads the assigned NUMERO once through next.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class IVA_DIFERIDO extends SQLResultSetProcedure {

  /**
   * Prepared on first use in the current mode, with the table names built from mode or repMode,
   * which is why close nulls them and setMode calls close on a mode change.
   */
  private PreparedStatement ivaStatement;
  private PreparedStatement cobroPagoStatement;
  private PreparedStatement updateStatement;
  private SQLQuery ivaQuery;
  /**
   * Forms are created on first use and reused across runs; close closes them but keeps the
   * references.
   */
  private FRM_ASIENTOS asientos;
  private FRM_APUNTES apuntes;
  private FRM_IVA ivaForm;

  private String mode;
  private boolean repMode;
  /**
   * When false, no accounting entry is posted and the new record's ASIENTO is null.
   */
  private boolean withAmounts;
  /**
   * The dif fields hold the key of the deferred original, and the others hold the key of the new
   * record; numero may arrive null and is replaced by the number the insert leaves in the row.
   */
  private Integer difAnyo;
  private Integer anyo;
  private String difSerie;
  private String serie;
  private Integer difNumero;
  private Integer numero;
  private XDate fecha;

  /**
   * Read from the PARIVA row with CODIGO=1 and kept for the life of the instance, across mode
   * changes.
   */
  private Integer diarioRepCode;
  private Integer diarioSopCode;
  private Integer conPosRep;
  private Integer conNegRep;
  private Integer conPosSop;
  private Integer conNegSop;
  private boolean requiv;
  /**
   * One account per tax rate, where index 0..2 matches rate columns 1..3; loaded once by
   * initTaxTypes and not cleared by close.
   */
  private String[] cuentasIvaRep;
  private String[] cuentasIvaSop;
  private String[] cuentasIvaRepDesglose;
  private String[] cuentasIvaSopDesglose;

  /**
   * Set only at the end of a run in which every step succeeded, so an exception leaves next
   * returning null.
   */
  private boolean done = false;
  private SQLRow returnRow = newReturnRow(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("NUMERO",Types.INTEGER);
  }

// Columnas copiadas del registro original
  private static final List ivaColumns = new ArrayList();
  static {
    ivaColumns.add("ANYO");
    ivaColumns.add("SERIE");
    ivaColumns.add("NUMERO");
    ivaColumns.add("DOCUMENTO");
    ivaColumns.add("FECHAREG");
    ivaColumns.add("FECHADOC");
    ivaColumns.add("DIFANYO");
    ivaColumns.add("DIFSERIE");
    ivaColumns.add("DIFNUMERO");
    ivaColumns.add("ASIENTO");
    ivaColumns.add("CONTIP");
    ivaColumns.add("CONCOD");
    for (int i = 1; i <= 3; i++) {
      ivaColumns.add("IVABIM" + i);
      ivaColumns.add("IVAPOR" + i);
      ivaColumns.add("IVAIMP" + i);
      ivaColumns.add("RECBIM" + i);
      ivaColumns.add("RECPOR" + i);
      ivaColumns.add("RECIMP" + i);
    }
    ivaColumns.add("BASEEX");
    ivaColumns.add("PRONPAGO");
    ivaColumns.add("GASTOSF");
    ivaColumns.add("BASERET");
    ivaColumns.add("PORRET");
    ivaColumns.add("IMPRET");
    ivaColumns.add("CAMBIO");
    ivaColumns.add("FORMAPAGO");
    ivaColumns.add("DFPAGO1");
    ivaColumns.add("DFPAGO2");
  }

  @Override
  public void run(XArray args) throws SQLException {
    Iterator it = args.iterator();
    setMode((String) it.next());
    withAmounts = ((Boolean) it.next()).booleanValue();
    difAnyo = (Integer) it.next();
    difSerie = (String) it.next();
    difNumero = (Integer) it.next();
    anyo = (Integer) it.next();
    serie = (String) it.next();
    numero = (Integer) it.next();
    fecha = XDate.get(it.next());
    // Arguments must come in exactly this order: mode, amounts flag, original key, new key,
    // registration date.
    assert !it.hasNext();

// Leer parametros solo la primera vez
    loadParameters();

// Validar las series
    validateSeries();

// Recuperar el registro original
    loadOriginalRecord();

// Verificar que los cobros/pagos pendientes han sido procesados
    checkPendingCollections();

// Crear el asiento contable, si procede
    Integer asiento = createAccountingEntry();

// Preparar el registro de IVA e insertarlo en la tabla
    insertIva(asiento);

// Finalmente actualizar el registro de IVA original
    updateOriginal();
    done = true;
  }

  private void setMode(String s) throws SQLException {
    assert s.equals("REP") || s.equals("SOP");
    // Reusing the same mode keeps the cached statements; switching mode closes them because their
    // SQL names the mode's tables.
    if (s.equals(mode)) return;
    close();
    mode = s;
    if (s.equals("REP")) repMode = true;
    else if (s.equals("SOP")) repMode = false;
    else throw new AssertionError();
  }

  private void loadParameters() throws SQLException {
    // A non-null diarioRepCode marks the parameters as loaded, so the PARIVA query runs once per
    // instance unless DIARIOR itself is null.
    if (diarioRepCode != null) return;
    PreparedStatement stat = prepareStatement("SELECT DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS,DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS,REQUIV FROM PARIVA WHERE CODIGO=1");
    ResultSet rs = stat.executeQuery();
    rs.next();
    diarioRepCode = (Integer) rs.getObject("DIARIOR");
    diarioSopCode = (Integer) rs.getObject("DIARIOS");
    conPosRep = (Integer) rs.getObject("CONPOSR");
    conNegRep = (Integer) rs.getObject("CONNEGR");
    conPosSop = (Integer) rs.getObject("CONPOSS");
    conNegSop = (Integer) rs.getObject("CONNEGS");
    requiv = rs.getBoolean("REQUIV");
    stat.close();
  }

  private void checkPendingCollections() throws SQLException {
    String prefix = repMode ? "COBRO" : "PAGO";
    // REP joins COBROSIVA to COBROS, and SOP joins PAGOSIVA to PAGOS, on the original record's
    // key.
    if (cobroPagoStatement == null)
      cobroPagoStatement=prepareStatement(
       "SELECT "+prefix+",X.SITUACION "+
       "FROM "+prefix+"SIVA,"+prefix+"S X "+
       "WHERE "+prefix+"=X.CODIGO ORDER BY "+
       "ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int index = 1;
    cobroPagoStatement.setObject(index++,difAnyo);
    cobroPagoStatement.setObject(index++,difSerie);
    cobroPagoStatement.setObject(index++,difNumero);
    ResultSet rs = cobroPagoStatement.executeQuery();
    // Every linked collection or payment must have SITUACION "2"; the first other value aborts the
    // run before anything is written, and having no linked rows passes.
    while (rs.next()) {
      if (!rs.getString("X.SITUACION").equals("2"))
        throw new SQLException("Hay cobros/pagos pendientes.");
    }
  }

  private void validateSeries() throws SQLException {
    // The same statement is run twice, first for the original series and then for the new series.
    if (ivaStatement == null) {
      StringBuilder b = new StringBuilder();
      b.append("SELECT TIPOFAC,TIPOREG,TIPOPER ");
      b.append("FROM IVAS"+mode+" WHERE CODIGO=?");
      ivaStatement = prepareStatement(b.toString());
    }
    ivaStatement.setObject(1,difSerie);
    ResultSet rs = ivaStatement.executeQuery();
    rs.next();
    if (!"D".equals(rs.getString("TIPOFAC")))
      throw new SQLException("La serie original no es 'diferida'.");
    ivaStatement.setObject(1,serie);
    rs = ivaStatement.executeQuery();
    rs.next();
    if (!"N".equals(rs.getString("TIPOFAC")))
      throw new SQLException("La serie debe ser de tipo 'normal'.");
    // The new series must also have TIPOREG "V" for sales or "C" for purchases, and TIPOPER "N" in
    // both modes.
    String tipoReg = rs.getString("TIPOREG");
    String tipoPer = rs.getString("TIPOPER");
    if (repMode) {
      if ("V".equals(tipoReg) && "N".equals(tipoPer)) return;
      throw new SQLException("La serie debe ser de tipo 'venta nacional'.");
    }
    if ("C".equals(tipoReg) && "N".equals(tipoPer)) return;
    throw new SQLException("La serie debe ser de tipo 'compra/gasto nacional'.");
  }

  private void loadOriginalRecord() throws SQLException {
    if (ivaQuery == null) {
      // The row stays current in ivaQuery, and getAmount, computeTax, buildDescription and
      // insertIva all read from it.
      ivaQuery = newQuery("SELECT EXCLUSIVE * FROM IVA"+mode+
       " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    int index = 1;
    ivaQuery.set(index++,difAnyo);
    ivaQuery.set(index++,difSerie);
    ivaQuery.set(index++,difNumero);
    ivaQuery.run();
    if (!ivaQuery.hasNext())
      throw new SQLException("No se ha podido leer el registro de IVA "+
       difAnyo+"-"+difSerie+"."+difNumero);
    // A non-null DIFANYO means updateOriginal already linked this record, so a second run on the
    // same original is rejected.
    if (ivaQuery.get("DIFANYO") != null) 
      throw new SQLException("El registro diferido ya está finalizado.");
  }

  private Integer createAccountingEntry() throws SQLException {
    if (!withAmounts) return null;
    BigDecimal[] ivaBases = new BigDecimal[3];
    BigDecimal[] recBases = new BigDecimal[3];
    BigDecimal[] ivaImportes = new BigDecimal[3];
    BigDecimal[] recImportes = new BigDecimal[3];
    for (int i = 1; i <= 3; i++) {
      ivaBases[i-1] = getAmount("IVABIM"+i);
      recBases[i-1] = getAmount("RECBIM"+i);
      // Tax amounts come from computeTax, not getAmount, so with an exchange rate they are
      // recomputed from the converted base.
      ivaImportes[i-1] = computeTax("IVABIM"+i,"IVAPOR"+i,"IVAIMP"+i);
      recImportes[i-1] = computeTax("RECBIM"+i,"RECPOR"+i,"RECIMP"+i);
    }
    BigDecimal baseExenta = getAmount("BASEEX");
    BigDecimal gastosFinancieros = getAmount("GASTOSF");
    BigDecimal headerIvaBase = sum(ivaBases);
    BigDecimal headerIvaTax = sum(ivaImportes);
    BigDecimal headerRecBase = sum(recBases);
    BigDecimal headerRecTax = sum(recImportes);
// Base total
    BigDecimal totalBase = headerIvaBase.add(baseExenta).add(gastosFinancieros);
    // For purchases when REQUIV is off, the surcharge bases also count in the base.
    if (!requiv && !repMode)
      totalBase = totalBase.add(headerRecBase);
    // For example, bases of 100.00 and 50.00 with taxes of 21.00 and 5.00, and no exempt base,
    // fees or surcharge, give 176.00; this total is used only for its sign.
    BigDecimal total = totalBase.add(headerIvaTax).add(headerRecTax); // Total+Cuota+Recargo
    // An exact zero posts nothing and leaves ASIENTO null, a negative total picks the CONNEG
    // concept and a positive one the CONPOS concept.
    if (total.signum() == 0) return null;
    initTaxTypes(); // Inicializar tipos y cuentas contables de IVA
    Integer conceptCode;
    if (total.signum() < 0) conceptCode = repMode ? conNegRep : conNegSop;
    else conceptCode = repMode ? conPosRep : conPosSop;
    String description = buildDescription();
// En modo compra/gastos se invierte el debe y haber
    boolean esDebe1 = !repMode;
    boolean esDebe2 = repMode;
// Crear la cabecera del asiento contable
    asientos.configure();
    SQLRow asientoRow = asientos.getRow();
    asientoRow.set("FECHA",fecha);
    asientoRow.set("DIARIO",repMode ? diarioRepCode : diarioSopCode);
// Insertar y obtener el codigo interno del asiento
    asientos.insert();
    // CODIGO is read back from the row after insert, which is where the form leaves the code of
    // the entry.
    Integer asiento = (Integer) asientoRow.get("CODIGO");
    int linea = 1;
// Insertar los apuntes que correspondan a cada tipo de IVA
    for (int i = 0; i < 3; i++) {
      if (ivaImportes[i].signum() == 0) continue;
// Escoger las cuentas de IVA y de IVA en desglose
      String taxAcount, taxDesgloseAcount;
      taxAcount = repMode ? cuentasIvaRep[i] : cuentasIvaSop[i];
      taxDesgloseAcount = repMode ? cuentasIvaRepDesglose[i] :
       cuentasIvaSopDesglose[i];
// El primer apunte compensa la cuenta de IVA con el desglose de IVA
      insertApunte(asiento,linea++,taxAcount,conceptCode,description,
       taxDesgloseAcount,esDebe1,ivaImportes[i]);
// El segundo compensa el desglose de IVA con la cuenta de IVA
      insertApunte(asiento,linea++,taxDesgloseAcount,conceptCode,description,
       taxAcount,esDebe2,ivaImportes[i]);
    }
    return asiento;
  }

  private void initTaxTypes() throws SQLException {
    if (asientos == null) {
      asientos = new FRM_ASIENTOS();
      asientos.init(this);
    }
    if (cuentasIvaRep == null) {
      // Takes the first three IVATIPOS rows with CODIGO above 1, in code order, where row i gives
      // the accounts for rate column i+1.
      PreparedStatement stat = prepareStatement(
       "SELECT CIVAR,CIVAS,CIVARD,CIVASD FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>1");
      ResultSet rs = stat.executeQuery();
      cuentasIvaRep = new String[3];
      cuentasIvaSop = new String[3];
      cuentasIvaRepDesglose = new String[3];
      cuentasIvaSopDesglose = new String[3];
      for (int i = 0; i < 3; i++) {
        int index = 1;
        rs.next();
        cuentasIvaRep[i] = rs.getString(index++);
        cuentasIvaSop[i] = rs.getString(index++);
        cuentasIvaRepDesglose[i] = rs.getString(index++);
        cuentasIvaSopDesglose[i] = rs.getString(index++);
      }
      stat.close();
    }
  }

  /**
   * Posts one line of entry asiento, with the description in DOCUM and the other account of the
   * pair in CONTRAP; both lines of a pair carry the same amount.
   */
  private void insertApunte(Integer asiento, int linea, String cuenta,
   Integer conceptCode, String document, String contrapartida, boolean esDebe,
   BigDecimal amount) throws SQLException {
    if (apuntes == null) {
      apuntes = new FRM_APUNTES();
      apuntes.init(this);
    }
    apuntes.configure();
    SQLRow apunteRow = apuntes.getRow();
    apunteRow.set("ASIENTO",asiento);
    apunteRow.set("LINEA",linea);
    apunteRow.set("FECHA",fecha);
    apunteRow.set("CUENTA",cuenta);
    apunteRow.set("CONCEP",conceptCode);
    apunteRow.set("DOCUM",document);
    apunteRow.set("CONTRAP",contrapartida);
    apunteRow.set("ESDEBE",esDebe);
    apunteRow.set("VALOR",amount);
    apuntes.insert();
  }

  private void insertIva(Integer asiento) throws SQLException {
    if (ivaForm == null) { // Inicializar el formulario de IVA
      ivaForm = new FRM_IVA();
      ivaForm.init(this);
    }
    // Reconfigured on each run for the table of the current mode.
    ivaForm.configure("IVA"+mode);
    SQLRow ivaRow = ivaForm.getRow();
// Copiar los datos del registro original en el formulario
    for (String col: (List<String>) ivaColumns)
      ivaRow.set(col,ivaQuery.get(col));
    // RECC exists only in the purchase record and is copied just for SOP.
    if (!repMode)
      ivaRow.set("RECC",ivaQuery.get("RECC"));
// Numero de registro por defecto
    if (numero == null) numero = 1;
    // Sales build the document from the new key, so serie A with numero 1 gives "A.1" and the date
    // is the registration date; purchases keep the original document and document date.
    String documento = repMode? serie+"."+numero : ivaQuery.getString("DOCUMENTO");
    XDate fechaDoc = repMode? fecha : ivaQuery.getDate("FECHADOC");
// Establecer los datos pasados como argumentos
    ivaRow.set("ANYO",anyo);
    ivaRow.set("SERIE",serie);
    ivaRow.set("NUMERO",numero);
    ivaRow.set("DOCUMENTO",documento);
    ivaRow.set("FECHAREG",fecha);
    ivaRow.set("FECHADOC",fechaDoc);
    ivaRow.set("DIFANYO",difAnyo);
    ivaRow.set("DIFSERIE",difSerie);
    ivaRow.set("DIFNUMERO",difNumero);
    ivaRow.set("ASIENTO",asiento); 
// Insertar el registro de iva
    XArray parameters = new XArray();
    parameters.add(false);
    parameters.add(false);
    ivaForm.setAdditionalParameter(parameters);
    ivaForm.insert();
// El numero de registro asignado es el valor de retorno del procedimiento
    numero = ivaRow.getInteger("NUMERO");
    // The same numero is written into the original's link by updateOriginal, so insertIva must run
    // first.
    returnRow.set("NUMERO",numero);
  }

  /**
   * Points the original's DIF columns at the new record, which makes later runs on it fail in
   * loadOriginalRecord; if no row is updated, an SQLException is raised.
   */
  private void updateOriginal() throws SQLException {
    if (updateStatement == null) {
      updateStatement = prepareStatement("UPDATE IVA"+mode+
       " SET DIFANYO=?,DIFSERIE=?,DIFNUMERO=?"+
       " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }
    int index = 1;
    // Parameters follow the SQL: the new key fills SET and the original key fills WHERE.
    updateStatement.setObject(index++,anyo);
    updateStatement.setObject(index++,serie);
    updateStatement.setObject(index++,numero);
    updateStatement.setObject(index++,difAnyo);
    updateStatement.setObject(index++,difSerie);
    updateStatement.setObject(index++,difNumero);
    if (updateStatement.executeUpdate() == 0) throw new SQLException();
  }

  /**
   * Gives "difSerie.difNumero", plus the original document for purchases; for example, D, 12 and
   * FAC123 give "D.12 FAC123".
   */
  private String buildDescription() {
    StringBuilder b = new StringBuilder(9);
    b.append(difSerie);
    b.append('.');
    b.append(difNumero);
    if (!repMode && ivaQuery.get("DOCUMENTO") != null) {
      b.append(' ');
      b.append(ivaQuery.getString("DOCUMENTO"));
    }
    // Limited to the first 20 characters.
    return b.length() > 20 ? b.substring(0,20) : b.toString();
  }

  private BigDecimal getAmount(String amountCol) {
    BigDecimal cambio = ivaQuery.getBigDecimal("CAMBIO");
    // When CAMBIO equals CTES.UNO, the stored amount is returned unchanged; otherwise it is
    // multiplied by CAMBIO and rounded half-up to 2 decimals, so 33.333 × 1.5 = 49.9995 gives
    // 50.00.
    if (cambio.compareTo(CTES.UNO) == 0)
      return ivaQuery.getBigDecimal(amountCol);
    else return ivaQuery.getBigDecimal(amountCol).multiply(cambio).setScale(2,
     RoundingMode.HALF_UP);
  }

  private BigDecimal computeTax(String baseCol, String porCol, String impImp) {
    // Without an exchange, the stored tax is used; with one, the tax is rebuilt as converted base
    // × rate ÷ CTES.CIEN, rounded half-up to 2 decimals.
    if (ivaQuery.getBigDecimal("CAMBIO").compareTo(CTES.UNO) == 0)
      return ivaQuery.getBigDecimal(impImp);
    return getAmount(baseCol).multiply(ivaQuery.getBigDecimal(porCol)).divide(
     CTES.CIEN,2,RoundingMode.HALF_UP);
  }

  private BigDecimal sum(BigDecimal[] items) {
    // Starts from the first element, so the array must have at least one item; all callers pass
    // three.
    BigDecimal total = items[0];
    for (int i = 1; i < items.length; i++)
      total = total.add(items[i]);
    return total;
  }

  @Override
  public SQLRow next() {
    // The row is handed out once per successful run, then null until the next run.
    boolean b = done;
    done = false;
    return b? returnRow:null;
  }

  @Override
  public void close() throws SQLException {
    // Statements are nulled so the next run prepares them again for the current mode.
    close(cobroPagoStatement);
    cobroPagoStatement = null;
    close(ivaQuery);
    ivaQuery = null;
    close(updateStatement);
    updateStatement = null;
    close(ivaStatement);
    ivaStatement = null;
    close(asientos);
    close(apuntes);
    close(ivaForm);
  }

}
