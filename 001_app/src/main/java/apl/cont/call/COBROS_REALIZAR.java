/*
 * Marks a batch of pending cobros as paid and, when asked, posts one accounting entry for all of
 * them. run stores the call's parameters in fields that the helpers read, loads the fallback
 * RCUEFIMP value, and then turns each input triple into an SQLRow. Before building a row it checks
 * the cobro against the database, marks it paid and subtracts it from the client's pending
 * balance. When generarAsiento is set and at least one row was built, insertAsientos writes the
 * entry header, a grouping record, one credit line per cobro and a closing debit line. Statements
 * and helper procedures are created on first use and kept until close.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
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

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procesamiento de los cobros.
 */
public class COBROS_REALIZAR extends SQLProcedure
{
    private PreparedStatement selectRcuefimpStatement;
    private PreparedStatement selectCobroStatement;
    private PreparedStatement updateCobroStatement;
    private PreparedStatement insertAsientoStatement;
    private PreparedStatement insertCobroGrupoStatement;

    private PAGOSPDT_ACTUALIZAR pagosPdtUpdater;
    private FRM_ASIENTOS asientosForm;
    private FRM_APUNTES apuntesForm;
    private CUENTASMOV_DISPONER cuentasMovDisponer;

    private String gestionTipo;
    private Integer gestionCodigo;
    private XDate fechaPago;
    private boolean generarAsiento;
    private String contrapartida;
    private Integer concepto;
    private String defaultRcuefimp;

    /**
     * Rows built by buildCobroRow for the current run, in input order; insertAsientos reads them,
     * and both run and close clear the list.
     */
    private ArrayList cobros = new ArrayList();

    /**
     * Layout of those rows; IMPORTE holds the amount already multiplied by CAMBIO and rounded to
     * two decimals, not the stored original-currency amount.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add( "CODIGO", Types.INTEGER );
        rowType.add( "IMPORTE", Types.DECIMAL );
        rowType.add( "DOCUMENTO", Types.CHAR );
        rowType.add( "CLIENTE", Types.INTEGER );
        rowType.add( "CUENTA", Types.CHAR );
        rowType.add( "RCUEFIMP", Types.CHAR );
    }

    /**
     * Arguments are positional: gestion type, gestion code, payment date, entry flag, concepto,
     * contrapartida, then the XArray of cobro triples.
     */
    public void run( XArray args ) throws SQLException
    {
        Iterator i = args.iterator();
        String gestionTipo = (String)i.next();
        Integer gestionCodigo = (Integer)i.next();
        XDate fechaPago = (XDate)i.next();
        boolean generarAsiento = (Boolean)i.next();
        Integer concepto = (Integer)i.next();
        String contrapartida = (String)i.next();
        XArray rows = (XArray)i.next();
        assert !i.hasNext();
        run( gestionTipo, gestionCodigo, fechaPago, generarAsiento, concepto, contrapartida, rows );
    }

    /**
     * Procesa una serie de cobros.
     * @param gestionTipo Tipo de la gestión del cobro.
     * @param gestionCodigo Código de la gestión del cobro.
     * @param fechaPago Fecha de pago.
     * @param generarAsiento True para generar un asiento contable.
     * @param concepto Concepto.
     * @param contrapartida Contrapartida.
     * @param cobros Lista de arrays de codigo/cliente/importe.
     */
    public void run( String gestionTipo, Integer gestionCodigo, XDate fechaPago,
        boolean generarAsiento, Integer concepto, String contrapartida, XArray cobros ) throws SQLException
    {
        // These must be set before any cobro is processed, because updateCobroSituacion and
        // insertApunte read them from the fields rather than from parameters.
        this.gestionTipo = gestionTipo;
        this.gestionCodigo = gestionCodigo;
        this.fechaPago = fechaPago;
        this.generarAsiento = generarAsiento;
        this.concepto = concepto;
        this.contrapartida = contrapartida;
        // Loaded before the rows are built, since buildCobroRow may copy defaultRcuefimp into a
        // row.
        loadRcuefimp();
        this.cobros.clear();
        Iterator i = cobros.iterator();
        while( i.hasNext() ) this.cobros.add( buildCobroRow( (XArray)i.next() ) );
        // If any cobro fails its check, the exception leaves run before this line, so no entry is
        // written for that call.
        if( this.generarAsiento && this.cobros.size() > 0 ) insertAsientos();
    }

    private void loadRcuefimp() throws SQLException
    {
        if( selectRcuefimpStatement == null )
            selectRcuefimpStatement = prepareStatement( "SELECT RCUEFIMP FROM PARCYP WHERE CODIGO=1" );
        ResultSet rs = selectRcuefimpStatement.executeQuery();
        // The PARCYP row with CODIGO 1 is expected to exist; its RCUEFIMP becomes the fallback for
        // returned cobros that have no remesa.
        rs.next();
        defaultRcuefimp = rs.getString( "RCUEFIMP" );
    }

