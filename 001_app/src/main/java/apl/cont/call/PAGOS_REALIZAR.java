/*
 * Records the settlement of a chosen set of payments or collections: it marks each one as settled,
 * then writes either accounting entries or cheque/promissory-note records (talones) with their
 * postings, plus a direct-debit document when the payment type is D. `run` reads the arguments and
 * calls `procesar`. `procesar` loads and sorts the rows and then branches to `generarAsientos` or
 * `generarTalonarios`. Prepared statements and helper procedures are created lazily and shared by
 * the per-row methods through fields. `close` is called before and after each run, so statements
 * are always prepared again for the current table. The one possible result row is handed out once
 * through `next`.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Genera asientos contables y talonarios para uno o varios pagos.
  */
public class PAGOS_REALIZAR extends SQLResultSetProcedure {
  /**
   * Lazily prepared statements; `close` closes them and sets them to null, so each `run` prepares
   * them again for its own table name.
   */
  private PreparedStatement selectPagos, updateSituacion;
  private PreparedStatement insertStal;
  private PreparedStatement selectIvas;
  private PreparedStatement insertTalonario, updateTalonario;
  private PreparedStatement insertGpagos, insertPagosg;
  private PreparedStatement selectCuentas, selectDomserie, insertDompagos, updateDompagos;
  /**
   * Helper procedures are created and initialised on first use only; `close` closes them but keeps
   * the references, so later runs reuse the same instances.
   */
  private FRM_ASIENTOS asientos;
  private FRM_APUNTES apuntes;
  private CUENTASMOV_DISPONER cuentasDisponer;
  private PAGOSPDT_ACTUALIZAR pdtActualizar;
  private TALONARIO_CARGAR talonarioCargar;
  private String tabla;
  private Integer banco;
  private XDate fechaPago;
  private String tipoPago;
  private XDate fechaDefecto;
  private String serie;
  private Integer numeroInicial;
  private boolean esCobro, generarAsiento;
  private Integer concepto;
  private String contrapartida;
  /**
   * Cached per instance: the IVA accounts for types 1 to 3 and the equivalence-surcharge account.
   * `close` does not clear them, so they are loaded at most once.
   */
  private String cuentaIvas[];
  private String cuentaIvaRecc;
  private ArrayList filas;
  /**
   * Result row holding only DOMPAGO; `generarTalonarios` fills it and `next` hands it out.
   */
  private final SQLRow filaSalida = newReturnRow(tipoFilaDomiciliacion);
  /**
   * True only between a successful `generarTalonarios` and the following `next` call.
   */
  private boolean listo;

  private static final SQLRowType tipoFilaDomiciliacion = new SQLRowType();
  static {
    tipoFilaDomiciliacion.add("DOMPAGO", Types.INTEGER);
  }

  /**
   * Layout of the in-memory row built for each selected payment; CONTIP, CONCOD and CUENTA come
   * from the joined CONTACTOS row.
   */
  private static final SQLRowType tipoFila = new SQLRowType();
  static {
    tipoFila.add("CODIGO", Types.INTEGER);
    tipoFila.add("FECHAVEN", Types.DATE);
    tipoFila.add("IMPORTE", Types.DECIMAL);
    tipoFila.add("DOCUMENTO", Types.CHAR);
    tipoFila.add("CONTIP", Types.CHAR);
    tipoFila.add("CONCOD", Types.INTEGER);
    tipoFila.add("CUENTA", Types.CHAR);
  }

