/*
 * Imports movement accounts, with optional opening debit and credit balances, into CUENTAS. It
 * creates missing accounts and, on request, the missing parents of levels 1 to 4. Balance changes
 * are propagated up the CACUM parent chain. run accepts either a list of accounts plus a create
 * flag or a single account, and hands each one to importar, which relies on prepareStatements to
 * load the movement level.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

public class CUENTASMOV_IMPORTAR extends SQLProcedure
{
	private int	nivmov = 0 ;
	private PreparedStatement	pstmtBusco ;
	private PreparedStatement	pstmtCuenta ;
	private PreparedStatement	pstmtInsert ;
	private PreparedStatement	pstmtUpdNombre ;
	private PreparedStatement	pstmtUpdSaldos ;



public CUENTASMOV_IMPORTAR()
{
}



/**
 * Two argument shapes are accepted. The first is a list plus a Boolean crear, where each account
 * is code, name and optionally debit and credit. The second is a single code, name and optional
 * debit and credit, imported with crear false. Any extra element raises SQLException.
 */
@Override
public void run ( XArray cuentas  ) throws SQLException
{
	Iterator it = cuentas.iterator() ;
	Object	o = it.next() ;
	if ( o instanceof XArray )
	{
		boolean crear = ( Boolean ) it.next() ;
		if ( it.hasNext() )
			throw new SQLException() ;
		for ( XArray cuenta : ( Iterable<XArray> ) ( XArray ) o )
		{
			Iterator itc = cuenta.iterator() ;
			String cta = ( String ) itc.next() ;
			String nombre = ( String ) itc.next() ;
			BigDecimal	valorD = null ;
			BigDecimal	valorH = null ;
			if ( itc.hasNext() )
			{
				valorD = ( BigDecimal ) itc.next() ;
				valorH = ( BigDecimal ) itc.next() ;
			}
			if ( itc.hasNext() )
				throw new SQLException() ;
			importar ( cta, nombre, valorD, valorH, crear ) ;
		}
	}
	else
	{
		String cta = ( String ) o ;
		String nombre = ( String ) it.next() ;
		BigDecimal	valorD = null ;
		BigDecimal	valorH = null ;
		if ( it.hasNext() )
		{
			valorD = ( BigDecimal ) it.next() ;
			valorH = ( BigDecimal ) it.next() ;
		}
		if ( it.hasNext() )
			throw new SQLException() ;
		importar ( cta, nombre, valorD, valorH, false ) ;
	}
}



public void importar ( String cta, String nomCta ) throws SQLException
{
	importar ( cta, nomCta, CTES.CERO, CTES.CERO, false ) ;
}



/**
 * Names are cut to 40 characters and then trimmed. For an existing account, debit and credit
 * become deltas against the current DEBEANT and HABERANT: 150 against 100 gives 50. Nothing is
 * done if both values are null, or if both deltas are zero and the name is unchanged.
 */