    private SQLRow buildCobroRow( XArray datoscobro ) throws SQLException
    {
        // The query only matches cobros with SITUACION '0', so an already paid cobro yields no
        // row. The outer join on IMPAGADO keeps cobros without a remesa, leaving the R columns
        // null.
        if( selectCobroStatement == null )
            selectCobroStatement = prepareStatement(
                "SELECT EXCLUSIVE CODIGO,SITUACION,CAMBIO,IMPORTE,DOCUMENTO,CLIENTE,CN.CUENTA," +
                "IMPAGADO,R.CODIGO,R.RCUEFIMP FROM COBROS,CLIENTES CL,CONTACTOS CN," +
                "COBROSREM CR,REMESAS R WHERE CLIENTE=CL.CODIGO AND CL.TIPO=CN.TIPO AND " +
                "CL.CODIGO=CN.CODIGO AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO AND " +
                "SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?" );

        Iterator i = datoscobro.iterator();
        Integer codigo = (Integer)i.next();
        Integer cliente = (Integer)i.next();
        BigDecimal importe = (BigDecimal)i.next();
        assert !i.hasNext();
        selectCobroStatement.setObject( 1, datoscobro.get( 0 ) );
        ResultSet cobro = selectCobroStatement.executeQuery();
        // A missing or non-pending cobro, or a client or amount that differs from the caller's
        // values, aborts the whole run, so a selection that changed since it was shown is not
        // processed.
        if( !cobro.next() || !equals( cliente, cobro.getObject( "CLIENTE" ) ) ||
            !equals( importe, cobro.getObject( "IMPORTE" ) ) )
        {
            throw new SQLException( "Algún cobro de la selección ha cambiado." );
        }

        // The pending balance is updated from the stored amount before any conversion; only the
        // row kept for the entry gets the converted value.
        updateCobroSituacion( codigo );
        updatePagosPdt( cobro );
        // Example: a stored amount of 10.00 with CAMBIO 1.1667 gives 11.667, which HALF_UP
        // rounding at scale 2 turns into 11.67.
        importe = importe.multiply( cobro.getBigDecimal( "CAMBIO" ) );
        importe = importe.setScale( 2, RoundingMode.HALF_UP );
        SQLRow row = new SQLRow( rowType );
        row.set( "CODIGO", cobro );
        row.set( "IMPORTE", importe );
        row.set( "DOCUMENTO", cobro );
        row.set( "CLIENTE", cliente );
        row.set( "CUENTA", cobro, "CN.CUENTA" );
        // A returned cobro (IMPAGADO set) whose remesa join found nothing takes the PARCYP
        // fallback; every other cobro takes the remesa's RCUEFIMP, which is null when no remesa
        // row matched.
        if( cobro.getObject( "IMPAGADO" ) != null && cobro.getObject( "R.CODIGO" ) == null )
            row.set( "RCUEFIMP", defaultRcuefimp );
        else
            row.set( "RCUEFIMP", cobro, "R.RCUEFIMP" );
        return row;
    }

    /**
     * Sets SITUACION to '2' and records the payment date and gestion from the run fields; if no
     * row is updated, an SQLException with no message is thrown.
     */
    private void updateCobroSituacion( Integer codigo ) throws SQLException
    {
        if( updateCobroStatement == null )
            updateCobroStatement = prepareStatement( "UPDATE COBROS SET SITUACION='2'," +
                "FECHAPAG=?,GESTIPO=?,GESCODIGO=? WHERE CODIGO=?" );
        int index = 1;
        updateCobroStatement.setObject( index++, fechaPago );
        updateCobroStatement.setObject( index++, gestionTipo );
        updateCobroStatement.setObject( index++, gestionCodigo );
        updateCobroStatement.setObject( index++, codigo );
        if( updateCobroStatement.executeUpdate() == 0 )
            throw new SQLException();
    }

    /**
     * Passes type "C", the client code and the stored original-currency amount from the query row,
     * not the converted value.
     */
    private void updatePagosPdt( ResultSet cobro ) throws SQLException
    {
        if( pagosPdtUpdater == null )
        {
            pagosPdtUpdater = new PAGOSPDT_ACTUALIZAR();
            pagosPdtUpdater.init( this );
        }
        pagosPdtUpdater.run( "C", (Integer)cobro.getObject( "CLIENTE" ), // Se actualiza el cliente
            cobro.getBigDecimal( "IMPORTE" ).negate() ); // Negamos el importe para restarlo.
    }

