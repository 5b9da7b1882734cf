/*
 * Records VAT register entries in either the customer-side table IVAREP (customers, receipts) or
 * the supplier-side table IVASOP (suppliers or creditors, payments), keyed by ANYO, SERIE and
 * NUMERO. Each insert, update or delete keeps the related journal entry, base breakdown lines,
 * receipt or payment schedule and linked documents in step with the row. Every operation first
 * resets per-row flags and loads cached VAT parameters and contact data through fetchAutoId, then
 * reads the series and validates the row through validateRow, and only then writes. generarAsiento
 * builds the journal entry one line at a time through insertApunte, using amounts converted with
 * CAMBIO, and the entry must balance against the supplied breakdown. Statements and helper objects
 * are prepared on first use and released in close.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import lib.sql.call.FRM_DOCS;
import lib.sql.call.FRM_TABLE;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * One instance serves one table at a time: statements that depend on the table are prepared on
 * first use and reused, so they keep the table that was set when they were created.
 */
public class FRM_IVA extends FRM_TABLE {
    /**
     * Prepared once per instance, with columns that depend on the table; only IVASOP also selects
     * ISP and DUA.
     */
    private PreparedStatement stmtSerie;
    private PreparedStatement stmtFechaPrevia;
    private PreparedStatement stmtFechaSiguiente;
    private PreparedStatement stmtDeleteDesglose;
    private PreparedStatement stmtInsertDesglose;
    private PreparedStatement stmtDuaCheck;
    private PreparedStatement stmtDuaTransitario;
    private PreparedStatement stmtContacto;
    private PreparedStatement stmtProveedor;
    private PreparedStatement stmtAcreedor;
    private PreparedStatement stmtUpdateAsiento;
    private SQLQuery queryCliente;
    private GET_EJERCICIO ejercicio;
    private FRM_ASIENTOS asientos;
    private FRM_APUNTES apuntes;
    private COBROS_CALCULAR cobros;
    private PAGOS_CALCULAR pagos;
    private FRM_DOCS docs;
    /**
     * Shared argument list for the receipt and payment helpers; it is cleared and refilled on
     * every call, so it must not be held across calls.
     */
    private XArray cobrosPagosArgs = new XArray();
    /**
     * When true, which is the default, an exempt series rejects any non-zero taxed base or quota;
     * setComprobarIvaExento turns this check off.
     */
    private boolean comprobarIvaExento = true;
    /**
     * Series flags for the current row: fetchAutoId resets them to null and loadSerie fills them;
     * isp and dua stay null for IVAREP.
     */
    private Boolean isp;
    private Boolean dua;
    private Boolean exento;
    /**
     * True only for IVASOP rows whose supplier or creditor has RECC set; loadContactAccounts
     * always sets it to false for IVAREP.
     */
    private boolean criterioCaja;
    private String cuentaRetencionCliente;
    private String tipoFactura;
    private String tipoOperacion;
    /**
     * Sum of DUAIMP1..3 of the invoice referenced by TRDUANYO, TRDUSERIE and TRDUNUMERO, set by
     * validateDua; it stays null when there is no such reference.
     */
    private BigDecimal importeDua;
    /**
     * Default accounts, journals and flags read by loadColumns from the PARIVA row with CODIGO=1
     * and kept for the life of the instance.
     */
    private String cuentaDpPagoRep;
    private String cuentaDpPagoSop;
    private String cuentaGastosFinRep;
    private String cuentaGastosFinSop;
    private String cuentaRetencionRep;
    private String cuentaRetencionSop;
    private String cuentaIvaRecargo;
    private String cuentaIvaImportacion;
    private String cuentaIntraRep;
    private String cuentaIntraSop;
    private String cuentaIspRNacion;
    private String cuentaIspRImport;
    private String cuentaIspRIntra;
    private String cuentaIspSNacion;
    private String cuentaIspSImport;
    private String cuentaIspSIntra;
    private Integer diarioRep;
    private Integer diarioSop;
    private Integer conPosRep;
    private Integer conNegRep;
    private Integer conPosSop;
    private Integer conNegSop;
    private boolean requiereEquivalencia;
    private boolean errorNumRep;
    private boolean avisoNumSop;
    private XDate fechaBloqueo;
    /**
     * Per-rate account arrays loaded once by initResult; positions 0, 1 and 2 hold rates 1, 2 and
     * 3.
     */
    private String[] cuentasIvaRep;
    private String[] cuentasIvaSop;
    private String[] cuentasRecargoRep;
    private String[] cuentasRecargoSop;
    private String[] cuentasIvaDiferidoRep;
    private String[] cuentasIvaDiferidoSop;

    
    @Override
    public void run(XArray args) throws SQLException {
        // Handles the four-element form: INSERT, the table name, a column map and an additional
        // parameter list. Any other shape, including other table names, goes to the inherited
        // dispatcher.
        if (args.size() == 4 && "INSERT".equals(args.get(0))
                && ("IVAREP".equals(args.get(1)) || "IVASOP".equals(args.get(1)))
                && args.get(2) instanceof XMap && args.get(3) instanceof XArray) {
             // The table is configured before the map is copied into its row, and the extra list
             // is stored so that insert can read its flags.
             configure((String) args.get(1));
             getRow().set((XMap) args.get(2));
             setAdditionalParameter(args.get(3));
             insert();
             publishRow();
         } else {
             super.run(args);
         }
     }

    
    /**
     * Both tables share the composite key ANYO,SERIE,NUMERO. The name is only checked by assert;
     * any other name later makes insertLine throw AssertionError.
     */
    public void configure(String table) throws SQLException {
        assert table.equals("IVAREP") || table.equals("IVASOP");
        configure(table, "ANYO,SERIE,NUMERO", true);
    }

    
    public void setComprobarIvaExento(boolean comprobarIvaExento) {
        this.comprobarIvaExento = comprobarIvaExento;
    }

    
    /**
     * Adds three columns to the published result: the generated entry number, the document text,
     * and the date-order warning that closeChecked writes.
     */
    @Override
    protected void buildResultType(SQLRowType result) {
        super.buildResultType(result);
        result.add("ASIENTO", Types.INTEGER);
        result.add("DOCUMENTO", Types.CHAR);
        result.add("ERRORFECHA", Types.CHAR);
    }

    
    @Override
    public void insert() throws SQLException {
        // Only IVASOP rows have DUA columns, so only they get zero defaults here; later checks
        // read these columns with getBigDecimal and signum.
        if (!insertLine()) {
            setIfNull("DUABASEEX", CTES.CERO);
            for (int i = 1; i <= 3; i++) {
                setIfNull("DUABIM" + i, CTES.CERO);
                setIfNull("DUAPOR" + i, CTES.CERO);
                setIfNull("DUAIMP" + i, CTES.CERO);
            }
        }
        // Layout of the additional parameter: the insertarAsiento flag, the insertarCyP flag, then
        // an optional breakdown list and an optional payment-term list. Both flags are required.
        Iterator it = ((XArray) getAdditionalParameter()).iterator();
        boolean insertarAsiento = ((Boolean) it.next()).booleanValue();
        boolean insertarCyP = ((Boolean) it.next()).booleanValue();
        XArray desglose = it.hasNext() ? (XArray) it.next() : null;
        XArray cobrosPagos = it.hasNext() ? (XArray) it.next() : null;
        assert !it.hasNext();
        SQLRow row = getRow();
        fetchAutoId(row);
        // NUMERO is kept from before the insert so the code can tell afterwards whether the insert
        // assigned a new number.
        Integer numeroAnt = row.getInteger("NUMERO");
        // For IVAREP this is true when DOCUMENTO was empty (it is then set to the text NULL) or
        // when it already equals SERIE.NUMERO, so it must follow the number.
        boolean numeroIns = assignDocumentoIfNull();
        // Validation runs before the row is stored; validateRow loads the series flags that
        // validateFechaBloqueo reads.
        validateRow();
        validateFechaBloqueo(getRow());
        super.insert();
        // DOCUMENTO is rebuilt only if the number really changed; for example, series A with
        // NUMERO null before and 15 after gives A.15. Otherwise numeroIns is cleared, so no
        // write-back is made for the number alone.
        if (numeroIns && !row.getInteger("NUMERO").equals(numeroAnt)) {
            setDocumentoFromSerieNumero();
        } else {
            numeroIns = false;
        }
        // The entry, breakdown and schedule are written after the row exists, because they use its
        // final key.
        if (insertarAsiento) {
            generarAsiento(desglose);
        }
        if (desglose != null) {
            checkParent(desglose);
        }
        if (insertarCyP) {
            insertarCyP(cobrosPagos);
        }
        // ASIENTO and DOCUMENTO were set after super.insert stored the row, so a separate update
        // writes them back.
        if (insertarAsiento || numeroIns) {
            hasChanges();
        }
    }