  /** @param args ... Nombre de la tabla de pagos o cobros,
    * código de banco,
    * fecha del pago,
    * tipo de pago: D=Domiciliado, C o P=Talón, null=Asiento,
    * fecha de vencimiento para los tipos de pago C y P,
    * serie de talón,
    * número inicial de talón,
    * indicador de cobro,
    * generación de asientos contables,
    * código de concepto,
    * código de contrapartida,
    * XArray de Integer, los códigos de los pagos seleccionados
    * @return Como mucho una fila
    * con el campo siguiente:
    *   DOMPAGO (Integer) Código de domiciliación, si los pagos se han realizado con domiciliación.
    * @exception AssertionError Parámetros incorrectos.
    */
  @Override
  public void run(XArray args) throws SQLException {
    // Arguments are positional and consumed in this exact order, so a caller that adds, drops or
    // reorders one shifts every later cast and fails with a ClassCastException.
    Iterator it = args.iterator();
    tabla = (String) it.next();
    banco = (Integer) it.next();
    fechaPago = (XDate) it.next();
    tipoPago = (String) it.next();
    fechaDefecto = (XDate) it.next();
    serie = (String) it.next();
    numeroInicial = (Integer) it.next();
    esCobro = (Boolean) it.next();
    generarAsiento = (Boolean) it.next();
    concepto = (Integer) it.next();
    contrapartida = (String) it.next();
    XArray entradas = (XArray) it.next();
    assert !it.hasNext();

    // Collections must carry the collection flag and a talón or direct-debit type, while payments
    // may also use null to post entries only; these checks run only when Java assertions are
    // enabled.
    if (tabla.equals("COBRO")) {
      // Cobros.
      assert esCobro;
      assert "D".equals(tipoPago) || "C".equals(tipoPago) || "P".equals(tipoPago);
    }
    else {
      // Pagos.
      assert tabla.equals("PAGO");
      assert tipoPago == null || "D".equals(tipoPago) || "C".equals(tipoPago) || "P".equals(tipoPago);
    }

    // Closing first drops statements prepared for a previous table, because the SELECT and UPDATE
    // texts embed `tabla`.
    close();
    procesar(entradas);
    close(); // Libera estructuras que no se vayan a usar más.
  }

  /**
   * Rows that cannot be settled are dropped while loading, so an input in which every code is
   * unusable ends with no output at all. When the type is null and `generarAsiento` is false, the
   * rows are still marked as settled but no entries are written.
   */
  private void procesar(XArray entradas) throws SQLException {
    cargarFilas(entradas);
    ordenarFilas();
    if (filas.size() > 0) {
      if (tipoPago == null) {
        if (generarAsiento) {
          // Genera los asientos (contabilidad).
          generarAsientos();
        }
      }
      else {
        // Genera los talonarios.
        generarTalonarios();
      }
    }
  }

  /**
   * Loading also updates each payment's state as a side effect, so by the time the rows are
   * sorted, the database changes for them have already been executed.
   */
  private void cargarFilas(XArray entradas) throws SQLException {
    filas = new ArrayList(entradas.size());
    for (Integer codigo : (Iterable<Integer>) entradas) {
      SQLRow fila = crearFilaPago(codigo);
      if (fila != null)
        filas.add(fila);
    }
  } // cargarFilas()

  private void ordenarFilas() {
    // The grouping loop in `generarTalonarios` merges only adjacent rows, so it depends on this
    // ordering putting rows with the same contact and due date next to each other.
    Collections.sort(filas, new PagoRowComparator(this));
  }

  /**
   * Returns null, and changes nothing, when the code is not found or SITUACION is not "0".
   * Otherwise it updates the state, and for type null it adjusts the pending totals. It then
   * builds a row whose IMPORTE is CAMBIO × IMPORTE rounded half-up to two decimals; for example,
   * 1.5 × 10.005 = 15.0075 becomes 15.01.
   */
  private SQLRow crearFilaPago(Integer codigo) throws SQLException {
    // Busca el pago.
    ResultSet resultSet = consultarPagos(codigo);
    if (!resultSet.next() || !resultSet.getString("SITUACION").equals("0"))
      // No se puede generar o no se debe generar.
      return null;

    // Actualiza el pago.
    XDate fechaVen = !"C".equals(tipoPago) && !"P".equals(tipoPago)
      ? (XDate) resultSet.getObject("FECHAVEN")
      : fechaDefecto;
    actualizarSituacion(codigo, fechaVen);

    if (tipoPago == null)
      // Actualiza los pagos pendientes.
      actualizarPdt(resultSet);

    // Genera la fila del pago.
    BigDecimal importe = resultSet.getBigDecimal("CAMBIO").multiply(resultSet.getBigDecimal("IMPORTE"))
      .setScale(2, RoundingMode.HALF_UP);
    SQLRow fila = new SQLRow(tipoFila);
    fila.set("CODIGO", resultSet);
    fila.set("FECHAVEN", fechaVen);
    fila.set("IMPORTE", importe);
    fila.set("DOCUMENTO", resultSet);
    fila.set("CONTIP", resultSet, "C.TIPO");
    fila.set("CONCOD", resultSet, "C.CODIGO");
    fila.set("CUENTA", resultSet, "C.CUENTA");
    return fila;
  } // crearFilaPago()

