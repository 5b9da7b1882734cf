/*
 * Builds a collection remittance (remesa) of pending cobros for a bank or, in filter mode, only
 * totals the amount of the cobros that a WHERE filter selects. run() only stores the arguments;
 * all database work happens in successive next() calls. The first call loads the PARCYP
 * parameters, optionally creates the asiento, inserts the REMESAS row and returns its code. Later
 * calls take cobros one by one through siguienteCobro(), link them in COBROSREM, post their
 * apuntes and return the running total about once a second. After the last cobro they write the
 * remesa total, the closing apuntes and the bank balance, and close() resets the state.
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Procedimiento para la realización de remesas de cobros. */
public class REMESAS_REALIZAR extends SQLResultSetProcedure {

    // Instrucciones preparadas.

    /** Obtiene los parámetros. */
    private PreparedStatement parcypQuery;
    /** Obtiene datos de un contacto. */
    private PreparedStatement contactosQuery;
    /** Obtiene los cobros seleccionados o filtrados. */
    private PreparedStatement cobrosQuery;
    /** Actualiza la situación de un cobro. */
    private PreparedStatement updateCobros;
    /** Inserta una nueva remesa. */
    private PreparedStatement insertRemesa;
    /** Actualiza el importe de una remesa */
    private PreparedStatement updateRemesaTotal;
    /** Inserta un cobro en la remesa. */
    private PreparedStatement insertCobrosRem;
    /** Actualiza el saldo de un banco. */
    private PreparedStatement updateBancoSaldo;

    // Objetos para generar apuntes.

    /** Formulario de inserción de nuevos asientos contables. */
    private FRM_ASIENTOS asientosForm;
    /** Formulario de inserción de nuevos apuntes contables. */
    private FRM_APUNTES apuntesForm;
    /** Obtenedor de cuentas contables de movimiento. */
    private CUENTASMOV_DISPONER cuentasDisponer;

    /** Cobros correspondientes a la remesa. */
    private Iterator remesaIterator;
    /**
     * Result of the filter query when origen is a filter string; siguienteCobro opens it once and
     * advances it one row per call, and close() drops it.
     */
    private ResultSet cobrosResult;
    /** Fecha de la remesa. */
    private XDate fechaRemesa;
    /** Fecha de vencimiento de los efectos de la remesa. */
    private XDate fechaVencimiento;
    /** Tipo de la remesa. */
    private String tipoRemesa;
    /** Código del banco donde se realiza la remesa. */
    private Integer banco;
    /** Cobros seleccionados o filtro de cobros. */
    private Object origen;
    
    /** Indica si la remesa ha de ser contabilizada. */
    private boolean contabilizar;
    /** Cuenta de efectos pendientes de cobro (genérica). */
    private String cuentaEfectosImpagados;
    /** Cuenta de efectos descontados (genérica). */
    private String cuentaEfectosDescontados;
    /** Cuenta correspondiente al banco de efectos descontados (genérica). */
    private String cuentaDescuentoDefecto;
    /** Cuenta contable del banco. */
    private String cuentaBanco;
    /** Concepto para los apuntes creados por cada cobro. */
    private Integer conceptoEfectos;
    /** Concepto para los apuntes creados por el total de la remesa. */
    private Integer conceptoTotal;
    
    /** Código de la última remesa. */
    private Integer codigoRemesa;
    /** Código del último asiento creado. */
    private Integer codigoAsiento;
    /** Número de la última línea. */
    private Integer lineaActual;
    /** Importe total de la remesa. */
    private BigDecimal totalRemesa;
    
    /** Cuenta de contrapartida actual. */
    private String cuentaContrapartida;
    /** Indica si es el primer cobro de la remesa. */
    private boolean primero = true;
    /** Indica si se calcula importe filtrado. */
    private boolean porFiltro;
    /** Indica si provee resultados. */
    private boolean abierta;
    
    /** Objeto para dar formato a las fechas. */
    private SimpleDateFormat formatoFecha = new SimpleDateFormat("dd-MM-yy");
    
