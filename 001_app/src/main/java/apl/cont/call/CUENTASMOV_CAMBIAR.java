/*
 * Moves everything recorded on one movement-level account onto another, as a result-set procedure
 * whose rows report progress. run checks the two codes, creates the destination under its nearest
 * existing parent if it is missing, transfers the previous-period sums and issues an exclusive
 * lock on all tables. Each next call then advances paso through two phases: first it re-posts each
 * ledger entry of the origin against the destination, then it rewrites every column listed in
 * relaciones that holds the origin code. Work runs in slices of about half a second, each
 * returning one row, and null marks the end.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class CUENTASMOV_CAMBIAR extends SQLResultSetProcedure
{
	/**
	 * Origin and destination codes, taken in that order from the arguments of run.
	 */
	private	String	cmove;
	private	String	ctrasl;
	/**
	 * -1 while ledger entries are re-posted, then the index into relaciones of the table being
	 * rewritten; any value past the last entry makes next return null.
	 */
	private	int	paso;
	/**
	 * Progress number for returned rows; close resets it to 1.
	 */
	private	int	table;
	private	PreparedStatement	pstmtExisteTab;
	private	PreparedStatement	pstmtCuentas;
	private	PreparedStatement	pstmtCNueva;
	private	PreparedStatement	pstmtApuntes;
	/**
	 * Select/update pair for the current relaciones entry, built lazily and discarded when that
	 * entry is finished, since each entry needs different SQL.
	 */
	private	PreparedStatement	pstmtSelecAct;
	private	PreparedStatement	pstmtModifAct;
	/**
	 * Cursors kept open across calls, so that each step handles one row and the next step resumes
	 * after it.
	 */
	private	ResultSet		rsetApuntes;
	private	ResultSet		rsetSelecAct;
	private	APUNTE_ACUMULAR		apuntes;
	private	CUENTAS_REGISTRAR	registrar;
	/**
	 * Each row names a table, a column in it that stores an account code, and the comma-separated
	 * columns that identify one row for the UPDATE. APUNTES/CUENTA is included, so the entries
	 * re-posted in the first phase also end up assigned to the destination.
	 */
	private	static	final	String[][]	relaciones =
	{
		{	"ACREEDORES", "CONTRAP"		, "CODIGO" },
		{	"ACREEDORES", "RETCUENTA"	, "CODIGO" },
		{	"AMORTIP"   , "CUAMACU"		, "CODIGO" },
		{	"AMORTIP"   , "CUDOTAC"		, "CODIGO" },
		{	"AMORTIP"   , "CUINMOV"		, "CODIGO" },
		{	"AMORTIZ"   , "CUAMACU"		, "TIPO,CODIGO" },
		{	"AMORTIZ"   , "CUDOTAC"		, "TIPO,CODIGO" },
		{	"AMORTIZ"   , "CUINMOV"		, "TIPO,CODIGO" },
		{	"APUNTES"   , "CONTRAP"		, "ASIENTO,LINEA" },
		{	"APUNTES"   , "CUENTA"		, "ASIENTO,LINEA" },
		{	"ARTICULOS" , "ABCOMPRAS"	, "CODIGO" },
		{	"ARTICULOS" , "ABVENTAS"	, "CODIGO" },
		{	"ARTICULOS" , "COMPRAS"		, "CODIGO" },
		{	"ARTICULOS" , "VENTAS"		, "CODIGO" },
		{	"BANTARJETAS", "CUENTA"		, "CODIGO" },
		{	"CAJASPV"    , "CUDFCAJA"	, "ALMACEN,NUMERO" },
		{	"CAJASPV"    , "CUENTACAJA"	, "ALMACEN,NUMERO" },
		{	"CAJASPV"    , "CUENTACPV"	, "ALMACEN,NUMERO" },
		{	"CLIENTES"   , "CUABONOS"	, "CODIGO" },
		{	"CLIENTES"   , "CUDPPAGO"	, "CODIGO" },
		{	"CLIENTES"   , "CUGASFIN"	, "CODIGO" },
		{	"CLIENTES"   , "CURETFIS"	, "CODIGO" },
		{	"CLIENTES"   , "CUVENTAS"	, "CODIGO" },
		{	"CONTACTOS"  , "CUENTA"		, "TIPO,CODIGO" },
		{	"DEPARTAMENTOS","VENTAS"	, "CODIGO" },
		{	"FAMILIAS"  , "ABCOMPRAS"	, "CODIGO" },
		{	"FAMILIAS"  , "ABVENTAS"	, "CODIGO" },
		{	"FAMILIAS"  , "COMPRAS"		, "CODIGO" },
		{	"FAMILIAS"  , "VENTAS"		, "CODIGO" },
		{	"GCOBROS"   , "CONTRAP"		, "CODIGO" },
		{	"GPAGOS"    , "CONTRAP"		, "CODIGO" },
		{	"INVENCAB"  , "CUENTA"		, "CUENTA" },
		{	"IVADREP"   , "CUENTA"		, "ANYO,SERIE,NUMERO,CODIGO" },
		{	"IVADSOP"   , "CUENTA"		, "ANYO,SERIE,NUMERO,CODIGO" },
		{	"IVASREP"   , "CONTRAP"		, "CODIGO" },
		{	"IVASSOP"   , "CONTRAP"		, "CODIGO" },
		{	"IVATIPOS"  , "CIVAR"		, "CODIGO" },
		{	"IVATIPOS"  , "CIVARD"		, "CODIGO" },
		{	"IVATIPOS"  , "CIVAS"		, "CODIGO" },
		{	"IVATIPOS"  , "CIVASD"		, "CODIGO" },
		{	"IVATIPOS"  , "CRECR"		, "CODIGO" },
		{	"IVATIPOS"  , "CRECS"		, "CODIGO" },
		{	"PARCOMPRAS", "CUEMBAL"		, "CODIGO" },
		{	"PARCOMPRAS", "CUPORTES"	, "CODIGO" },
		{	"PARCYP"    , "CUENTACAJA"	, "CODIGO" },
		{	"PARCYP"    , "RCUDEFDES"	, "CODIGO" },
		{	"PARCYP"    , "RCUEFDES"		, "CODIGO" },
		{	"PARCYP"    , "RCUEFIMP"	, "CODIGO" },
		{	"PARCYP"    , "RCUENTACOM"	, "CODIGO" },
		{	"PARCYP"    , "RCUENTACOR"	, "CODIGO" },
		{	"PARCYP"    , "RCUENTARET"	, "CODIGO" },
		{	"PARCYP"    , "TCUEACR"		, "CODIGO" },
		{	"PARCYP"    , "TCUEPRO"		, "CODIGO" },
		{	"PARIVA"    , "DPPAGOR"		, "CODIGO" },
		{	"PARIVA"    , "DPPAGOS"		, "CODIGO" },
		{	"PARIVA"    , "GASFINR"		, "CODIGO" },
		{	"PARIVA"    , "GASFINS"		, "CODIGO" },
		{	"PARIVA"    , "RETFISR"		, "CODIGO" },
		{	"PARIVA"    , "RETFISS"		, "CODIGO" },
		{	"PARIVA"    , "IVARECC"		, "CODIGO" },
		{	"PARIVA"    , "IVAIMPORT"	, "CODIGO" },
		{	"PARIVA"    , "INTRAREP"	, "CODIGO" },
		{	"PARIVA"    , "INTRASOP"	, "CODIGO" },
		{	"PARIVA"    , "ISPRNACION"	, "CODIGO" },
		{	"PARIVA"    , "ISPRIMPORT"	, "CODIGO" },
		{	"PARIVA"    , "ISPRINTRA"	, "CODIGO" },
		{	"PARIVA"    , "ISPSNACION"	, "CODIGO" },
		{	"PARIVA"    , "ISPSIMPORT"	, "CODIGO" },
		{	"PARIVA"    , "ISPSINTRA"	, "CODIGO" },
		{	"PARVENTAS" , "CUEMBAL"		, "CODIGO" },
		{	"PARVENTAS" , "CUPORTES"	, "CODIGO" },
		{	"PROVEEDORES","CONTRAP"		, "CODIGO" },
		{	"PROVEEDORES","RETCUENTA"	, "CODIGO" },
		{	"REMESAS"   , "RCUDEFDES"	, "CODIGO" },
		{	"REMESAS"   , "RCUEFDES"	, "CODIGO" },
		{	"REMESAS"   , "RCUEFIMP"	, "CODIGO" },
		{	"TALONARIO" , "CONTRAP"		, "TIPO,BANCO,SERIE,NUMERO" },
		{	"TALONARIO" , "CUENTAEMI"	, "TIPO,BANCO,SERIE,NUMERO" },
		{	"TIPOSRET"  , "CUENTA"		, "CODIGO" }
	} ;
	private final static	SQLRowType	tipo = new SQLRowType() ;