  /**
   * The join condition depends on the table: payments match the contact by CONTIP/CONCOD, while
   * collections match contact type 'C' by CLIENTE. Any other table name fails here.
   */
  private ResultSet consultarPagos(Integer codigo) throws SQLException {
    if (selectPagos == null) {
      // Prepara select.
      String condicion;
      if (tabla.equals("PAGO"))
        condicion = "CONTIP=C.TIPO AND CONCOD=C.CODIGO";
      else if (tabla.equals("COBRO"))
        condicion = "'C'=C.TIPO AND CLIENTE=C.CODIGO";
      else
        throw new AssertionError();
      selectPagos = prepareStatement("SELECT EXCLUSIVE "
        + "CODIGO,FECHAVEN,SITUACION,CAMBIO,IMPORTE,DOCUMENTO,C.TIPO,C.CODIGO,C.CUENTA FROM "
        + tabla + "S,CONTACTOS C "
        + "WHERE CODIGO=? AND " + condicion
      );
    }

    selectPagos.setObject(1, codigo);
    return selectPagos.executeQuery();
  } // consultarPagos()

  /**
   * For COBRO, SITUACION is set to "0" and the bank goes into GESCODIGO. For PAGO, SITUACION
   * becomes "2" when only entries are posted and "1" for talones or direct debit, and the bank
   * goes into BANCO. FECHAPAG is written only for type null; otherwise it is set to null.
   */
  private void actualizarSituacion(Integer codigo, XDate fechaVen) throws SQLException {
    if (updateSituacion == null) {
      if (tabla.equals("COBRO"))
        updateSituacion = prepareStatement(
          "UPDATE COBROS SET SITUACION=?,FECHAPAG=?,GESTIPO='B',GESCODIGO=?,FECHAVEN=? "
          + "WHERE CODIGO=?"
        );
      else {
        assert tabla.equals("PAGO");
        updateSituacion = prepareStatement(
          "UPDATE PAGOS SET SITUACION=?,FECHAPAG=?,BANCO=?,FECHAVEN=? WHERE CODIGO=?"
        );
      }
    }

    XDate fechaPago2 = fechaPago;
    // A missing payment date is allowed only for type null, and then each row's own due date is
    // used as its payment date.
    if (fechaPago2 == null) {
      assert tipoPago == null;
      fechaPago2 = fechaVen;
    }

    int i = 1;
    if (tabla.equals("COBRO"))
      updateSituacion.setObject(i++, "0");
    else if (tabla.equals("PAGO"))
      updateSituacion.setObject(i++, tipoPago == null ? "2" : "1");
    else
      throw new AssertionError();

    updateSituacion.setObject(i++, tipoPago == null ? fechaPago2 : null);
    updateSituacion.setObject(i++, banco);
    updateSituacion.setObject(i++, fechaVen);
    updateSituacion.setObject(i++, codigo);
    // Zero updated rows means the row vanished between the SELECT and the UPDATE; throwing stops
    // the whole run rather than leaving a partial settlement.
    if (updateSituacion.executeUpdate() == 0)
      // No se ha podido actualizar la fila.
      throw new SQLException();
  } // actualizarSituacion()

  private void actualizarPdt(ResultSet resultSet) throws SQLException {
    if (pdtActualizar == null) {
      pdtActualizar = new PAGOSPDT_ACTUALIZAR();
      pdtActualizar.init(this);
    }

    // Passes the negated IMPORTE as read from the table, not the CAMBIO-scaled amount stored in
    // the row.
    pdtActualizar.run(
      resultSet.getString("C.TIPO"),
      (Integer) resultSet.getObject("C.CODIGO"),
      resultSet.getBigDecimal("IMPORTE").negate()
    );
  } // actualizarPdt()

  /**
   * Without a payment date, each row gets its own entry dated at its due date. With a date, all
   * rows share one entry on that date.
   */
  private void generarAsientos() throws SQLException {
    if (fechaPago == null) {
      // Genera un asiento por cada pago.
      for (SQLRow fila : (ArrayList<SQLRow>) filas)
        generarAsientoIndividual(fila);
    }
    else
      generarAsientoAgrupado();
  } // generarAsientos()

  private void generarAsientoIndividual(SQLRow fila) throws SQLException {
    // Genera el asiento de un pago.
    assert fechaPago == null;
    Integer codigoPago = fila.getInteger("CODIGO");
    XDate fechaVen = fila.getDate("FECHAVEN");
    Integer asiento = newAsiento(fechaVen);
    Integer codigoGrupo = insertarGrupoPago(asiento);
    String cuenta = fila.getString("CUENTA");
    String documento = fila.getString("DOCUMENTO");
    BigDecimal importe = fila.getBigDecimal("IMPORTE");
    int linea = 1;

    // Inserta los apuntes principales.
    linea = apuntePago(codigoPago, asiento, linea, fechaVen, cuenta, concepto, documento, contrapartida, importe, null);
    insertarPagoGrupo(fila, codigoGrupo);

    // Inserta el apunte de contrapartida.
    apunteInsert(asiento, linea++, fechaVen, contrapartida, concepto, documento, cuenta, false, importe, null);
  } // generarAsientoIndividual()