    /**
     * Single reused row with one CHAR column, TOTAL. next() fills it, as text, with the remesa
     * code on the first call, with the running total while cobros are processed, or with the
     * filtered total in filter mode.
     */
    private final SQLRow filaResultado = newReturnRow(tipoTotal);

    /**
     * Two argument shapes. If the first element is an XDate, the list holds the remesa date, the
     * type, the due date, the bank code, a Boolean accounting flag and the cobros origin, which is
     * an XArray of cobro codes or a filter string. Otherwise the single element is a filter string
     * and only the filtered amount is computed. Any extra element raises an SQLException.
     */
    @Override
    public void run(XArray origen) throws SQLException {
        Iterator it = origen.iterator();
        Object primero = it.next();
        if (primero instanceof XDate) {
            this.fechaRemesa = (XDate)primero;
            this.tipoRemesa = (String)it.next();
            this.fechaVencimiento = (XDate)it.next();
            this.banco = (Integer)it.next();
            this.contabilizar = ((Boolean)it.next()).booleanValue();
            this.origen = it.next();
            // Only "C" and "D" are accepted, because later steps branch on "C" for due-date
            // handling and treat every other value as "D".
            if (!tipoRemesa.equals("C") && !tipoRemesa.equals("D"))
                throw new SQLException("Tipo de remesa err\u00f3neo: " + tipoRemesa);
            this.porFiltro = false;
        } else {
            this.origen = (String)primero;
            this.porFiltro = true;
        }
        if (it.hasNext()) {
            throw new SQLException();
        }
        // close() runs after the arguments are stored, so it keeps them but discards statements,
        // iterators, the running total and the contrapartida tracking of any previous run;
        // totalRemesa is left null, so the next call to next() starts a new remesa.
        close();
        this.abierta = true;
    }
    
    /** Carga los parámetros necesarios. */
    private void cargarParametros() throws SQLException {
        // Reads the parameter row with CODIGO=1; its accounts and concepts are copied into fields
        // that every later accounting step uses.
        parcypQuery = prepareStatement("SELECT RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT FROM PARCYP WHERE CODIGO=1");
        ResultSet rs = parcypQuery.executeQuery();
        rs.next();
        cuentaEfectosImpagados = rs.getString("RCUEFIMP");
        cuentaEfectosDescontados = rs.getString("RCUEFDES");
        cuentaDescuentoDefecto = rs.getString("RCUDEFDES");
        conceptoEfectos = (Integer)rs.getObject("RCONEFE");
        conceptoTotal = (Integer)rs.getObject("RCONTOT");
        // The discounted-effects account and its bank counterpart must be both set or both empty.
        // contabilizarCobro tests only cuentaEfectosDescontados and contabilizarTotales only
        // cuentaDescuentoDefecto, so this check keeps the two postings of a "D" remesa paired.
        if ((cuentaEfectosDescontados == null) ^ (cuentaDescuentoDefecto == null))
            throw new SQLException("Error en la definici\u00f3n de las cuentas de efectos descontados.");
    }

    /** Crea el asiento para la remesa. */
    private void crearAsiento() throws SQLException {
        // Without accounting, codigoAsiento stays null, which insertarRemesa stores as a null
        // ASIENTO with CONTABLE false.
        if (!contabilizar) {
            codigoAsiento = null;
            lineaActual = null;
            cuentaBanco = null;
            return;
        }
        // The form is created and bound to this procedure once, then reconfigured for every new
        // asiento.
        if (asientosForm == null) {
            this.asientosForm = new FRM_ASIENTOS();
            asientosForm.init(this);
        }
        asientosForm.configure();
        SQLRow fila = asientosForm.getRow();
        // A "C" remesa is dated at its common due date and a "D" remesa at the remesa date;
        // insertarApunte uses the same rule, so each apunte matches its asiento.
        fila.set("FECHA", tipoRemesa.equals("C") ? fechaVencimiento : fechaRemesa);
        fila.set("DIARIO", Integer.valueOf(1));
        asientosForm.insert();
        // The code generated by the insert is read back from the form row and becomes the ASIENTO
        // of every apunte; apunte line numbering restarts at 1.
        this.codigoAsiento = (Integer)fila.get("CODIGO");
        this.lineaActual = 1;

        // Obtener la cuenta del banco.
        contactosQuery = prepareStatement("SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?");
        // The bank's account comes from its contact record of type 'B'. It is the default
        // counterpart of every cobro apunte and the account debited with the total.
        contactosQuery.setObject(1, banco);
        ResultSet rs = contactosQuery.executeQuery();
        rs.next();
        this.cuentaBanco = rs.getString(1);
    }