static { tipo.add ( "PASO",  Types.INTEGER ) ; }
private final SQLRow reg = newReturnRow ( tipo ) ;



public CUENTASMOV_CAMBIAR()
{
}



/**
 * Expects exactly two strings, origin then destination. close runs first so that statements and
 * the counter from an earlier call start fresh; setting paso to -1 makes the first next call start
 * the ledger phase.
 */
@Override
public void run ( XArray cnt ) throws SQLException
{
	Iterator	it = cnt.iterator() ;
	cmove = ( String ) it.next() ;
	ctrasl = ( String ) it.next() ;
	assert ! it.hasNext() ;
	close() ;
	verificarNumNiv() ;
	analizaMovLA() ;
	verificarBloqueo() ;
	paso = -1 ;
}



/**
 * Both codes must have exactly as many characters as NIVMOV in the PARCONT row with CODIGO 1; with
 * a level of 8, both must be 8 characters long.
 */
private void verificarNumNiv() throws SQLException
{
	Statement	stmt = createStatement() ;
	ResultSet	rset = stmt.executeQuery ( "SELECT NIVMOV FROM PARCONT WHERE CODIGO=1" ) ;
	rset.next() ;
	int nivmov = rset.getInt ( 1 ) ;
	stmt.close() ;
	if ( cmove.length() != nivmov || ctrasl.length() != nivmov )
		throw new SQLException ( "Las cuentas origen y destino deben ser de movimiento." ) ;
}