  /**
   * `cuenta` and `documento` start from the first row and become null as soon as any row differs,
   * so the total line names them only when every row shares them. The total is the sum of the
   * already rounded row amounts.
   */
  private void generarAsientoAgrupado() throws SQLException {
    // Genera un asiento con todos los pagos.
    Integer asiento = newAsiento(fechaPago);
    Integer codigoGrupo = insertarGrupoPago(asiento);
    SQLRow fila = (SQLRow) filas.get(0);
    String cuenta = fila.getString("CUENTA");
    String documento = fila.getString("DOCUMENTO");
    BigDecimal total = CTES.CERO;

    // Inserta un apunte por cada pago.
    int linea = 1;
    for (SQLRow fila2 : (ArrayList<SQLRow>) filas) {
      Integer codigoPago2 = fila2.getInteger("CODIGO");
      String cuenta2 = fila2.getString("CUENTA");
      String documento2 = fila2.getString("DOCUMENTO");
      BigDecimal importe2 = fila2.getBigDecimal("IMPORTE");

      total = total.add(importe2);
      linea = apuntePago(codigoPago2, asiento, linea, fechaPago, cuenta2, concepto, documento2, contrapartida, importe2, null);
      insertarPagoGrupo(fila2, codigoGrupo);

      if (!equals(cuenta, cuenta2))
        // La cuenta no debe aparecer en el apunte de contrapartida.
        cuenta = null;
      if (!equals(documento, documento2))
        documento = null;
    }

    // Inserta un apunte de contrapatida (una línea con el total).
    apunteInsert(asiento, linea++, fechaPago, contrapartida, concepto, documento, cuenta, false, total, null);
  } // generarAsientoAgrupado()

  /**
   * The value returned by executeUpdate is used as the new GPAGOS code and is later linked to each
   * payment in PAGOSG.
   */
  private Integer insertarGrupoPago(Integer asiento) throws SQLException {
    if (insertGpagos == null)
      insertGpagos = prepareInsert("GPAGOS", "ASIENTO", "CONCEP", "CONTRAP", "INDEX", "CODIGO");
    int j = 1;
    insertGpagos.setObject(j++, asiento);
    insertGpagos.setObject(j++, concepto);
    insertGpagos.setObject(j++, contrapartida);
    return insertGpagos.executeUpdate();
  }

  private void insertarPagoGrupo(SQLRow fila, Integer codigoGrupo) throws SQLException {
    if (insertPagosg == null)
      insertPagosg = prepareInsert("PAGOSG", "GRUPO", "PAGO");
    insertPagosg.setObject(1, codigoGrupo);
    insertPagosg.setObject(2, fila.get("CODIGO"));
    insertPagosg.executeUpdate();
  }

  /** Inserta un apunte contable.
    */
  public void apunteInsert(
    Integer asiento,
    int linea,
    XDate fecha,
    String cuenta,
    Integer concepto,
    String docum,
    String contrap,
    boolean esDebe,
    BigDecimal importe,
    String observ
  ) throws SQLException {
    if (apuntes == null) {
      apuntes = new FRM_APUNTES();
      apuntes.init(this);
    }
    apuntes.configure();

    SQLRow fila = apuntes.getRow();
    fila.set("ASIENTO", asiento);
    fila.set("LINEA", linea);
    fila.set("FECHA", fecha);
    fila.set("CUENTA", cuenta);
    fila.set("CONCEP", concepto);
    fila.set("DOCUM", docum);
    fila.set("CONTRAP", contrap);
    fila.set("ESDEBE", esDebe);
    fila.set("VALOR", importe);
    fila.set("OBSERV", observ);

    apuntes.insert();
  } // apunteInsert()

  /** Inserta un apunte por el pago y según sus reconvenciones.
    * @return El número de la siguiente línea apunte.
    */
  public int apuntePago(
    Integer codigoPago,
    Integer asiento,
    int linea,
    XDate fecha,
    String cuenta,
    Integer concepto,
    String docum,
    String contrap,
    BigDecimal importe,
    String observ
  ) throws SQLException {
    // Inserta el apunte del pago.
    apunteInsert(asiento, linea++, fecha, cuenta, concepto, docum, contrap, true, importe, observ);

    // Inserta los apuntes de las reconvenciones, si las hubiera, y
    // retorna el número de la siguiente línea.
    return apuntesRecc(codigoPago, asiento, linea, fecha, cuenta, concepto, docum, contrap, importe, observ);
  } // apuntePago()