    /**
     * Writes one entry in diario 1 dated fechaPago, one credit line per cobro, and a final debit
     * line on the contrapartida account for the sum. The cobros are tied to the entry through a
     * GCOBROS record and one COBROSG row each.
     */
    private void insertAsientos() throws SQLException
    {
        if( asientosForm == null )
        {
            asientosForm = new FRM_ASIENTOS();
            asientosForm.init( this );
        }
        if( insertAsientoStatement == null )
            insertAsientoStatement = prepareInsert( "GCOBROS", "ASIENTO", "CONCEP", "CONTRAP", "INDEX", "CODIGO" );
        if( insertCobroGrupoStatement == null )
            insertCobroGrupoStatement = prepareInsert( "COBROSG", "GRUPO", "COBRO" );

        // configure is called before getRow so that each insert starts from a freshly prepared
        // row.
        asientosForm.configure();
        SQLRow asiento = asientosForm.getRow();
        asiento.set( "FECHA", fechaPago );
        asiento.set( "DIARIO", 1 ); // Se escoge el asiento del diario 1.
        asientosForm.insert();
        // The entry number is read back from the row after insert, so it holds the value assigned
        // during the insert.
        Integer nasiento = asiento.getInteger( "CODIGO" );

        int index = 1;
        insertAsientoStatement.setObject( index++, nasiento );
        insertAsientoStatement.setObject( index++, concepto );
        insertAsientoStatement.setObject( index++, contrapartida );
        // The value returned by the GCOBROS insert is bound once as GRUPO; only the COBRO
        // parameter changes inside the loop.
        Integer index2 = insertAsientoStatement.executeUpdate();
        insertCobroGrupoStatement.setObject( 1, index2 );

        // cuenta0 and docum0 survive only if every line matches the first cobro's values. The
        // account is compared after resolveCuenta against the first cobro's resolved CUENTA.
        String cuenta0 = ((SQLRow)cobros.get( 0 )).getString( "CUENTA" );
        String docum0 = ((SQLRow)cobros.get( 0 )).getString( "DOCUMENTO" );
        BigDecimal deuteContra = CTES.CERO;
        int linea = 1;
        // Each cobro becomes a credit line (ESDEBE false), numbered from 1 in input order, and its
        // converted amount is added to deuteContra.
        for( SQLRow cobro : (ArrayList<SQLRow>)cobros )
        {
            String cuenta = cobro.getString( "CUENTA" );
            String docum = cobro.getString( "DOCUMENTO" );
            String rcuefimp = cobro.getString( "RCUEFIMP" );
            // A null RCUEFIMP keeps the client's own account for the line.
            if( rcuefimp != null )
                cuenta = resolveCuenta( cuenta, rcuefimp );
            if( linea == 1 ) cuenta0 = cuenta;
            BigDecimal importe = cobro.getBigDecimal( "IMPORTE" );
            deuteContra = deuteContra.add( importe );
            insertApunte( nasiento, linea++, cuenta, docum, contrapartida, false, importe );
            insertCobroGrupoStatement.setObject( 2, cobro.get( "CODIGO" ) );
            insertCobroGrupoStatement.executeUpdate();
            if( !equals( cuenta0, cuenta ) ) cuenta0 = null;
            if( !equals( docum0, docum ) ) docum0 = null;
        }

        insertApunte( nasiento, linea, contrapartida, docum0, cuenta0, true, deuteContra );
    }

    private String resolveCuenta( String cuenta, String rcuefimp ) throws SQLException
    {
        if( cuentasMovDisponer == null )
        {
            cuentasMovDisponer = new CUENTASMOV_DISPONER();
            cuentasMovDisponer.init( this );
        }
        return cuentasMovDisponer.run( cuenta, rcuefimp );
    }

    /**
     * isAuxiliar is written to ESDEBE; in this class only the closing line of an entry passes
     * true.
     */
    private void insertApunte( Integer nasiento, int linea, String cuenta, String documento,
        String contrapartida, boolean isAuxiliar, BigDecimal valor ) throws SQLException
    {
        if( apuntesForm == null )
        {
            apuntesForm = new FRM_APUNTES();
            apuntesForm.init( this );
        }
        apuntesForm.configure();
        SQLRow row = apuntesForm.getRow();
        row.set( "ASIENTO", nasiento );
        row.set( "LINEA", linea );
        row.set( "FECHA", fechaPago );
        row.set( "CUENTA", cuenta );
        row.set( "CONCEP", concepto );
        row.set( "DOCUM", documento );
        row.set( "CONTRAP", contrapartida );
        row.set( "ESDEBE", isAuxiliar );
        row.set( "VALOR", valor );
        apuntesForm.insert();
    }

    /**
     * Statements are closed and set to null so that the next run prepares them again; the helper
     * procedures are closed and the row list is emptied.
     */
    public void close() throws SQLException
    {
        super.close( selectRcuefimpStatement ); selectRcuefimpStatement = null;
        super.close( selectCobroStatement ); selectCobroStatement = null;
        super.close( updateCobroStatement ); updateCobroStatement = null;
        super.close( insertAsientoStatement ); insertAsientoStatement = null;
        super.close( insertCobroGrupoStatement ); insertCobroGrupoStatement = null;
        super.close( asientosForm );
        super.close( apuntesForm );
        super.close( pagosPdtUpdater );
        super.close( cuentasMovDisponer );
        cobros.clear();
    }
}