    /** Inserta la nueva remesa. */
    private void insertarRemesa() throws SQLException {
        // All three totals start at zero, and actualizarTotalRemesa fills TOTALC once every cobro
        // has been added. CONTABLE records whether an asiento exists. The three account parameters
        // are copied onto the remesa row.
        insertRemesa = prepareStatement("INSERT INTO REMESAS (FECHA,BANCO,TIPO,TOTALC,TOTPAG,TOTIMP,ASIENTO,CONTABLE,RCUEFIMP,RCUEFDES,RCUDEFDES) VALUES (?,?,?,?,?,?,?,?,?,?,?) INDEX (CODIGO)");
        int camp = 1;
        insertRemesa.setObject(camp++, fechaRemesa);
        insertRemesa.setObject(camp++, banco);
        insertRemesa.setObject(camp++, tipoRemesa);
        insertRemesa.setObject(camp++, CTES.CERO); // TOTALC
        insertRemesa.setObject(camp++, CTES.CERO);
        insertRemesa.setObject(camp++, CTES.CERO);
        insertRemesa.setObject(camp++, codigoAsiento);
        insertRemesa.setObject(camp++, codigoAsiento != null);
        insertRemesa.setObject(camp++, cuentaEfectosImpagados);
        insertRemesa.setObject(camp++, cuentaEfectosDescontados);
        insertRemesa.setObject(camp++, cuentaDescuentoDefecto);
        // The value that executeUpdate returns is kept as the remesa code. It keys the later
        // TOTALC update and the COBROSREM rows, and appears in the apunte texts.
        this.codigoRemesa = insertRemesa.executeUpdate();
    }

    /** Actualiza el total de la remesa al completarla. */
    private void actualizarTotalRemesa() throws SQLException {
        updateRemesaTotal = prepareStatement("UPDATE REMESAS SET TOTALC=? WHERE CODIGO=?");
        updateRemesaTotal.setObject(1, totalRemesa);
        updateRemesaTotal.setObject(2, codigoRemesa);
        // If no row is updated, no remesa was found under codigoRemesa and the whole operation
        // fails.
        if (updateRemesaTotal.executeUpdate() == 0)
            throw new SQLException("No se ha podido realizar la remesa.");
    }