private void analizaMovLA() throws SQLException
{
	if ( pstmtCuentas == null ) {
		String scmd = "SELECT NOMBRE,DEBEANT,HABERANT,DEBEANT2,HABERANT2" + " FROM CUENTAS WHERE CODIGO=?" ;
		pstmtCuentas = prepareStatement ( scmd ) ;
	}
	pstmtCuentas.setObject ( 1, cmove ) ;
	ResultSet	rset = pstmtCuentas.executeQuery() ;
	rset.next() ;
	String nombre = rset.getString ( 1 ) ;
	BigDecimal debeant = rset.getBigDecimal ( "DEBEANT" ) ;
	BigDecimal haberant = rset.getBigDecimal ( "HABERANT" ) ;
	BigDecimal debeant2 = rset.getBigDecimal ( "DEBEANT2" ) ;
	BigDecimal haberant2 = rset.getBigDecimal ( "HABERANT2" ) ;
	pstmtCuentas.setObject ( 1, ctrasl ) ;
	rset = pstmtCuentas.executeQuery() ;
	// If the destination is missing, trailing characters are dropped one at a time until an
	// existing account is found: 43000012 tries 4300001, 430000, 43000 and 4300, and the method
	// throws once the 4-character prefix is also missing.
	if ( rset.next() == false ) {
		String ctacum = ctrasl ;
		do {
			if ( ctacum.length() <= 4 )
				throw new SQLException ( "No se ha encontrado una cuenta acumuladora para " + ctrasl ) ;
			ctacum = ctacum.substring ( 0, ctacum.length() - 1 ) ;
			pstmtCuentas.setObject ( 1, ctacum ) ;
		} while ( pstmtCuentas.executeQuery().next() == false ) ;
		// The four parameters are code, name, level and parent; every balance column, including
		// DEBE0..DEBE13 and HABER0..HABER13, starts at zero.
		if ( pstmtCNueva == null )
		{
			StringBuilder	sb = new StringBuilder() ;
			sb.append ( "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM" ) ;
			sb.append ( ",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER" ) ;
			for ( int i = 0 ; i < 14 ; i++ )
				sb.append ( ",DEBE" + i + ",HABER" + i ) ;
			sb.append ( ") VALUES (?,?,?,?,0,0,0,0,0,0" ) ;
			for ( int i = 0 ; i < 14 ; i++ ) sb.append ( ",0,0" ) ;
			sb.append ( ')' ) ;
			pstmtCNueva = prepareStatement ( sb.toString() ) ;
		}
		int i = 1 ;
		pstmtCNueva.setObject ( i++, ctrasl ) ;
		pstmtCNueva.setObject ( i++, nombre ) ;
		pstmtCNueva.setObject ( i++, ctrasl.length() ) ;
		pstmtCNueva.setObject ( i++, ctacum ) ;
		if ( pstmtCNueva.executeUpdate() == 0 )
			throw new SQLException() ;
	}
	// The opposite signs move the sums from origin to destination instead of duplicating them.
	registrarSAnt ( cmove, debeant.negate(), haberant.negate(), debeant2.negate(), haberant2.negate() ) ;
	registrarSAnt ( ctrasl,        debeant ,        haberant ,        debeant2 ,        haberant2  );
}