  /** Inserta los apuntes de las reconvenciones, si las hubiera.
    * @return El número de la siguiente línea de apunte.
    */
  public int apuntesRecc(
    Integer codigoPago,
    Integer asiento,
    int linea,
    XDate fecha,
    String cuenta,
    Integer concepto,
    String docum,
    String contrap,
    BigDecimal importe,
    String observ
  ) throws SQLException {
    // Null means the invoice is not under the equivalence surcharge (RECC false) or no linked
    // invoice row exists. In either case no lines are added and the line number comes back
    // unchanged.
    ResultSet resultSet = consultarIva(codigoPago);
    if (resultSet == null)
      return linea;

    // Lee la base y el IVA de la factura.
    BigDecimal factBase = resultSet.getBigDecimal("I.BASEEX").subtract(resultSet.getBigDecimal("I.IMPRET"));
    for (int i = 1; i <= 3; i++)
      factBase = factBase.add(
        resultSet.getBigDecimal("I.IVABIM" + i).add(resultSet.getBigDecimal("I.IVAIMP" + i)));
    if (factBase.signum() == 0)
      return linea;

    // Genera los apuntes del IVA.
    BigDecimal totalIva = CTES.CERO;
    for (int i = 1; i <= 3; i++) {
      // Valor del apunte.
      BigDecimal ivaIva = resultSet.getBigDecimal("I.IVAIMP" + i).multiply(importe)
        .divide(factBase, 2, RoundingMode.HALF_UP);
      if (ivaIva.signum() == 0)
        continue;

      // Inserta el apunte.
      apunteInsert(asiento, linea++, fecha, cuentaIvaTipo(i), concepto, docum, cuenta, true, ivaIva, observ);
      totalIva = totalIva.add(ivaIva);
    }

    // A single credit line for the summed IVA amounts balances the debit lines written above.
    if (totalIva.signum() != 0)
      // Inserta el apunte de IVA recargo de equivalencia.
      apunteInsert(asiento, linea++, fecha, cuentaIvaRecc(), concepto, docum, cuenta, false, totalIva, observ);

    return linea;
  } // apuntesRecc()

  private ResultSet consultarIva(Integer codigoPago) throws SQLException {
    // Prepara la consulta.
    if (selectIvas == null) {
      StringBuilder b = new StringBuilder();
      b.append("SELECT I.RECC,I.BASEEX,I.IMPRET");
      for (int i = 1; i <= 3; i++)
        b.append(",I.IVABIM" + i + ",I.IVAIMP" + i);
      b.append(" FROM PAGOSIVA,IVASOP I");
      b.append(" WHERE PAGO=? AND ANYO=I.ANYO");
      b.append(" AND SERIE=I.SERIE AND NUMERO=I.NUMERO");
      selectIvas = prepareStatement(b.toString());
    }

    // Ejecuta la consulta.
    selectIvas.setObject(1, codigoPago);
    ResultSet resultSet = selectIvas.executeQuery();

    // Comprueba si debe reconvenir el IVA.
    return resultSet.next() && resultSet.getBoolean("I.RECC")
      ? resultSet
      : null;
  } // consultarIva()

  /**
   * `tipo` must be 1 to 3; slots are filled from the first three rows the query returns, in CODIGO
   * order.
   */
  private String cuentaIvaTipo(int tipo) throws SQLException {
    if (cuentaIvas == null) {
      cuentaIvas = new String[3];
      Statement stat = createStatement();
      ResultSet resultSet = stat.executeQuery("SELECT CIVAS FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>1");
      for (int i = 0; i < 3; i++) {
        resultSet.next();
        cuentaIvas[i] = resultSet.getString("CIVAS");
      }
      stat.close();
    }

    return cuentaIvas[tipo - 1];
  } // cuentaIvaTipo()

  private String cuentaIvaRecc() throws SQLException {
    if (cuentaIvaRecc == null) {
      Statement stat = createStatement();
      ResultSet resultSet = stat.executeQuery("SELECT IVARECC FROM PARIVA WHERE CODIGO=1");
      resultSet.next();
      cuentaIvaRecc = resultSet.getString("IVARECC");
      stat.close();
    }

    return cuentaIvaRecc;
  } // cuentaIvaRecc()