    /** Obtiene el siguiente cobro que va a formar parte de la remesa. */
    private SQLRow siguienteCobro() throws SQLException {
        // Returns null when no further cobro qualifies. Otherwise the returned row holds the
        // fields that later steps need, and the cobro has already been marked with SITUACION='1'
        // and the bank.
        ResultSet rsCobro = null;
        // With a list of codes, each code gets its own execution of an index query limited to
        // cobros with SITUACION='0'.
        if (origen instanceof XArray) {
            if (remesaIterator == null) {
                remesaIterator = ((XArray)origen).iterator();
                // The *= join keeps cobros that have no matching COBROSREM row and leaves their R
                // columns null, which is what the IMPAGADO test further down relies on.
                cobrosQuery = prepareStatement("SELECT EXCLUSIVE CODIGO,CLIENTE," +
                    "FECHAVEN,FECHAINI,DOCUMENTO,CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,R.RCUEFIMP " +
                    "FROM COBROS,CLIENTES CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R " +
                    "WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO " +
                        "AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND SITUACION='0' " +
                    "ORDER BY CODIGO INDEX CODIGO=?");
            }
            // A code whose query returns no row is skipped silently; the loop stops at the first
            // code that yields a row or at the end of the list.
            for (;;) {
                if (!remesaIterator.hasNext()) break;
                cobrosQuery.setObject(1, remesaIterator.next());
                ResultSet rs = cobrosQuery.executeQuery();
                if (rs.next()) {
                    rsCobro = rs;
                    break;
                }
            }
        } else {
            if (cobrosResult == null) {
                // In filter mode the filter text is appended as-is to the WHERE clause and the
                // query runs only once; later calls just advance cobrosResult.
                cobrosQuery = prepareStatement("SELECT EXCLUSIVE CODIGO,CLIENTE," +
                    "FECHAVEN,DOCUMENTO,CLIENTES.MONEDA,CN.CUENTA,CAMBIO,IMPORTE,IMPAGADO,R.CODIGO,R.RCUEFIMP " +
                    "FROM COBROS,CLIENTES,CONTACTOS CN,COBROSREM CR,REMESAS R,FORMASPAGO F " +
                    "WHERE CLIENTE=CLIENTES.CODIGO AND CLIENTES.TIPO=CN.TIPO AND CLIENTES.CODIGO=CN.CODIGO " +
                        "AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO " +
                        "AND FORMAPAGO=F.CODIGO AND " + origen);
                cobrosResult = cobrosQuery.executeQuery();
            }
            if (cobrosResult.next())
                rsCobro = cobrosResult;
        }
        
        if (rsCobro == null) // no hay más.
            return null;

        // Only cobros in currency 1 with an exchange rate of exactly 1 are accepted, so IMPORTE
        // can be summed and posted directly without conversion.
        if (rsCobro.getInt("CLIENTES.MONEDA") != 1)
            throw new SQLException("No se puede realizar remesas con clientes " +
                "cuya moneda no sea 1 (moneda contable).");
        BigDecimal cambio = rsCobro.getBigDecimal("CAMBIO");
        BigDecimal importe = rsCobro.getBigDecimal("IMPORTE");
        if (cambio.compareTo(CTES.UNO) != 0)
            throw new SQLException("El cambio monetario de los cobros de una remesa debe ser 1.");

        // Copiar los datos más importantes.
        Integer cliente = (Integer)rsCobro.getObject("CLIENTE");
        SQLRow cobro = new SQLRow(tipoCobro);
        cobro.set("CODIGO", rsCobro);
        cobro.set("CLIENTE", cliente);
        cobro.set("FECHAVEN", rsCobro);
        cobro.set("DOCUMENTO", rsCobro);
        cobro.set("CUENTA", rsCobro, "CN.CUENTA");
        cobro.set("IMPORTE", importe);
        // A cobro with IMPAGADO set but no earlier remesa found takes the generic unpaid-effects
        // account from PARCYP. Otherwise it takes the RCUEFIMP of the joined remesa, which is null
        // when the join matched nothing, for example when IMPAGADO is null.
        if (rsCobro.getObject("IMPAGADO") != null && rsCobro.getObject("R.CODIGO") == null) {
            cobro.set("RCUEFIMP", cuentaEfectosImpagados);
        } else {
            cobro.set("RCUEFIMP", rsCobro, "R.RCUEFIMP");
        }

        // Actualizar el cobro.
        if (updateCobros == null) {
            // The update is prepared once per remesa with the bank bound at position 1, because it
            // never changes; only the due date (for "C") and the cobro code are rebound for each
            // cobro.
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE COBROS SET SITUACION='1',");
            sb.append("GESTIPO='B',GESCODIGO=?");
            if (tipoRemesa.equals("C"))
                sb.append(",FECHAVEN=?");
            else {
                assert tipoRemesa.equals("D");
            }
            sb.append(" WHERE CODIGO=?");
            updateCobros = prepareStatement(sb.toString());
            updateCobros.setObject(1, banco);
        }
        // After the bank, "C" binds the new due date at 2 and the code at 3, while "D" binds the
        // code at 2.
        int camp = 2;
        if (tipoRemesa.equals("C"))
            updateCobros.setObject(camp++, fechaVencimiento);
        else {
            assert tipoRemesa.equals("D");
        }
        updateCobros.setObject(camp++, cobro.get("CODIGO"));
        if (updateCobros.executeUpdate() == 0)
            throw new SQLException("No se ha podido realizar la remesa.");
        return cobro;
    }
    