private void registrarSAnt ( String c, BigDecimal da, BigDecimal ha, BigDecimal da2, BigDecimal ha2 )
throws SQLException
{
	if ( registrar == null )
	{
		registrar = new CUENTAS_REGISTRAR() ;
		registrar.init ( this ) ;
	}
	registrar.acumularSumasAnt ( c, da, ha, da2, ha2 ) ;
}



private void verificarBloqueo() throws SQLException
{
	Statement	stmt = createStatement() ;
	stmt.executeUpdate ( "LOCK TABLE * IN EXCLUSIVE MODE" ) ;
	stmt.close() ;
}



/**
 * Handles one ledger entry of the origin per call. Each entry is posted twice with the same entry
 * number, date and concept, once with the value negated against the origin and once unchanged
 * against the destination. When the cursor runs out, paso goes from -1 to 0 and the relaciones
 * phase starts.
 */
public void apuntes() throws SQLException
{
	if ( pstmtApuntes == null )
		pstmtApuntes = prepareStatement (
				"SELECT ASIENTO,FECHA,CONCEP,ESDEBE,VALOR,REPASO FROM APUNTES" +
				" ORDER BY CUENTA INDEX CUENTA=?" ) ;
	if ( rsetApuntes == null ) {
		pstmtApuntes.setObject ( 1, cmove ) ;
		rsetApuntes = pstmtApuntes.executeQuery() ;
	}
	if ( apuntes == null ) {
		apuntes = new APUNTE_ACUMULAR() ;
		apuntes.init ( this ) ;
	}
	if ( rsetApuntes.next() == false ) {
		paso++ ;
		return ;
	}
	Integer asie = ( Integer ) rsetApuntes.getObject ( "ASIENTO" ) ;
	XDate fecha = ( XDate ) rsetApuntes.getObject ( "FECHA" ) ;
	Integer concep = ( Integer ) rsetApuntes.getObject ( "CONCEP" ) ;
	boolean esdeb = rsetApuntes.getBoolean ( "ESDEBE" ) ;
	BigDecimal vapunte = rsetApuntes.getBigDecimal ( "VALOR" ) ;
	boolean repaso = rsetApuntes.getBoolean ( "REPASO" ) ;
	apuntes.run ( asie, fecha, cmove, concep, esdeb, vapunte.negate(), repaso, false ) ;
	apuntes.run ( asie, fecha, ctrasl, concep, esdeb, vapunte, repaso, false ) ;
}



/**
 * Handles one row of relaciones[paso] per call and skips tables that do not exist. For
 * AMORTIZ/CUAMACU/TIPO,CODIGO it builds SELECT TIPO,CODIGO FROM AMORTIZ ORDER BY CUAMACU INDEX
 * CUAMACU=? and UPDATE AMORTIZ SET CUAMACU=? WHERE TIPO=? AND CODIGO=?. When no rows remain, both
 * statements are closed and paso advances.
 */