  /**
   * Each talón is inserted first so that its number is known, and it is updated afterwards with
   * the entry code and the final amount. Those are only known once its whole group has been
   * posted.
   */
  private void generarTalonarios() throws SQLException {
    // Prepara las sentencias.
    insertTalonario = prepareInsert(
      "TALONARIO", "TIPO", "BANCO", "SERIE", "NUMERO",
      "FECHA", "FECHAVEN", "CONTIP", "CONCOD", "IMPORTE", "CONCEP", "CONTRAP", "CUENTAEMI", "ASIENTO", "DOMPAGO",
      "INDEX", "TIPO", "BANCO", "SERIE", "NUMERO"
    );
    updateTalonario = prepareStatement(
      "UPDATE TALONARIO SET ASIENTOEMI=?,IMPORTE=? WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?"
    );

    // Genera los talones.
    Integer codigoDompago = null;
    BigDecimal total = CTES.CERO;
    String tipoTalon = tipoPago;
    int i;

    // A direct debit is issued as a type P talón under a new DOMPAGOS document, and
    // `crearDomiciliacion` replaces `serie` with the bank's direct-debit series.
    if (tipoTalon.equals("D")) {
      tipoTalon = "P";
      // Genera un documento de domiciliación.
      codigoDompago = crearDomiciliacion();
    }

    // Fixed columns are bound once; the positions of the per-talón columns are recorded so that
    // the loop can rebind only those.
    i = 1;
    insertTalonario.setObject(i++, tipoTalon);
    insertTalonario.setObject(i++, banco);
    insertTalonario.setObject(i++, serie);
    int iNumero = i++;
    insertTalonario.setObject(i++, fechaPago);
    int iFechaVen = i++;
    int iContip = i++;
    int iConcod = i++;
    int iImporte = i++;
    insertTalonario.setObject(i++, concepto);
    insertTalonario.setObject(i++, contrapartida);
    int iCuentaEmi = i++;
    int iAsiento = i++;
    int iDompago = i++;

    insertStal = prepareInsert(tabla + "STAL", "TIPO", "BANCO", "SERIE", "NUMERO", tabla);
    i = 1;
    insertStal.setObject(i++, tipoTalon);
    insertStal.setObject(i++, banco);
    insertStal.setObject(i++, serie);
    // Both inserts start with TIPO, BANCO, SERIE and NUMERO, so the same `iNumero` position is
    // valid for each.
    assert iNumero == i;
    i++;
    int iCodigo = i++;

    Integer numero = numeroInicial;
    // Each pass covers one group of adjacent rows with equal CONTIP, CONCOD and FECHAVEN, and then
    // jumps `ini` to the group's last row. Example: if rows 0 and 1 match and row 2 differs, the
    // first talón covers rows 0–1, `ini` becomes 1, and the for-step moves it to 2.
    for (int ini = 0; ini < filas.size(); ini++) {
      // Prepara el grupo de talones para un talón.
      int fin = ini;
      SQLRow fila = (SQLRow) filas.get(ini);
      XDate fechaVen2 = fila.getDate("FECHAVEN");
      String tipo = fila.getString("CONTIP");
      Integer codigo = fila.getInteger("CONCOD");
      String cuentaPago = fila.getString("CUENTA");
      String cuentaEmi = cuentaContable(tipo, cuentaPago);
      BigDecimal importe = CTES.CERO; // Importe total del talón.

      insertTalonario.setObject(iNumero, numero);
      insertTalonario.setObject(iFechaVen, fechaVen2);
      insertTalonario.setObject(iContip, tipo);
      insertTalonario.setObject(iConcod, codigo);
      insertTalonario.setObject(iImporte, importe);
      insertTalonario.setObject(iCuentaEmi, cuentaEmi);
      insertTalonario.setObject(iAsiento, generarAsiento);
      insertTalonario.setObject(iDompago, codigoDompago);
      Integer numeroPrev = numero;
      // The number returned by the insert is taken as the talón's number. Without a direct debit
      // it must equal the requested number, otherwise that number was unavailable and the run
      // fails.
      numero = insertTalonario.executeUpdate(); // Inserta el talón y obtiene su número.
      if (codigoDompago == null && !numero.equals(numeroPrev))
        throw new SQLException("El número de cheque/pagaré " + numeroPrev + " no está disponible.");
      // Built from the final number, for example bank 3, series "A" and number 120 give "3-A.120".
      // It is used as OBSERV on the payment lines and as DOCUM on the contrapartida line.
      String concepto2 = banco + "-" + serie + "." + numero;

      // Crea el asiento de emisión/recepción.
      Integer asientoEmi = null;
      // An issue entry is created only for payments whose contact type maps to a parent account,
      // and only when entries were requested.
      if (generarAsiento && !esCobro && cuentaEmi != null)
        asientoEmi = newAsiento(fechaPago);

      // Genera los apuntes del asiento de emisión/recepción.
      int j = 1;
      // The inner scan starts at `ini` itself, so the first row always belongs to its group and
      // `fin` always ends at least at `ini`.
      for (int k = ini; k < filas.size(); k++) {
        SQLRow fila2 = (SQLRow) filas.get(k);

        // Comprueba si pertenece al grupo.
        if (!tipo.equals(fila2.get("CONTIP")) || !codigo.equals(fila2.get("CONCOD"))
            || !fechaVen2.equals(fila2.get("FECHAVEN")))
          // Ya no pertenece al grupo.
          break;
        fin = k;

        // Calcula el importe.
        BigDecimal importe2 = fila2.getBigDecimal("IMPORTE");
        // Amounts for contact type C are negated, so the talón total and any lines carry the
        // opposite sign from payments to types P and A.
        if (tipo.equals("C"))
          importe2 = importe2.negate();
        else {
          // Pago.
          assert tipo.equals("P") || tipo.equals("A");
        }
        importe = importe.add(importe2);

        if (asientoEmi != null)
          // Genera el apunte del pago.
          apunteInsert(
            asientoEmi, j++, fechaPago, cuentaPago, concepto, fila2.getString("DOCUMENTO"),
            cuentaEmi, true, importe2, concepto2
          );
      } // for

      if (asientoEmi != null)
        // Genera el apunte de contrapartida.
        apunteInsert(
          asientoEmi, j++, fechaPago, cuentaEmi, this.concepto, concepto2,
          cuentaPago, false, importe, null
        );

      // Actualiza el talón.
      j = 1;
      updateTalonario.setObject(j++, asientoEmi);
      updateTalonario.setObject(j++, importe);
      updateTalonario.setObject(j++, tipoTalon);
      updateTalonario.setObject(j++, banco);
      updateTalonario.setObject(j++, serie);
      updateTalonario.setObject(j++, numero);
      // The row inserted just above must exist; zero updated rows aborts the run.
      if (updateTalonario.executeUpdate() == 0)
        // No se ha podido actualizar el talón.
        throw new SQLException();

      // Asigna los pagos al talón.
      insertStal.setObject(iNumero, numero);
      for (int k = ini; k <= fin; k++) {
        insertStal.setObject(iCodigo, ((SQLRow) filas.get(k)).get("CODIGO"));
        insertStal.executeUpdate();
      }

      // For collections the talón is handed to TALONARIO_CARGAR with the group's total, contact,
      // due date and accounts.
      if (esCobro) {
        // Carga el cobro del talón.
        if (talonarioCargar == null) {
          talonarioCargar = new TALONARIO_CARGAR();
          talonarioCargar.init(this);
        }
        talonarioCargar.run(
          tipo, banco, fechaVen2,
          tipoTalon, serie, numero,
          importe,
          concepto, contrapartida, cuentaPago, cuentaEmi, generarAsiento, asientoEmi
        );
      }

      // Avanza hasta el siguiente grupo.
      total = total.add(importe);
      ini = fin;
      // Numbers run on consecutively from the last number returned, one per group.
      numero++;
    } // for(;;ini++)

    // The document was inserted with TOTAL set to CTES.CERO; its real total, the sum of all talón
    // amounts, is written only once every group is done.
    if (codigoDompago != null)
      // Actualiza el total del documento.
      actualizarTotalDomiciliacion(codigoDompago, total);

    filaSalida.set("DOMPAGO", codigoDompago);
    listo = true;
  } // generarTalonarios()