    /** Inserta el cobro en la remesa. */
    private void insertarCobroRemesa(SQLRow cobro) throws SQLException {
        if (insertCobrosRem == null)
            insertCobrosRem = prepareStatement("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN,CLIENTE) VALUES (?,?,?,?)");
        // For "D", the remesa date must not be after any cobro's own due date. For "C", the row
        // records the remesa's common due date instead of the cobro's.
        XDate fechaVen = cobro.getDate("FECHAVEN");
        if (tipoRemesa.equals("D") && fechaRemesa.compareTo(fechaVen) > 0)
            throw new SQLException("La fecha de una remesa al descuento no debe ser posterior a ninguna fecha de vencimiento.");
        if (tipoRemesa.equals("C"))
            fechaVen = fechaVencimiento;
        int camp = 1;
        insertCobrosRem.setObject(camp++, codigoRemesa);
        insertCobrosRem.setObject(camp++, cobro.get("CODIGO"));
        insertCobrosRem.setObject(camp++, fechaVen);
        insertCobrosRem.setObject(camp++, cobro.get("CLIENTE"));
        if (insertCobrosRem.executeUpdate() == 0)
            throw new SQLException("No se ha podido realizar la remesa.");                    
    }
    
    /** Crea los apuntes contables correspondientes a un cobro. */
    private void contabilizarCobro(SQLRow cobro) throws SQLException {
        // Each cobro yields a credit on the client side. A "D" remesa with a discount account also
        // gets a debit on a discounted-effects account.
        if (!contabilizar)
            return;

        // The document text is the due date formatted as dd-MM-yy, a space and the cobro's
        // DOCUMENTO, so each apunte identifies its effect.
        String docum = formatoFecha.format(cobro.getDate("FECHAVEN")) + " " + cobro.getString("DOCUMENTO");
        BigDecimal importe = cobro.getBigDecimal("IMPORTE");
        
        // Generar un apunte para el cliente.
        String cuentaCliente = cobro.getString("CUENTA");
        String cuentaApunte = cuentaCliente;

        String cuentaVariable = cuentaBanco;
        String cuentaImpagados = cobro.getString("RCUEFIMP");
        // A cobro that carries an unpaid-effects account is credited on the movement account that
        // obtenerCuentaDisponible derives from the client account and that account, instead of on
        // the client account itself.
        if (cuentaImpagados != null)
            cuentaApunte = obtenerCuentaDisponible(cuentaCliente, cuentaImpagados);
        // For "D" with a discount account, the counterpart is a derived discounted-effects account
        // that is debited here, so the bank receives only the total in contabilizarTotales and the
        // contrapartida tracking is not needed.
        if (cuentaEfectosDescontados != null && tipoRemesa.equals("D")) {
            cuentaVariable = obtenerCuentaDisponible(cuentaCliente, cuentaEfectosDescontados);
            insertarApunte(cuentaVariable, docum, cuentaApunte, true, importe, "Remesa N\u00ba " + codigoRemesa);
        } else {
            // Determinar la contrapartida del banco.
            if (primero) {
                // The first cobro fixes the common counterpart, and any later cobro whose account
                // differs clears it to null. Accounts A, A, A leave A as the total's counterpart,
                // while A, A, B leave null.
                this.cuentaContrapartida = cuentaApunte;
                primero = false;
            } else if (!equals(cuentaContrapartida, cuentaApunte))
                cuentaContrapartida = null;
        }
        // Credits the cobro amount against cuentaVariable, which is the bank account unless the
        // discount branch replaced it.
        insertarApunte(cuentaApunte, docum, cuentaVariable, false, importe, "Remesa N\u00ba " + codigoRemesa);
    }
    