private void actualizarTabla() throws SQLException
{
	String tab = relaciones[paso][0] ;
	String cmp = relaciones[paso][1] ;
	String clf = relaciones[paso][2] ;
	if ( existeTabla ( tab ) == false ) {
		paso++ ;
		return ;
	}
	boolean trigger = false ;
	StringTokenizer	st = new StringTokenizer ( clf, "," ) ;
	String[] clave = new String[st.countTokens()] ;
	for ( int i = 0 ; i < clave.length ; i++ )
	{
		clave[i] = st.nextToken() ;
		// When the changed column is itself part of the key, as in INVENCAB, the UPDATE uses
		// CASCADE.
		if ( clave[i].equals ( cmp ) ) trigger = true ;
	}
	if ( pstmtSelecAct == null )
	{
		String scmd = "SELECT " + clf + " FROM " + tab + " ORDER BY " + cmp + " INDEX " + cmp + "=?" ;
		pstmtSelecAct = prepareStatement ( scmd ) ;
	}
	if ( pstmtModifAct == null )
	{
		StringBuilder	sb = new StringBuilder() ;
		sb.append ( "UPDATE " ) ;
		if ( trigger ) sb.append ( "CASCADE " ) ;
		sb.append ( tab + " SET " + cmp + "=?" ) ;
		sb.append ( " WHERE " + clave[0] + "=?" ) ;
		for ( int i = 1 ; i < clave.length ; i++ )
			sb.append ( " AND " + clave[i] + "=?" ) ;
		pstmtModifAct = prepareStatement ( sb.toString() ) ;
	}
	// Parameter 1 of the update is always the destination; the key values fill parameters 2
	// onward, in the order given in clf.
	if ( rsetSelecAct == null ) {
		pstmtSelecAct.setObject ( 1, cmove ) ;
		pstmtModifAct.setObject ( 1, ctrasl ) ;
		rsetSelecAct = pstmtSelecAct.executeQuery() ;
	}
	if ( rsetSelecAct.next() == false ) {
		close ( pstmtSelecAct ) ;
		close ( pstmtModifAct ) ;
		pstmtSelecAct = pstmtModifAct = null ;
		rsetSelecAct = null ;
		paso++ ;
		return ;
	}
	for ( int i = 0 ; i < clave.length ; i++ ) {
		pstmtModifAct.setObject ( i + 2, rsetSelecAct.getObject ( clave[i] ) ) ;
	}
	int n = pstmtModifAct.executeUpdate() ;
	if ( n == 0 )
		throw new SQLException() ;
}



/**
 * Runs steps for about 500 ms and then returns one row with the next progress number. It returns
 * null once paso passes the last entry, even when that happens partway through a slice.
 */
@Override
public SQLRow next() throws SQLException
{
	Long	t1 = System.currentTimeMillis() ;
	while ( System.currentTimeMillis() - t1 < 500 )
	{
		if ( paso < -1 || paso >= relaciones.length ) {
			return null ;
		} else if ( paso == -1 ) {
			apuntes() ;
		} else {
			actualizarTabla() ;
		}
	}
	reg.set ( 1, table++ ) ;
	return reg ;
}



/**
 * True when SYS.TABLES lists a table with that name whose CREATOR is DBA.
 */
private boolean existeTabla ( String catalogo ) throws SQLException
{
	if ( pstmtExisteTab == null )
		pstmtExisteTab = prepareStatement (
			"SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME=?"
			) ;
	pstmtExisteTab.setObject ( 1, catalogo ) ;
	ResultSet	rset = pstmtExisteTab.executeQuery() ;
	return rset.next() ;
}



/**
 * Clears every statement and cursor so that the lazy checks elsewhere prepare them again.
 */
@Override
public void close() throws SQLException
{
	table = 1 ;
	close ( pstmtExisteTab ) ;
	pstmtExisteTab = null ;
	close ( pstmtCuentas ) ;
	pstmtCuentas = null ;
	close ( pstmtCNueva ) ;
	pstmtCNueva = null ;
	close ( pstmtApuntes ) ;
	pstmtApuntes = null ;
	rsetApuntes = null ;
	close ( pstmtSelecAct ) ;
	pstmtSelecAct = null ;
	rsetSelecAct = null ;
	close ( pstmtModifAct ) ;
	pstmtModifAct = null ;
	close ( apuntes ) ;
	close ( registrar ) ;
}

}