  /**
   * Loads the bank's series first, so that `serie` already holds the direct-debit series when the
   * talón insert binds it. It then returns the code given by the DOMPAGOS insert.
   */
  private Integer crearDomiciliacion() throws SQLException {
    // Definir los datos de la domiciliación.
    cargarSerieDomiciliacion();

    // Crea el documento de domiciliación.
    if (insertDompagos == null)
      insertDompagos = prepareInsert("DOMPAGOS", "FECHA", "BANCO", "TOTAL", "INDEX", "CODIGO");

    // Inserta el documento de domiciliación.
    int j = 1;
    insertDompagos.setObject(j++, fechaPago);
    insertDompagos.setObject(j++, banco);
    insertDompagos.setObject(j++, CTES.CERO);
    return insertDompagos.executeUpdate();
  } // crearDomiciliacion()

  /**
   * A bank without DOMSERIE stops the run before any talón is written.
   */
  private void cargarSerieDomiciliacion() throws SQLException {
    if (selectDomserie == null)
      selectDomserie = prepareStatement("SELECT DOMSERIE FROM BANCOS WHERE CODIGO=?");

    selectDomserie.setObject(1, banco);
    ResultSet resultSet = selectDomserie.executeQuery();
    resultSet.next();
    serie = resultSet.getString("DOMSERIE");
    if (serie == null)
      throw new SQLException("No se ha definido la serie para los pagos domiciliados en el banco: " + banco);
  } // cargarSerieDomiciliacion()