    /** Crea los apuntes contables correspondientes al total de la remesa. */
    private void contabilizarTotales() throws SQLException {
        // The bank is debited with the whole remesa. Its counterpart is the shared cobro account,
        // or null when the accounts differ. For a "D" remesa with a discount account, the
        // counterpart is a movement account derived from the bank and that account, which then
        // gets the matching credit. A null docum makes insertarApunte use the remesa code and the
        // total concept.
        if (!contabilizar)
            return;
        
        String cuentaVariable = cuentaBanco;
        String cuenta = cuentaContrapartida;
        if (cuentaDescuentoDefecto != null && tipoRemesa.equals("D"))
            cuenta = obtenerCuentaDisponible(cuentaBanco, cuentaDescuentoDefecto);
        insertarApunte(cuentaVariable, null, cuenta, true, totalRemesa, null);
        if (cuentaDescuentoDefecto != null && tipoRemesa.equals("D")) {
            insertarApunte(cuenta, null, cuentaVariable, false, totalRemesa, null);
        }
    }
    
    /** Obtiene la cuenta de movimiento correspondiente. */
    private String obtenerCuentaDisponible(String cuentaActual, String cuentaDefecto) throws SQLException {
        // The helper is created and bound once and reused for every account lookup in the remesa.
        if (cuentasDisponer == null) {
            cuentasDisponer = new CUENTASMOV_DISPONER();
            cuentasDisponer.init(this);
        }
        return cuentasDisponer.run(cuentaActual, cuentaDefecto);
    }
    
    /** Inserta un nuevo apunte contable. */
    private void insertarApunte(String cuenta, String docum, String contrap, boolean esDebe, BigDecimal valor, String observ) throws SQLException {
        if (apuntesForm == null) {
            this.apuntesForm = new FRM_APUNTES();
            apuntesForm.init(this);
        }
        // Apuntes that have a document use the per-cobro concept. A null document marks a total
        // apunte, which gets the remesa code as its document and the total concept.
        Integer concepto = conceptoEfectos;
        if (docum == null) {
            docum = codigoRemesa.toString();
            concepto = conceptoTotal;
        }
        apuntesForm.configure();
        SQLRow fila = apuntesForm.getRow();
        fila.set("ASIENTO", codigoAsiento);
        // lineaActual is incremented after use, so lines run 1, 2, 3 within the asiento. It is
        // null when accounting is off, but both callers return early in that case.
        fila.set("LINEA", lineaActual++);
        fila.set("FECHA", tipoRemesa.equals("C") ? fechaVencimiento : fechaRemesa);
        fila.set("CUENTA", cuenta);
        fila.set("CONCEP", concepto);
        fila.set("DOCUM", docum);
        fila.set("CONTRAP", contrap);
        fila.set("ESDEBE", esDebe);
        fila.set("VALOR", valor);
        fila.set("OBSERV", observ);
        apuntesForm.insert();
    }
    
    /** Actualiza el saldo actual del banco. */
    private void actualizarSaldoBanco() throws SQLException {
        // Adds the remesa total to the bank's RACTUAL; a missing bank row aborts the remesa.
        updateBancoSaldo = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?");
        updateBancoSaldo.setObject(1, totalRemesa);
        updateBancoSaldo.setObject(2, banco);
        if (updateBancoSaldo.executeUpdate() == 0)
            throw new SQLException("No se ha podido realizar la remesa.");
    }