private void importar ( String cta, String nomCta,
		BigDecimal valorD, BigDecimal valorH,
		boolean crear
	) throws SQLException
{
	prepareStatements() ;
	if ( cta.length() != nivmov )
		throw new SQLException ( "La cuenta " + cta + " no es de movimiento" ) ;
	if ( nomCta == null )
		throw	new SQLException ( "Nombre de cuenta no puede ser nulo" ) ;
	else if ( nomCta.length() > 40 )
		nomCta = nomCta.substring ( 0, 40 ) ;
	nomCta = nomCta.trim() ;
	ResultSet	rset ;
	String cacum = null ;
	pstmtCuenta.setObject ( 1, cta ) ;
	rset = pstmtCuenta.executeQuery() ;
	if ( rset.next() )
	{
		if ( valorD == null && valorH == null )
			return ;
		valorD = valorD.subtract ( rset.getBigDecimal ( "DEBEANT" ) ) ;
		valorH = valorH.subtract ( rset.getBigDecimal ( "HABERANT" ) ) ;
		if ( valorD.signum() == 0
				&& valorH.signum() == 0
				&& rset.getString ( "NOMBRE" ).equals ( nomCta ) )
			return ;
		cacum = rset.getString ( "CACUM" ) ;
	}
	valorD = valorD == null ? CTES.CERO : valorD ;
	valorH = valorH == null ? CTES.CERO : valorH ;
	// For a new account, parents are searched at levels nivmov-1 down to 4 using the matching
	// prefix; with a level of 8, 43000012 tries 4300001, 430000, 43000 and 4300.
	if ( cacum == null )
	{
		int i = nivmov ;
		while ( i > 4 )
		{
			cacum = cta.substring ( 0, --i ) ;
			pstmtBusco.setObject ( 1, i ) ;
			pstmtBusco.setObject ( 2, cacum ) ;
			if ( pstmtBusco.executeQuery().next() )
				break ;
			cacum = null ;
		} 
		if ( cacum == null )
		{
			// With crear, each missing prefix of length 1 to 4 is inserted with a fixed name, zero
			// balances and the prefix one character shorter as its parent (none at level 1). This
			// leaves cacum at the 4-character prefix.
			if ( crear == false )
				throw	new SQLException ( "No existe una cuenta acumuladora"
						+ " de nivel 4 para la cuenta " + cta ) ;
			i = 0 ;
			String e ;
			while ( i < 4 )
			{
				cacum = cta.substring ( 0, ++i ) ;
				pstmtBusco.setObject ( 1, i ) ;
				pstmtBusco.setObject ( 2, cacum ) ;
				e = null ;
				if ( ! pstmtBusco.executeQuery().next() )
				{
					if ( i > 1 )
						e = cacum.substring ( 0, i - 1 ) ;
					int p = 1 ;
					pstmtInsert.setObject ( p++, cacum ) ;
					pstmtInsert.setObject ( p++, "Importación de Cuentas" ) ;
					pstmtInsert.setObject ( p++, e ) ;
					pstmtInsert.setObject ( p++, i ) ;
					pstmtInsert.setObject ( p++, CTES.CERO ) ;
					pstmtInsert.setObject ( p++, CTES.CERO ) ;
					pstmtInsert.executeUpdate() ;
				}
			}
		}
		i = 1 ;
		pstmtInsert.setObject ( i++, cta ) ;
		pstmtInsert.setObject ( i++, nomCta ) ;
		pstmtInsert.setObject ( i++, cacum ) ;
		pstmtInsert.setObject ( i++, nivmov ) ;
		pstmtInsert.setObject ( i++, valorD ) ;
		pstmtInsert.setObject ( i++, valorH ) ;
		pstmtInsert.executeUpdate() ;
	}
	else
	{
		// For an existing account only the name is rewritten, and setting cacum to the account
		// itself makes the deltas apply to it as well as to its ancestors. A new account already
		// holds its balances, so the walk starts at its parent.
		pstmtUpdNombre.setObject ( 1, nomCta ) ;
		pstmtUpdNombre.setObject ( 2, cta ) ;
		if ( pstmtUpdNombre.executeUpdate() == 0 )
			throw	new SQLException ( "No se ha podido actualizar la cuenta " + cta ) ;
		cacum = cta ;
	}
	if ( valorD.signum() == 0 && valorH.signum() == 0 )
		return ;
	// Adds the deltas to each account along the CACUM chain until an account has no parent.
	while ( cacum != null )
	{
		pstmtUpdSaldos.setObject ( 1, valorD ) ;
		pstmtUpdSaldos.setObject ( 2, valorH ) ;
		pstmtUpdSaldos.setObject ( 3, cacum ) ;
		if ( pstmtUpdSaldos.executeUpdate() == 0 )
			throw	new SQLException ( "No se ha podido actualizar la cuenta " + cta ) ;
		pstmtCuenta.setObject ( 1, cacum ) ;
		rset = pstmtCuenta.executeQuery() ;
		rset.next() ;
		cacum = rset.getString ( "CACUM" ) ;
	}
}



public int getNivMov() throws SQLException
{
	prepareStatements() ;
	return nivmov ;
}



/**
 * pstmtInsert is the last statement prepared, so when it exists, everything including nivmov is
 * ready. The insert parameters are, in order: code, name, parent, level, DEBEANT and HABERANT.
 */
private void prepareStatements() throws SQLException
{
	if ( pstmtInsert != null ) return ;
	Statement	stmt = createStatement() ;
	try
	{
		ResultSet	rset = stmt.executeQuery ( "SELECT NIVMOV FROM PARCONT WHERE CODIGO=1" ) ;
		rset.next() ;
		nivmov = rset.getInt ( 1 ) ;
	}
	finally
	{
		stmt.close() ;
	}
	String scmd ;
	StringBuilder	sb ;
	scmd = "SELECT CODIGO FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?,CODIGO=?" ;
	pstmtBusco = getConnection().prepareStatement ( scmd ) ;
	scmd = "SELECT NOMBRE,CACUM,DEBEANT,HABERANT FROM CUENTAS WHERE CODIGO=?" ;
	pstmtCuenta = getConnection().prepareStatement ( scmd ) ;
	scmd = "UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?" ;
	pstmtUpdNombre = getConnection().prepareStatement ( scmd ) ;
	scmd = "UPDATE CUENTAS SET DEBEANT=DEBEANT+?,HABERANT=HABERANT+? WHERE CODIGO=?" ;
	pstmtUpdSaldos = getConnection().prepareStatement ( scmd ) ;
	sb = new StringBuilder() ;
	sb.append ( "INSERT INTO CUENTAS (CODIGO,NOMBRE,CACUM,NIVEL" ) ;
	sb.append ( ",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER" ) ;
	for ( int i = 0 ; i < 14 ; i++ )
		sb.append ( ",DEBE" + i + ",HABER" + i ) ;
	sb.append ( ") VALUES (?,?,?,?,?,?,0,0,0,0" ) ;
	for ( int i = 0 ; i < 14 ; i++ ) sb.append ( ",0,0" ) ;
	sb.append ( ")" ) ;
	pstmtInsert = getConnection().prepareStatement ( sb.toString() ) ;
}



@Override
public void close() throws SQLException
{
	// Zeroing nivmov and clearing pstmtInsert make the next use reload the movement level.
	nivmov = 0 ;
	close ( pstmtBusco ) ;
	pstmtBusco = null ;
	close ( pstmtCuenta ) ;
	pstmtCuenta = null ;
	close ( pstmtInsert ) ;
	pstmtInsert = null ;
	close ( pstmtUpdNombre ) ;
	pstmtUpdNombre = null ; 
	close ( pstmtUpdSaldos ) ;
	pstmtUpdSaldos = null ;
}



}