  private void actualizarTotalDomiciliacion(Integer codigoDompago, BigDecimal total) throws SQLException {
    // Prepara el update.
    if (updateDompagos == null)
      updateDompagos = prepareStatement("UPDATE DOMPAGOS SET TOTAL=? WHERE CODIGO=?");

    updateDompagos.setObject(1, total);
    updateDompagos.setObject(2, codigoDompago);
    if (updateDompagos.executeUpdate() == 0)
      // No se ha podido actualizar el fila.
      throw new SQLException();
  } // actualizarTotalDomiciliacion()

  private String cuentaProv, cuentaAcr;

  /**
   * Returns null for contact type C and also when the matching parent account is unset. Both cases
   * stop the issue entry in `generarTalonarios`. Type P uses TCUEPRO and type A uses TCUEACR; any
   * other type throws.
   */
  private String cuentaContable(String tipo, String cuentaPago) throws SQLException {
    if (tipo.equals("C"))
      return null; // Cobro.

    // Carga las cuentas padre.
    if (selectCuentas == null) {
      selectCuentas = prepareStatement("SELECT TCUEPRO,TCUEACR FROM PARCYP WHERE CODIGO=1");
      ResultSet resultSet = selectCuentas.executeQuery();
      resultSet.next();
      cuentaProv = resultSet.getString("TCUEPRO");
      cuentaAcr = resultSet.getString("TCUEACR");
    }

    // Selecciona la cuenta contable padre.
    String cuenta;
    if (tipo.equals("P"))
      cuenta = cuentaProv;
    else if (tipo.equals("A"))
      cuenta = cuentaAcr;
    else
      throw new SQLException();

    // Genera la cuenta contable.
    if (cuenta == null)
      return null;
    return resolverCuenta(cuentaPago, cuenta);
  } // cuentaContable()

  private String resolverCuenta(String cuentaPago, String cuentaPadre) throws SQLException {
    if (cuentasDisponer == null) {
      cuentasDisponer = new CUENTASMOV_DISPONER();
      cuentasDisponer.init(this);
    }

    return cuentasDisponer.run(cuentaPago, cuentaPadre);
  }

  /**
   * Creates a header in journal 1 dated with the given date, and returns the CODIGO found in the
   * row after the insert.
   */
  public Integer newAsiento(XDate fechaVen) throws SQLException {
    if (asientos == null) {
      asientos = new FRM_ASIENTOS();
      asientos.init(this);
    }
    asientos.configure();

    SQLRow fila = asientos.getRow();
    fila.set("FECHA", fechaVen);
    fila.set("DIARIO", 1);
    asientos.insert();

    return (Integer) fila.get("CODIGO");
  }

  @Override
  public SQLRow next() {
    // Hands out the result row at most once per successful talón run; later calls, and runs that
    // post only entries, return null.
    boolean hayFila = listo;
    listo = false;
    return hayFila ? filaSalida : null;
  }

  @Override
  public void close() throws SQLException {
    // Every statement is set to null after closing so that the lazy checks prepare it again on the
    // next use.
    close(selectPagos); selectPagos = null;
    close(updateSituacion); updateSituacion = null;
    close(insertStal); insertStal = null;
    close(selectIvas); selectIvas = null;
    close(insertTalonario); insertTalonario = null;
    close(updateTalonario); updateTalonario = null;
    close(insertGpagos); insertGpagos = null;
    close(insertPagosg); insertPagosg = null;

    close(selectCuentas); selectCuentas = null;
    close(selectDomserie); selectDomserie = null;
    close(insertDompagos); insertDompagos = null;
    close(updateDompagos); updateDompagos = null;

    close(asientos);
    close(apuntes);
    close(pdtActualizar);
    close(cuentasDisponer);
    close(talonarioCargar);

    filas = null;
  } // close()
} // class PAGOS_REALIZAR