    /**
     * Writes ASIENTO and DOCUMENTO of the current row to the stored row found by ANYO, SERIE and
     * NUMERO; if no row matches, a SQLException without a message is thrown.
     */
    private void hasChanges() throws SQLException {
        if (stmtUpdateAsiento == null) {
            stmtUpdateAsiento = prepareStatement("UPDATE " + getTable()
                    + " SET ASIENTO=?,DOCUMENTO=? " + "WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        SQLRow row = getRow();
        int columnIndex = 1;
        stmtUpdateAsiento.setObject(columnIndex++, row.get("ASIENTO"));
        stmtUpdateAsiento.setObject(columnIndex++, row.get("DOCUMENTO"));
        stmtUpdateAsiento.setObject(columnIndex++, row.get("ANYO"));
        stmtUpdateAsiento.setObject(columnIndex++, row.get("SERIE"));
        stmtUpdateAsiento.setObject(columnIndex++, row.get("NUMERO"));
        if (stmtUpdateAsiento.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    
    @Override
    public void update() throws SQLException {
        // Same additional parameter layout as insert, but without the payment-term list; payments
        // are rebuilt from the DFPAGO1 and DFPAGO2 columns of the row.
        Iterator it = ((XArray) getAdditionalParameter()).iterator();
        boolean insertarAsiento = ((Boolean) it.next()).booleanValue();
        boolean insertarCyP = ((Boolean) it.next()).booleanValue();
        XArray desglose = it.hasNext() ? (XArray) it.next() : null;
        assert !it.hasNext();
        fetchAutoId(getRow());
        validateRow();
        // The lock date is checked on both the old and the new row, so a record can neither leave
        // nor enter a locked period; both checks use the series flags loaded for the new row.
        validateFechaBloqueo(getRowAnt());
        validateFechaBloqueo(getRow());
        checkNotDiferidoFinalizado();
        // Existing breakdown lines are always removed; they are written again only when a
        // breakdown is supplied.
        insertRow();
        if (desglose != null) {
            checkParent(desglose);
        }
        // The old entry is deleted and the new one generated before super.update, so the ASIENTO
        // set by generarAsiento is stored with the row.
        if (insertarAsiento) {
            SQLRow rowAnt = getRowAnt();
            if (!rowAnt.isNull("ASIENTO")) {
                deleteAsiento(rowAnt.getInteger("ASIENTO"));
            }
            generarAsiento(desglose);
        }
        super.update();
        // Receipts or payments are deleted under the old key and inserted again from the values of
        // the new row.
        if (insertarCyP) {
            borrarCyP();
            insertarCyP(null);
        }
    }

    
    @Override
    public void delete() throws SQLException {
        // The series is loaded from the old row because validateFechaBloqueo and
        // checkDeleteDiferido read tipoFactura; the full row validation does not run on delete.
        SQLRow rowAnt = getRowAnt();
        fetchAutoId(rowAnt);
        loadSerie(rowAnt);
        validateFechaBloqueo(rowAnt);
        checkDeleteDiferido();
        borrarCyP();
        // Document records are removed in the database first, and the returned list is kept so
        // that files are deleted only after the row and its entry are gone.
        List documentos = selectByKey(rowAnt);
        super.delete();
        if (!rowAnt.isNull("ASIENTO")) {
            deleteAsiento(rowAnt.getInteger("ASIENTO"));
        }
        docs.deleteFiles(documentos);
    }

    /**
     * Creates the FRM_DOCS helper on first use, removes the document records linked to this table
     * and key, and returns the list that deleteFiles later receives.
     */
    private List selectByKey(SQLRow rowAnt) throws SQLException {
        if (docs == null) {
            docs = new FRM_DOCS();
            docs.init(this);
        }
        return docs.deleteDocs(getTable(),
                               getKey(),
                               rowAnt.get("ANYO"),
                               rowAnt.get("SERIE"),
                               rowAnt.get("NUMERO"));
    }

    /**
     * Clears every per-row series value so that nothing carries over from the previous operation,
     * then loads the cached VAT parameters and the contact's cash-criterion and withholding data.
     */
    private void fetchAutoId(SQLRow row) throws SQLException {
        isp = null;
        dua = null;
        exento = null;
        tipoOperacion = null;
        tipoFactura = null;
        importeDua = null;
        loadColumns();
        loadContactAccounts(row);
    }

    /**
     * Reads the single PARIVA row with CODIGO=1. The cache test relies on conNegSop, the last
     * field assigned, so a null CONNEGS value makes the query run again on each call.
     */
    private void loadColumns() throws SQLException {
        // The VAT parameters are read once and kept
        if (conNegSop != null) {
            return;
        }
        PreparedStatement stmt = prepareStatement("SELECT DPPAGOR,DPPAGOS,GASFINR,GASFINS,"
                + "RETFISR,RETFISS,IVARECC,IVAIMPORT,INTRAREP,INTRASOP,"
                + "ISPRNACION,ISPRIMPORT,ISPRINTRA,ISPSNACION,ISPSIMPORT,ISPSINTRA,"
                + "DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS,"
                + "REQUIV,ERRNUMR,AVINUMS,FECHABLOQ "
                + "FROM PARIVA WHERE CODIGO=1");
        ResultSet rs = stmt.executeQuery();
        rs.next();
        cuentaDpPagoRep = rs.getString("DPPAGOR");
        cuentaDpPagoSop = rs.getString("DPPAGOS");
        cuentaGastosFinRep = rs.getString("GASFINR");
        cuentaGastosFinSop = rs.getString("GASFINS");
        cuentaRetencionRep = rs.getString("RETFISR");
        cuentaRetencionSop = rs.getString("RETFISS");
        cuentaIvaRecargo = rs.getString("IVARECC");
        cuentaIvaImportacion = rs.getString("IVAIMPORT");
        cuentaIntraRep = rs.getString("INTRAREP");
        cuentaIntraSop = rs.getString("INTRASOP");
        cuentaIspRNacion = rs.getString("ISPRNACION");
        cuentaIspRImport = rs.getString("ISPRIMPORT");
        cuentaIspRIntra = rs.getString("ISPRINTRA");
        cuentaIspSNacion = rs.getString("ISPSNACION");
        cuentaIspSImport = rs.getString("ISPSIMPORT");
        cuentaIspSIntra = rs.getString("ISPSINTRA");
        // Nullable integer columns are read with getObject, so a missing journal or concept stays
        // null instead of 0.
        diarioRep = (Integer) rs.getObject("DIARIOR");
        diarioSop = (Integer) rs.getObject("DIARIOS");
        conPosRep = (Integer) rs.getObject("CONPOSR");
        conNegRep = (Integer) rs.getObject("CONNEGR");
        conPosSop = (Integer) rs.getObject("CONPOSS");
        conNegSop = (Integer) rs.getObject("CONNEGS");
        requiereEquivalencia = rs.getBoolean("REQUIV");
        errorNumRep = rs.getBoolean("ERRNUMR");
        avisoNumSop = rs.getBoolean("AVINUMS");
        fechaBloqueo = (XDate) rs.getObject("FECHABLOQ");
        stmt.close();
    }

    /**
     * Creates the journal-entry helper on first use and, once per instance, loads the accounts for
     * three rates from IVATIPOS.
     */
    private void initResult() throws SQLException {
        if (asientos == null) {
            asientos = new FRM_ASIENTOS();
            asientos.init(this);
        }
        if (cuentasIvaRep == null) {
            // Rows with CODIGO above 1 are taken in CODIGO order, and the first three fill
            // positions 0, 1 and 2. Columns are read by position, in the order of the SELECT.
            PreparedStatement stmt = prepareStatement("SELECT CIVAR,CIVAS,CRECR,CRECS,"
                                                      + "CIVARD,CIVASD "
                                                      + "FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>1");
            ResultSet rs = stmt.executeQuery();
            cuentasIvaRep = new String[3];
            cuentasIvaSop = new String[3];
            cuentasRecargoRep = new String[3];
            cuentasRecargoSop = new String[3];
            cuentasIvaDiferidoRep = new String[3];
            cuentasIvaDiferidoSop = new String[3];
            for (int tipo = 0; tipo < 3; tipo++) {
                int i = 1;
                rs.next();
                cuentasIvaRep[tipo] = rs.getString(i++);
                cuentasIvaSop[tipo] = rs.getString(i++);
                cuentasRecargoRep[tipo] = rs.getString(i++);
                cuentasRecargoSop[tipo] = rs.getString(i++);
                cuentasIvaDiferidoRep[tipo] = rs.getString(i++);
                cuentasIvaDiferidoSop[tipo] = rs.getString(i++);
            }
            stmt.close();
        }
    }

    /**
     * Reads the series of the given row from IVASREP or IVASSOP and enforces the series rules. It
     * must run before any code that reads tipoFactura, tipoOperacion, exento, isp or dua.
     */
    private void loadSerie(SQLRow row) throws SQLException {
        String tablaSerie = insertLine() ? "IVASREP" : "IVASSOP";
        if (stmtSerie == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT EXENTO,TIPOFAC,TIPOREG,TIPOPER");
            if (!insertLine()) {
                sb.append(",ISP,DUA");
            }
            sb.append(" FROM " + tablaSerie + " WHERE CODIGO=?");
            stmtSerie = prepareStatement(sb.toString());
        }
        stmtSerie.setObject(1, row.get("SERIE"));
        ResultSet rs = stmtSerie.executeQuery();
        rs.next();
        if (!insertLine()) {
            isp = (Boolean) rs.getObject("ISP");
            dua = (Boolean) rs.getObject("DUA");
        }
        exento = rs.getBoolean("EXENTO");
        tipoFactura = rs.getString("TIPOFAC");
        tipoOperacion = rs.getString("TIPOPER");
        String tipoReg = rs.getString("TIPOREG");
        // A deferred series (type D) is rejected when its TIPOREG is not V for IVAREP (C for
        // IVASOP) and its TIPOPER is also not N.
        if (tipoFactura.equals("D")) {
            if (insertLine() && !tipoReg.equals("V") && !tipoOperacion.equals("N")) {
                throw new SQLException("La serie diferida debe ser de tipo venta nacional.");
            }
            if (!insertLine() && !tipoReg.equals("C") && !tipoOperacion.equals("N")) {
                throw new SQLException("La serie diferida debe ser de tipo compra/gasto nacional.");
            }
        }
        // Types R and X require RECTIFD. Any other type must leave RECTIFD null; a value raises a
        // SQLException without a message.
        if (tipoFactura.equals("R") || tipoFactura.equals("X")) {
            if (row.isNull("RECTIFD")) {
                throw new SQLException("El documento de la factura rectificada no puede ser nulo.");
            }
        } else {
            if (!row.isNull("RECTIFD")) {
                throw new SQLException();
            }
        }
        // criterioCaja can only be true for IVASOP, the only case in which isp is read from the
        // series, so isp is unboxed only there.
        if (criterioCaja) {
            if (tipoFactura.equals("D")) {
                throw new SQLException("El régimen especial del criterio de caja no admite IVA diferido.");
            }
            if (tipoReg.equals("I")) {
                throw new SQLException("El régimen especial del criterio de caja no admite op. intracomunitarias.");
            }
            if (!tipoOperacion.equals("N")) {
                throw new SQLException("El régimen especial del criterio de caja sólo admite op. nacionales.");
            }
            if (isp) {
                throw new SQLException("El régimen especial del criterio de caja no admite inversiones del sujeto pasivo.");
            }
        }
    }

    /**
     * Adds one line to the entry whose code is held in ASIENTO of the current row, dated with
     * FECHAREG; esDebe picks the side and imputacion is stored as given.
     */
    private void insertApunte(int linea, String cuenta, Integer concepto, String documento,
            String contrapartida, boolean esDebe, BigDecimal valor,
            String imputacion) throws SQLException {
        if (apuntes == null) {
            apuntes = new FRM_APUNTES();
            apuntes.init(this);
        }
        SQLRow row = getRow();
        apuntes.configure();
        SQLRow rowApu = apuntes.getRow();
        rowApu.set("ASIENTO", row);
        rowApu.set("LINEA", Integer.valueOf(linea));
        rowApu.set("FECHA", row, "FECHAREG");
        rowApu.set("CUENTA", cuenta);
        rowApu.set("CONCEP", concepto);
        rowApu.set("DOCUM", documento);
        rowApu.set("CONTRAP", contrapartida);
        rowApu.set("ESDEBE", Boolean.valueOf(esDebe));
        rowApu.set("VALOR", valor);
        rowApu.set("IMPUTACION", imputacion);
        apuntes.insert();
    }

    /**
     * Converts an amount column with the row's CAMBIO. When CAMBIO equals 1 by value (so 1.00
     * counts), the stored amount is returned unchanged. Otherwise it is multiplied by CAMBIO and
     * rounded half-up to 2 decimals; for example, 33.33 × 1.1 = 36.663 becomes 36.66.
     */
    private BigDecimal dispatch(String columnaMoneda) {
        SQLRow row = getRow();
        BigDecimal cambio = row.getBigDecimal("CAMBIO");
        if (cambio.compareTo(CTES.UNO) == 0) {
            return row.getBigDecimal(columnaMoneda);
        } else {
            return row.getBigDecimal(columnaMoneda).multiply(cambio).setScale(2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Returns a quota. When CAMBIO is 1, the stored quota column is used as entered. Otherwise the
     * quota is recomputed from the converted base and the percentage; for example, base 100.00 at
     * CAMBIO 1.1 and rate 21 gives 110.00 × 21 / 100 = 23.10.
     */
    private BigDecimal setParentTable(String columnaMoneda, String columnaPorcentaje, String columnaImporte) {
        SQLRow row = getRow();
        if (row.getBigDecimal("CAMBIO").compareTo(CTES.UNO) == 0) {
            return row.getBigDecimal(columnaImporte);
        } else {
            return dispatch(columnaMoneda).multiply(row.getBigDecimal(columnaPorcentaje))
                    .divide(CTES.CIEN, 2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Builds the document text used for IVASOP entry lines and payments: SERIE.NUMERO, then a
     * space and DOCUMENTO when present, cut to 20 characters. For example, series A, number 15 and
     * document F-77 give A.15 F-77.
     */
    private String checkChildKeys() {
        SQLRow row = getRow();
        StringBuilder sb = new StringBuilder(9);
        sb.append(row.get("SERIE"));
        sb.append('.');
        sb.append(row.get("NUMERO"));
        String documento = row.getString("DOCUMENTO");
        if (documento != null) {
            sb.append(' ');
            sb.append(documento);
        }
        return sb.length() > 20 ? sb.substring(0, 20) : sb.toString();
    }

    /**
     * Deletes all breakdown lines of the current key from IVADREP or IVADSOP; deleting zero lines
     * is accepted.
     */
    private void insertRow() throws SQLException {
        if (stmtDeleteDesglose == null) {
            String tabla = insertLine() ? "IVADREP" : "IVADSOP";
            stmtDeleteDesglose = prepareStatement("DELETE FROM " + tabla
                    + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        SQLRow row = getRow();
        int columnIndex = 1;
        stmtDeleteDesglose.setObject(columnIndex++, row.get("ANYO"));
        stmtDeleteDesglose.setObject(columnIndex++, row.get("SERIE"));
        stmtDeleteDesglose.setObject(columnIndex++, row.get("NUMERO"));
        stmtDeleteDesglose.executeUpdate();
    }

    /**
     * Stores the breakdown list as lines numbered 1, 2, 3 and so on; account, imputation and
     * amount come from positions 0, 1 and 2 of each line.
     */
    private void checkParent(XArray desglose) throws SQLException {
        if (stmtInsertDesglose == null) {
            String tabla = insertLine() ? "IVADREP" : "IVADSOP";
            stmtInsertDesglose = prepareStatement("INSERT INTO " + tabla + "(ANYO,SERIE,NUMERO,"
                    + "CODIGO,CUENTA,IMPUTACION,IMPORTE) VALUES (?,?,?,?,?,?,?)");
        }
        SQLRow row = getRow();
        int indice = 1;
        stmtInsertDesglose.setObject(indice++, row.get("ANYO"));
        stmtInsertDesglose.setObject(indice++, row.get("SERIE"));
        stmtInsertDesglose.setObject(indice++, row.get("NUMERO"));
        // Key parameters 1 to 3 stay bound across executions; only parameters 4 to 7 are rebound
        // for each line.
        int start = indice;
        int codigo = 1;
        for (Iterator it = desglose.iterator(); it.hasNext();) {
            indice = start;
            XArray linea = (XArray) it.next();
            stmtInsertDesglose.setObject(indice++, Integer.valueOf(codigo++));            
            stmtInsertDesglose.setObject(indice++, linea.get(0));
            stmtInsertDesglose.setObject(indice++, linea.get(1));
            stmtInsertDesglose.setObject(indice++, linea.get(2));
            stmtInsertDesglose.executeUpdate();
        }
    }

    /**
     * Adds up the per-rate amounts, starting from CTES.CERO.
     */
    private BigDecimal sumDecimals(BigDecimal[] array) {
        BigDecimal resultado = CTES.CERO;
        for (BigDecimal decimal : array) {
            resultado = resultado.add(decimal);
        }
        return resultado;
    }

    /**
     * Returns true for IVAREP and false for IVASOP; any other table throws AssertionError.
     */
    private boolean insertLine() {
        String table = getTable();
        if (table.equals("IVAREP")) {
            return true;
        } else if (table.equals("IVASOP")) {
            return false;
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Builds the journal entry for the current row. A breakdown is required even when the entry
     * turns out to be empty.
     */
    private void generarAsiento(XArray desglose) throws SQLException {
        if (desglose == null) {
            throw new SQLException("No se ha definido el desglose de bases.");
        }
        SQLRow row = getRow();
        BigDecimal[] bim = new BigDecimal[3];
        BigDecimal[] recBim = new BigDecimal[3];
        BigDecimal[] impIva = new BigDecimal[3];
        BigDecimal[] impRec = new BigDecimal[3];
        // All amounts are converted with CAMBIO first, so the entry balances in converted values;
        // quotas come from setParentTable.
        for (int tipo = 1; tipo <= 3; tipo++) {
            bim[tipo - 1] = dispatch("IVABIM" + tipo);
            recBim[tipo - 1] = dispatch("RECBIM" + tipo);
            impIva[tipo - 1] = setParentTable("IVABIM" + tipo, "IVAPOR" + tipo, "IVAIMP" + tipo);
            impRec[tipo - 1] = setParentTable("RECBIM" + tipo, "RECPOR" + tipo, "RECIMP" + tipo);            
        }
        // This local exento holds the exempt base amount and hides the Boolean field of the same
        // name.
        BigDecimal exento = dispatch("BASEEX");
        BigDecimal dpPago = dispatch("PRONPAGO");
        BigDecimal gasFin = dispatch("GASTOSF");
        BigDecimal retfis = setParentTable("BASERET", "PORRET", "IMPRET");
        BigDecimal totalBim = sumDecimals(bim);
        BigDecimal totalIva = sumDecimals(impIva);
        BigDecimal totalRecBim = sumDecimals(recBim);
        BigDecimal totalRecImp = sumDecimals(impRec);
        // Bases booked on the contact line before quotas: taxed bases plus the exempt base plus
        // financial costs minus withholding; for example, 100 + 20 + 5 − 15 = 110.
        BigDecimal totalBases = totalBim.add(exento).add(gasFin).subtract(retfis);
        boolean insertLine = insertLine();
        // Only IVASOP without the equivalence requirement adds the surcharge base to the bases.
        // Otherwise surcharge quotas get their own lines or join the self-charged pairs.
        boolean contabilizaCuotaRecargo = !requiereEquivalencia && !insertLine;
        if (contabilizaCuotaRecargo) {
            totalBases = totalBases.add(totalRecBim);
        }
        BigDecimal totalAsiento = totalBases.add(totalIva).add(totalRecImp);
        // A zero total means no entry: ASIENTO is cleared and nothing is posted, which also skips
        // the breakdown balance check below.
        if (totalAsiento.signum() == 0) {
            row.setNull("ASIENTO");
            return;
        }
        initResult();
        // For IVAREP, the contact, prompt-payment and withholding lines go to debit and the
        // breakdown, cost and quota lines to credit. IVASOP swaps the two sides, and type X swaps
        // them again.
        boolean debeIva = insertLine;
        boolean debeOtros = !insertLine;
        boolean rectificativa = tipoFactura.equals("X");
        boolean diferido = tipoFactura.equals("D");
        if (rectificativa) {
            debeIva = !debeIva;
            debeOtros = !debeOtros;
        }
        String[] cuentasIva = cuentasIvaRep;
        String[] cuentasIvaContrapartida = cuentasIvaSop;
        // Deferred invoices use the deferred rate accounts, which must be defined for every rate
        // with a non-zero quota.
        if (diferido) {
            cuentasIva = cuentasIvaDiferidoRep;
            cuentasIvaContrapartida = cuentasIvaDiferidoSop;
            checkCuentasDiferido(impIva);
        }
        asientos.configure();
        SQLRow rowAsiento = asientos.getRow();
        // The entry is inserted with whatever code ASIENTO already holds, and the code it ends up
        // with is copied back into the row.
        rowAsiento.set("CODIGO", row.get("ASIENTO"));
        rowAsiento.set("FECHA", row.get("FECHAREG"));
        rowAsiento.set("DIARIO", insertLine ? diarioRep : diarioSop);
        asientos.insert();
        row.set("ASIENTO", rowAsiento.get("CODIGO"));
        String cuentaContrapartida = updateRow();
        // A negative total picks the register's negative concept; any other total picks the
        // positive one.
        Integer conceptoApu = totalAsiento.signum() < 0
                ? (insertLine ? conNegRep : conNegSop) : (insertLine ? conPosRep : conPosSop);
        // IVAREP lines carry DOCUMENTO; IVASOP lines carry the SERIE.NUMERO text from
        // checkChildKeys.
        String documentoApu = insertLine ? row.getString("DOCUMENTO") : checkChildKeys();
        int linea = 1;
        // Under ISP or an intra-community purchase the quota is self-charged, so the contact line
        // carries only the bases; otherwise it carries the full total.
        BigDecimal importeContrapartida = isSameOrderKey() ? totalBases : totalAsiento;
        if (importeContrapartida.signum() != 0) {
            String contrapartida = null;
            // The contact line names a counterpart account only when the breakdown has exactly one
            // line.
            if (desglose.size() == 1) {
                contrapartida = (String) ((XArray) desglose.get(0)).get(0);
            }
            insertApunte(linea++, cuentaContrapartida, conceptoApu, documentoApu, contrapartida, debeIva, importeContrapartida, null);
        }
        // saldo starts at the amount the breakdown must cover, and each non-zero breakdown line
        // subtracts its amount. For example, bases 100, exempt 20 and prompt-payment 0 give 120,
        // and lines of 70 and 50 leave 0. Any remainder aborts the operation.
        BigDecimal saldo = exento.add(dpPago).add(totalBim);
        if (contabilizaCuotaRecargo) {
            saldo = saldo.add(totalRecBim);
            if (!isSameOrderKey()) {
                saldo = saldo.add(totalRecImp);
            }
        }
        for (Iterator it = desglose.iterator(); it.hasNext();) {
            XArray linea2 = (XArray) it.next();
            String cuentaDesglose = (String) linea2.get(0);
            String imputacion = (String) linea2.get(1);
            BigDecimal importe = (BigDecimal) linea2.get(2);
            if (importe.signum() != 0) {
                saldo = saldo.subtract(importe);
                insertApunte(linea++, cuentaDesglose, conceptoApu, documentoApu, cuentaContrapartida, debeOtros, importe, imputacion);
            }
        }
        if (saldo.signum() != 0) {
            throw new SQLException("La suma de los importes de las cuentas del desglose no coincide con la base imponible. Resto: " + saldo);
        }
        // The customer lookup must run before the account getters below, because for IVAREP they
        // read its columns.
        if (insertLine) {
            deleteLine();
        }
        // Prompt-payment discount, financial costs and withholding each add a line only when
        // non-zero. Each uses the contact's own account when one is set and the PARIVA default
        // otherwise.
        if (dpPago.signum() != 0) {
            insertApunte(linea++, refreshPrevious(), conceptoApu, documentoApu, cuentaContrapartida, debeIva, dpPago, null);
        }
        if (gasFin.signum() != 0) {
            insertApunte(linea++, checkConflicts(), conceptoApu, documentoApu, cuentaContrapartida, debeOtros, gasFin, null);
        }
        if (retfis.signum() != 0) {
            insertApunte(linea++, finishDelete(), conceptoApu, documentoApu, cuentaContrapartida, debeIva, retfis, null);
        }
        // ISP and intra-community purchases post each rate's quota twice: debit on the input-side
        // account and credit on the output-side account. These sides are fixed and type X does not
        // swap them.
        if (isSameOrderKey()) {
            String cuentaRepercutido;
            String cuentaSoportado;
            if (updateLine()) {
                if ("I".equals(tipoOperacion)) {
                    cuentaRepercutido = cuentaIspRIntra;
                    cuentaSoportado = cuentaIspSIntra;
                } else if ("X".equals(tipoOperacion)) {
                    cuentaRepercutido = cuentaIspRImport;
                    cuentaSoportado = cuentaIspSImport;
                } else {
                    assert "N".equals(tipoOperacion);
                    cuentaRepercutido = cuentaIspRNacion;
                    cuentaSoportado = cuentaIspSNacion;
                }
            } else {
                assert deleteRow();
                cuentaRepercutido = cuentaIntraRep;
                cuentaSoportado = cuentaIntraSop;
            }
            for (int tipo = 0; tipo < 3; tipo++) {
                BigDecimal importe = impIva[tipo];
                // When the surcharge is not counted in the bases, its quota is added to the same
                // self-charged pair.
                if (!contabilizaCuotaRecargo) {
                    importe = importe.add(impRec[tipo]);
                }
                if (importe.signum() != 0) {
                    insertApunte(linea++, cuentaSoportado, conceptoApu, documentoApu, cuentaRepercutido, true, importe, null);
                    insertApunte(linea++, cuentaRepercutido, conceptoApu, documentoApu, cuentaSoportado, false, importe, null);
                }
            }
        } else {
            // Ordinary case: one quota line per non-zero rate. Under cash criterion, IVASOP posts
            // every rate to the single IVARECC account.
            for (int tipo = 0; tipo < 3; tipo++) {
                if (impIva[tipo].signum() != 0) {
                    String cuenta = insertLine ? cuentasIva[tipo] :
                            (criterioCaja ? cuentaIvaRecargo : cuentasIvaContrapartida[tipo]);
                    insertApunte(linea++, cuenta, conceptoApu, documentoApu, cuentaContrapartida, debeOtros, impIva[tipo], null);
                }
            }
            // Surcharge quotas get their own lines only when they are not already counted in the
            // bases.
            if (!contabilizaCuotaRecargo) {
                for (int tipo = 0; tipo < 3; tipo++) {
                    if (impRec[tipo].signum() != 0) {
                        String cuenta = insertLine ? cuentasRecargoRep[tipo] : cuentasRecargoSop[tipo];
                        insertApunte(linea++, cuenta, conceptoApu, documentoApu, cuentaContrapartida, debeOtros, impRec[tipo], null);
                    }
                }
            }
        }
        // An IVASOP row linked to a DUA posts the referenced DUA quotas as a pair between the
        // contact and the import VAT account; this amount is the unconverted DUAIMP sum.
        if (!insertLine() && importeDua != null && importeDua.signum() != 0) {
            if (cuentaIvaImportacion == null) {
                throw new SQLException("No se ha definido la cuenta de IVA de importación.");
            }
            insertApunte(linea++, cuentaContrapartida, conceptoApu, documentoApu, cuentaIvaImportacion, debeIva, importeDua, null);
            insertApunte(linea++, cuentaIvaImportacion, conceptoApu, documentoApu, cuentaContrapartida, debeOtros, importeDua, null);
        }
    }

    /**
     * Rates are reported 1-based in the message, so position 0 is rate 1.
     */
    private void checkCuentasDiferido(BigDecimal[] impIva) throws SQLException {
        String[] cuentas = insertLine() ? cuentasIvaDiferidoRep : cuentasIvaDiferidoSop;
        for (int tipo = 0; tipo < 3; tipo++) {
            if (impIva[tipo].signum() != 0 && cuentas[tipo] == null) {
                throw new SQLException("No se ha definido la cuenta de IVA diferido en el tipo " + (tipo + 1) + ".");
            }
        }
    }

    /**
     * Creates the journal-entry helper on first use, loads the entry by its code, and deletes it.
     */
    private void deleteAsiento(Integer asiento) throws SQLException {
        if (asientos == null) {
            asientos = new FRM_ASIENTOS();
            asientos.init(this);
        }
        asientos.configure();
        asientos.select(asiento);
        asientos.delete();
    }

    /**
     * Returns the ledger account of the row's contact from CONTACTOS, looked up by CONTIP and
     * CONCOD.
     */
    private String updateRow() throws SQLException {
        if (stmtContacto == null) {
            stmtContacto = prepareStatement("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
        }
        SQLRow row = getRow();
        stmtContacto.setObject(1, row.get("CONTIP"));
        stmtContacto.setObject(2, row.get("CONCOD"));
        ResultSet rs = stmtContacto.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    /**
     * True when the quota is self-charged: the series has ISP set, or the row is an IVASOP row
     * with operation type I.
     */
    private boolean isSameOrderKey() {
        return updateLine() || deleteRow();
    }

    /**
     * isp is null for IVAREP rows, so they never count as ISP.
     */
    private boolean updateLine() {
        return isp == null ? false : isp.booleanValue();
    }

    /**
     * True only for IVASOP rows with TIPOPER I; it reads tipoOperacion, so loadSerie must have run
     * first.
     */
    private boolean deleteRow() {
        return !insertLine() && tipoOperacion.equals("I");
    }

    /**
     * Runs the customer lookup by CONCOD once per entry; refreshPrevious, checkConflicts and
     * finishDelete then read its columns for IVAREP.
     */
    private void deleteLine() {
        if (queryCliente == null) {
            queryCliente = newQuery("SELECT CURETFIS,CUDPPAGO,CUGASFIN FROM CLIENTES WHERE CODIGO=?");
        }
        queryCliente.set(1, getRow().get("CONCOD"));
        queryCliente.run();
    }

    /**
     * Prompt-payment account: the customer's CUDPPAGO if set, otherwise DPPAGOR from PARIVA;
     * IVASOP always uses DPPAGOS.
     */
    private String refreshPrevious() {
        if (insertLine()) {
            String cuenta = queryCliente.getString("CUDPPAGO");
            return cuenta == null ? cuentaDpPagoRep : cuenta;
        } else {
            return cuentaDpPagoSop;
        }
    }

    /**
     * Financial cost account, chosen the same way from CUGASFIN, GASFINR and GASFINS.
     */
    private String checkConflicts() {
        if (insertLine()) {
            String cuenta = queryCliente.getString("CUGASFIN");
            return cuenta == null ? cuentaGastosFinRep : cuenta;
        } else {
            return cuentaGastosFinSop;
        }
    }

    /**
     * Withholding account: for IVAREP the customer's CURETFIS or else RETFISR; for IVASOP the
     * supplier's or creditor's RETCUENTA or else RETFISS.
     */
    private String finishDelete() {
        if (insertLine()) {
            String cuenta = queryCliente.getString("CURETFIS");
            return cuenta == null ? cuentaRetencionRep : cuenta;
        } else {
            return cuentaRetencionCliente == null ? cuentaRetencionSop : cuentaRetencionCliente;
        }
    }

    /**
     * For IVASOP, CONTIP P reads PROVEEDORES and A reads ACREEDORES; any other contact type is
     * rejected with a SQLException without a message.
     */
    private void loadContactAccounts(SQLRow row) throws SQLException {
        if (insertLine()) {
            criterioCaja = false;
            cuentaRetencionCliente = null;
        } else {
            Object contip = row.get("CONTIP");
            PreparedStatement stmt;
            if (contip.equals("P")) {
                if (stmtProveedor == null) {
                    stmtProveedor = prepareStatement("SELECT RECC,RETCUENTA FROM PROVEEDORES WHERE CODIGO=?");
                }
                stmt = stmtProveedor;
            } else if (contip.equals("A")) {
                if (stmtAcreedor == null) {
                    stmtAcreedor = prepareStatement("SELECT RECC,RETCUENTA FROM ACREEDORES WHERE CODIGO=?");
                }
                stmt = stmtAcreedor;
            } else {
                throw new SQLException();
            }
            stmt.setObject(1, row.get("CONCOD"));
            ResultSet rs = stmt.executeQuery();
            rs.next();
            criterioCaja = rs.getBoolean("RECC");
            cuentaRetencionCliente = rs.getString("RETCUENTA");
        }
    }

    /**
     * Rejects rows whose registration date is on or before the lock date from PARIVA. For example,
     * with the lock on the 31st, a date on the 31st is blocked and the next day passes. Deferred
     * invoices are not checked.
     */
    private void validateFechaBloqueo(SQLRow row) throws SQLException {
        if (tipoFactura.equals("D")) {
            return;
        }
        boolean rectificativa = tipoOperacion.equals("X");
        // For IVASOP rows with TIPOPER X in a DUA series, the DUA registration date is checked
        // instead of FECHAREG. The short-circuit keeps dua from being unboxed for IVAREP.
        XDate fechaReg = row.getDate(!insertLine() && rectificativa && dua.booleanValue() ? "DUAFECHAREG" : "FECHAREG");
        // A missing date is expected only in that DUA case, and then the check is skipped.
        if (fechaReg == null) {
            assert rectificativa;
            return;
        }
        if (fechaBloqueo != null && fechaReg != null && fechaBloqueo.compareTo(fechaReg) >= 0) {
            throw new SQLException("El registro de IVA está bloqueado hasta la fecha '" +
                    fechaBloqueo.getDMY() + "'.");
        }
    }

    /**
     * Always checks the fiscal year, then checks the date order within the series except for
     * deferred rows and rows with TIPOPER X.
     */
    private void closeChecked() throws SQLException {
        validateEjercicio();
        if (tipoFactura.equals("D") || tipoOperacion.equals("X")) {
            return;
        }
        try {
            validateOrdenFechas();
        } catch (SQLException ex) {
            if (insertLine()) {
                if (errorNumRep) {
                    throw ex;
                }
                getResult().set("ERRORFECHA", ex.getMessage());
            } else {
                if (avisoNumSop) {
                    getResult().set("ERRORFECHA", ex.getMessage());
                }
            }
        }
    }

    /**
     * The fiscal year that GET_EJERCICIO computes from FECHAREG must equal ANYO.
     */
    private void validateEjercicio() throws SQLException {
        SQLRow row = getRow();
        int anyo = row.getInt("ANYO");
        XDate fecha = row.getDate("FECHAREG");
        if (ejercicio == null) {
            ejercicio = new GET_EJERCICIO();
            ejercicio.init(this);
        }
        if (anyo != ejercicio.run(fecha).intValue()) {
            throw new SQLException("La fecha de registro '" + fecha.getDMY() + "' no corresponde al ejercicio " + anyo);
        }
    }

    /**
     * Compares FECHAREG with the dates of neighbouring numbers in the same year and series, and
     * throws with the allowed range when the date falls outside it.
     */
    private void validateOrdenFechas() throws SQLException {
        if (stmtFechaPrevia == null) {
            stmtFechaPrevia = prepareStatement("SELECT FECHAREG FROM " + getTable()
                    + " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?");
            // Only the first row of each query is read, so the fetch size is 1.
            stmtFechaPrevia.setFetchSize(1);
            stmtFechaSiguiente = prepareStatement("SELECT FECHAREG FROM " + getTable()
                    + " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC INDEX ANYO=?,SERIE=?,NUMERO>?");
            stmtFechaSiguiente.setFetchSize(1);
        }
        boolean mal = false;
        XDate fechaAnterior = null;
        XDate fechaSiguiente = null;
        SQLRow row = getRow();
        Integer anyo = row.getInteger("ANYO");
        String serie = row.getString("SERIE");
        Integer numero = row.getInteger("NUMERO");
        XDate fecha = row.getDate("FECHAREG");
        stmtFechaSiguiente.setObject(1, anyo);
        stmtFechaSiguiente.setObject(2, serie);
        // The first row of the descending query, bound to NUMERO − 1, is taken as the preceding
        // record. With no number yet, Integer.MAX_VALUE is bound instead, so the search starts
        // above every existing number.
        stmtFechaSiguiente.setObject(3, Integer.valueOf(numero == null ? Integer.MAX_VALUE : numero.intValue() - 1));
        ResultSet rs = stmtFechaSiguiente.executeQuery();
        if (rs.next()) {
            fechaAnterior = (XDate) rs.getDate(1);
            if (fechaAnterior.compareTo(fecha) > 0) {
                mal = true;
            }
        }
        // A following record is looked up only when the row already has a number; the ascending
        // query bound to NUMERO + 1 supplies it.
        if (numero != null) {
            stmtFechaPrevia.setObject(1, anyo);
            stmtFechaPrevia.setObject(2, serie);
            stmtFechaPrevia.setObject(3, Integer.valueOf(numero.intValue() + 1));
            rs = stmtFechaPrevia.executeQuery();
            if (rs.next()) {
                fechaSiguiente = (XDate) rs.getDate(1);
                if (fechaSiguiente.compareTo(fecha) < 0) {
                    mal = true;
                }
            }
        }
        // The message lists whichever bounds were found, joined with y when both exist.
        if (mal) {
            StringBuilder sb = new StringBuilder("La fecha del registro debería ser ");
            if (fechaAnterior != null) {
                sb.append("mayor o igual que ");
                sb.append(fechaAnterior.getDMY());
            }
            if (fechaSiguiente != null) {
                if (fechaAnterior != null) {
                    sb.append(" y ");
                }
                sb.append("menor o igual que ");
                sb.append(fechaSiguiente.getDMY());
            }
            throw new SQLException(sb.toString());
        }
    }

    /**
     * IVASOP never derives DOCUMENTO. For IVAREP, an empty DOCUMENTO gets the literal text NULL
     * and true is returned; an existing value returns true only when it equals SERIE.NUMERO, for
     * example A.15.
     */
    private boolean assignDocumentoIfNull() {
        if (!insertLine()) {
            return false;
        }
        SQLRow row = getRow();
        String documento = row.getString("DOCUMENTO");
        if (documento == null) {
            row.set("DOCUMENTO", "NULL");
            return true;
        } else {
            return documento.equals(row.get("SERIE") + "." + row.get("NUMERO"));
        }
    }

    /**
     * Sets DOCUMENTO to SERIE.NUMERO; for example, series A and number 15 give A.15.
     */
    private void setDocumentoFromSerieNumero() {
        SQLRow row = getRow();
        row.set("DOCUMENTO", row.get("SERIE") + "." + row.get("NUMERO"));
    }

    /**
     * loadSerie must come first, because every later check reads the series flags it sets.
     */
    private void validateRow() throws SQLException {
        loadSerie(getRow());
        validateExentoBases();
        validateTickets();
        validateDua();
        validateDuaFields();
        closeChecked();
    }

    /**
     * The exempt-series test is skipped when comprobarIvaExento is false. Under cash criterion,
     * any surcharge quota is refused and at least one VAT quota must be non-zero.
     */
    private void validateExentoBases() throws SQLException {
        SQLRow row = getRow();
        if (comprobarIvaExento && exento) {
            for (int tipo = 1; tipo <= 3; tipo++) {
                if (row.getBigDecimal("IVABIM" + tipo).signum() != 0 ||
                        row.getBigDecimal("IVAIMP" + tipo).signum() != 0 ||
                        row.getBigDecimal("RECBIM" + tipo).signum() != 0 ||
                        row.getBigDecimal("RECIMP" + tipo).signum() != 0) {
                    throw new SQLException("La serie de IVA '" + row.get("SERIE") + "' sólo admite bases exentas");
                }
            }
        }
        if (criterioCaja) {
            boolean exento = true;
            for (int tipo = 1; tipo <= 3; tipo++) {
                if (row.getBigDecimal("IVAIMP" + tipo).signum() != 0) {
                    exento = false;
                }
                if (row.getBigDecimal("RECIMP" + tipo).signum() != 0) {
                    throw new SQLException("El régimen especial del criterio de caja no admite IVA no deducible.");
                }
            }
            if (exento) {
                throw new SQLException("El régimen especial del criterio de caja no admite facturas exentas.");
            }
        }
    }

    /**
     * IVAREP ticket invoices (type T) need both the first and the last ticket number.
     */
    private void validateTickets() throws SQLException {
        SQLRow row = getRow();
        if (insertLine() && tipoFactura.equals("T") && (row.isNull("TICKETINI") || row.isNull("TICKETFIN"))) {
            throw new SQLException("No se han indicado los tickets inicio y fin.");
        }
    }

    /**
     * For IVASOP rows that reference a DUA invoice in the same table: the referenced row must
     * carry a DUA number, its DUA quotas feed importeDua, and no other row may reference the same
     * DUA.
     */
    private void validateDua() throws SQLException {
        if (insertLine()) {
            return;
        }
        SQLRow row = getRow();
        if (row.isNull("TRDUANYO")) {
            return;
        }
        if (stmtDuaCheck == null) {
            stmtDuaCheck = prepareStatement("SELECT DUANUMERO,DUAIMP1+DUAIMP2+DUAIMP3 FROM " + getTable() + " WHERE "
                    + "ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int columnIndex = 1;
        stmtDuaCheck.setObject(columnIndex++, row.get("TRDUANYO"));
        stmtDuaCheck.setObject(columnIndex++, row.get("TRDUSERIE"));
        stmtDuaCheck.setObject(columnIndex++, row.get("TRDUNUMERO"));
        ResultSet rs = stmtDuaCheck.executeQuery();
        rs.next();
        if (rs.getObject("DUANUMERO") == null) {
            throw new SQLException("El transitario hace referencia a una factura sin DUA.");
        }
        importeDua = rs.getBigDecimal(2);
        if (stmtDuaTransitario == null) {
            stmtDuaTransitario = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM " + getTable() + " "
                    + "ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
        }
        columnIndex = 1;
        stmtDuaTransitario.setObject(columnIndex++, row.get("TRDUANYO"));
        stmtDuaTransitario.setObject(columnIndex++, row.get("TRDUSERIE"));
        stmtDuaTransitario.setObject(columnIndex++, row.get("TRDUNUMERO"));
        rs = stmtDuaTransitario.executeQuery();
        // The reference is accepted only when the single row using it is this row itself. On
        // insert, any existing row with that reference fails the check, because the new row is not
        // stored yet.
        if (rs.next() && (!row.get("ANYO").equals(rs.getObject("ANYO")) ||
                !row.get("SERIE").equals(rs.getObject("SERIE")) ||
                !row.get("NUMERO").equals(rs.getObject("NUMERO")) ||
                rs.next())) {
            throw new SQLException("El dua " + row.get("TRDUANYO") + "." + row.get("TRDUSERIE") + "." + row.get("TRDUNUMERO") +
                    " ya tiene asignado el transitario " + rs.getObject("ANYO") + "." + rs.getObject("SERIE") + "." + rs.getObject("NUMERO"));
        }
    }

    /**
     * Any DUA data on an IVASOP row requires a series with TIPOPER X and DUA set. It then also
     * requires a DUA number, a non-zero DUA base, a DUA date and a DUA registration date.
     */
    private void validateDuaFields() throws SQLException {
        if (insertLine()) {
            return;
        }
        SQLRow row = getRow();
        boolean desgloseDua = false;
        for (String field : new String[] { "DUABASEEX", "DUABIM1", "DUABIM2", "DUABIM3" }) {
            if (row.getBigDecimal(field).signum() != 0) {
                desgloseDua = true;
                break;
            }
        }
        if (!row.isNull("DUANUMERO") || desgloseDua || !row.isNull("DUAFECHA") || !row.isNull("DUAFECHAREG")) {
            if (!tipoOperacion.equals("X") || !dua) {
                throw new SQLException("La serie de IVA no permite introducir DUA.");
            }
            if (row.isNull("DUANUMERO") || !desgloseDua || row.isNull("DUAFECHA") || row.isNull("DUAFECHAREG")) {
                throw new SQLException("Los datos del DUA están incompletos.");
            }
        }
    }

    /**
     * An old row with DIFANYO set blocks any update, whatever its invoice type.
     */
    private void checkNotDiferidoFinalizado() throws SQLException {
        if (!getRowAnt().isNull("DIFANYO")) {
            throw new SQLException("No se puede modificar el IVA diferido finalizado.");
        }
    }

    /**
     * Deletion is blocked only for deferred invoices (type D) whose old row has DIFANYO set.
     */
    private void checkDeleteDiferido() throws SQLException {
        if (!getRowAnt().isNull("DIFANYO") && tipoFactura.equals("D")) {
            throw new SQLException("No se puede borrar el IVA diferido finalizado.");
        }
    }

    /**
     * Amount for receipts or payments, taken from the stored, unconverted columns. It adds bases,
     * exempt base and financial costs and subtracts withholding; IVASOP without equivalence adds
     * surcharge bases, and all quotas are added unless they are self-charged. For example, base
     * 100 with IVA 21 gives 121.
     */
    private BigDecimal calcTotalBases() {
        SQLRow row = getRow();
        boolean contabilizaCuotaRecargo = !insertLine() ? !requiereEquivalencia : false;
        BigDecimal importeCyP = row.getBigDecimal("IVABIM1").
                add(row.getBigDecimal("IVABIM2")).
                add(row.getBigDecimal("IVABIM3")).
                add(row.getBigDecimal("BASEEX")).
                add(row.getBigDecimal("GASTOSF")).
                subtract(row.getBigDecimal("IMPRET"));
        if (contabilizaCuotaRecargo) {
            importeCyP = importeCyP.
                    add(row.getBigDecimal("RECBIM1")).
                    add(row.getBigDecimal("RECBIM2")).
                    add(row.getBigDecimal("RECBIM3"));
        }
        if (!isSameOrderKey()) {
            importeCyP = importeCyP.add(row.getBigDecimal("IVAIMP1")).
                    add(row.getBigDecimal("IVAIMP2")).
                    add(row.getBigDecimal("IVAIMP3")).
                    add(row.getBigDecimal("RECIMP1")).
                    add(row.getBigDecimal("RECIMP2")).
                    add(row.getBigDecimal("RECIMP3"));
        }
        return importeCyP;
    }

    
    /**
     * A zero total creates nothing. Type X is negated, so 121 becomes −121, and IVASOP adds the
     * DUA quotas before the payments are created.
     */
    public void insertarCyP(XArray cobrosPagos) throws SQLException {
        BigDecimal importeCyP = calcTotalBases();
        if (importeCyP.signum() == 0) {
            return;
        }
        if (tipoFactura.equals("X")) {
            importeCyP = importeCyP.negate();
        }
        if (insertLine()) {
            insertarCobros(importeCyP, cobrosPagos);
        } else {
            if (importeDua != null) {
                importeCyP = importeCyP.add(importeDua);
            }
            insertarPagos(importeCyP, cobrosPagos);
        }
    }

    
    /**
     * Removes the schedule of the old key through the helper that matches the current table.
     */
    public void borrarCyP() throws SQLException {
        if (insertLine()) {
            borrarCobros();
        } else {
            borrarPagos();
        }
    }

    
    /**
     * Passes INSERT, the key, the customer, CAMBIO, the amount, DOCUMENTO, FECHADOC and FORMAPAGO,
     * then either the explicit payment-term list or the DFPAGO1 and DFPAGO2 columns.
     */
    public void insertarCobros(BigDecimal importe, XArray cobrosPagos) throws SQLException {
        if (cobros == null) {
            cobros = new COBROS_CALCULAR();
            cobros.init(this);
        }
        SQLRow row = getRow();
        cobrosPagosArgs.clear();
        cobrosPagosArgs.add("INSERT");
        cobrosPagosArgs.add(row.get("ANYO"));
        cobrosPagosArgs.add(row.get("SERIE"));
        cobrosPagosArgs.add(row.get("NUMERO"));
        cobrosPagosArgs.add(row.get("CONCOD"));
        cobrosPagosArgs.add(row.get("CAMBIO"));
        cobrosPagosArgs.add(importe);
        cobrosPagosArgs.add(row.get("DOCUMENTO"));
        cobrosPagosArgs.add(row.get("FECHADOC"));
        cobrosPagosArgs.add(row.get("FORMAPAGO"));
        if (cobrosPagos == null) {
            cobrosPagosArgs.add(row.get("DFPAGO1"));
            cobrosPagosArgs.add(row.get("DFPAGO2"));
        } else {
            cobrosPagosArgs.add(cobrosPagos);
        }
        cobros.run(cobrosPagosArgs);
    }

    
    /**
     * Deletes by the old row's key, so it still finds the schedule after key fields of the current
     * row have changed.
     */
    public void borrarCobros() throws SQLException {
        if (cobros == null) {
            cobros = new COBROS_CALCULAR();
            cobros.init(this);
        }
        SQLRow row = getRowAnt();
        cobrosPagosArgs.clear();
        cobrosPagosArgs.add("DELETE");
        cobrosPagosArgs.add(row.get("ANYO"));
        cobrosPagosArgs.add(row.get("SERIE"));
        cobrosPagosArgs.add(row.get("NUMERO"));
        cobros.run(cobrosPagosArgs);
    }

    
    /**
     * Same layout as insertarCobros, with CONTIP added after the key and the SERIE.NUMERO text
     * from checkChildKeys used as the document.
     */
    public void insertarPagos(BigDecimal importe, XArray cobrosPagos) throws SQLException {
        if (pagos == null) {
            pagos = new PAGOS_CALCULAR();
            pagos.init(this);
        }
        SQLRow row = getRow();
        cobrosPagosArgs.clear();
        cobrosPagosArgs.add("INSERT");
        cobrosPagosArgs.add(row.get("ANYO"));
        cobrosPagosArgs.add(row.get("SERIE"));
        cobrosPagosArgs.add(row.get("NUMERO"));
        cobrosPagosArgs.add(row.get("CONTIP"));
        cobrosPagosArgs.add(row.get("CONCOD"));
        cobrosPagosArgs.add(row.get("CAMBIO"));
        cobrosPagosArgs.add(importe);
        cobrosPagosArgs.add(checkChildKeys());
        cobrosPagosArgs.add(row.get("FECHADOC"));
        cobrosPagosArgs.add(row.get("FORMAPAGO"));
        if (cobrosPagos == null) {
            cobrosPagosArgs.add(row.get("DFPAGO1"));
            cobrosPagosArgs.add(row.get("DFPAGO2"));
        } else {
            cobrosPagosArgs.add(cobrosPagos);
        }
        pagos.run(cobrosPagosArgs);
    }

    
    /**
     * Deletes payments by the old row's key.
     */
    public void borrarPagos() throws SQLException {
        if (pagos == null) {
            pagos = new PAGOS_CALCULAR();
            pagos.init(this);
        }
        SQLRow row = getRowAnt();
        cobrosPagosArgs.clear();
        cobrosPagosArgs.add("DELETE");
        cobrosPagosArgs.add(row.get("ANYO"));
        cobrosPagosArgs.add(row.get("SERIE"));
        cobrosPagosArgs.add(row.get("NUMERO"));
        pagos.run(cobrosPagosArgs);
    }

    
    /**
     * Statements are closed and set to null, so the lazy checks prepare them again if the instance
     * is reused. Helper objects are closed but not cleared, and the cached PARIVA and IVATIPOS
     * values stay loaded.
     */
    @Override
    public void close() throws SQLException {
        super.close();
        close(stmtSerie);
        stmtSerie = null;
        close(stmtFechaPrevia);
        stmtFechaPrevia = null;
        close(stmtFechaSiguiente);
        stmtFechaSiguiente = null;
        close(stmtDeleteDesglose);
        stmtDeleteDesglose = null;
        close(stmtInsertDesglose);
        stmtInsertDesglose = null;
        close(stmtDuaCheck);
        stmtDuaCheck = null;
        close(stmtDuaTransitario);
        stmtDuaTransitario = null;
        close(stmtContacto);
        stmtContacto = null;
        close(stmtProveedor);
        stmtProveedor = null;
        close(stmtAcreedor);
        stmtAcreedor = null;
        close(queryCliente);
        queryCliente = null;
        close(stmtUpdateAsiento);
        stmtUpdateAsiento = null;
        close(ejercicio);
        close(asientos);
        close(apuntes);
        close(cobros);
        close(pagos);
        close(docs);
    }
}