    /** Calcula el importe de los cobros filtrados. */
    private void calcularImporteFiltrado() throws SQLException {
        // In filter mode each cobro's IMPORTE is multiplied by its CAMBIO and rounded half-up to
        // two decimals before summing; for example, 33.33 × 1.5 = 49.995 becomes 50.00.
        StringBuilder sb = new StringBuilder("SELECT CAMBIO,IMPORTE ");
        sb.append("FROM COBROS,CLIENTES,FORMASPAGO F ");
        sb.append("WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND ").append(origen);
        cobrosQuery = prepareStatement(sb.toString());
        ResultSet rs = cobrosQuery.executeQuery();
        BigDecimal total = CTES.CERO;
        while (rs.next()) {
            BigDecimal cambio = rs.getBigDecimal("CAMBIO");
            BigDecimal importe = rs.getBigDecimal("IMPORTE");
            importe = importe.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
            total = total.add(importe);
        }
        // The total is stored as a string, since TOTAL is a CHAR column.
        filaResultado.set(1, total.toString());
    }
    
    
    @Override
    public SQLRow next() throws SQLException {
        // close() clears abierta, so any call after the end returns null.
        if (!abierta)
            return null;
        // Filter mode answers in a single call and closes at once.
        if (porFiltro) {
            calcularImporteFiltrado();
            close();
            return filaResultado;
        }
        // A null total marks the first call, which does the remesa setup and returns the remesa
        // code before any cobro is processed.
        if (totalRemesa == null) {
            cargarParametros();
            crearAsiento();
            insertarRemesa();
            totalRemesa = CTES.CERO;
            filaResultado.set(1, codigoRemesa.toString());
            return filaResultado;
        }
        // Cobros are processed in slices of about one second. When a slice runs out, the running
        // total is returned and the next call resumes from the same iterator or result set.
        long tiempo = System.currentTimeMillis();
        SQLRow cobro;
        while ((cobro = siguienteCobro()) != null) {
            insertarCobroRemesa(cobro);
            contabilizarCobro(cobro);
            totalRemesa = totalRemesa.add(cobro.getBigDecimal("IMPORTE"));
            if (System.currentTimeMillis() - tiempo > 1000) {
                filaResultado.set(1, totalRemesa.toString());
                return filaResultado;
            }
        }
        // Runs only after the last cobro. The closing apuntes need the complete total and the
        // final contrapartida, and the bank balance is updated last.
        actualizarTotalRemesa();
        contabilizarTotales();
        actualizarSaldoBanco();
        close();
        return filaResultado;
    }

    @Override
    public void close() throws SQLException {
        // Statements are closed and nulled, so the other methods prepare them again for the next
        // remesa.
        close(cobrosQuery);
        cobrosQuery = null;
        close(updateCobros);
        updateCobros = null;
        close(parcypQuery);
        parcypQuery = null;
        close(contactosQuery);
        contactosQuery = null;
        close(insertRemesa);
        insertRemesa = null;
        close(updateRemesaTotal);
        updateRemesaTotal = null;
        close(insertCobrosRem);
        insertCobrosRem = null;
        close(updateBancoSaldo);
        updateBancoSaldo = null;
        close(asientosForm);
        close(apuntesForm);
        close(cuentasDisponer);
        // Clearing the iterator, the result set, the total and the contrapartida tracking makes
        // the next run start a fresh remesa.
        remesaIterator = null;
        cobrosResult = null;
        abierta = false;
        totalRemesa = null;
        primero = true;
        cuentaContrapartida = null;
    }

    /**
     * Layout of filaResultado, with one CHAR column named TOTAL.
     */
    private static final SQLRowType tipoTotal = new SQLRowType();
    static {
        tipoTotal.add("TOTAL", Types.CHAR);
    }
    
    /**
     * Layout of the per-cobro row that siguienteCobro builds and that insertarCobroRemesa and
     * contabilizarCobro read.
     */
    private static final SQLRowType tipoCobro = new SQLRowType();
    static {
        tipoCobro.add("CODIGO", Types.INTEGER);
        tipoCobro.add("CLIENTE", Types.INTEGER);
        tipoCobro.add("FECHAVEN", Types.DATE);
        tipoCobro.add("DOCUMENTO", Types.CHAR);
        tipoCobro.add("CUENTA", Types.CHAR);
        tipoCobro.add("IMPORTE", Types.DECIMAL);
        tipoCobro.add("RCUEFIMP", Types.CHAR);
    }

}
