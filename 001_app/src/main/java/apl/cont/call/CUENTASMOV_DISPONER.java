/*
 * Derives a movement account code by laying a prefix over an existing movement account and returns
 * it. When the derived account does not exist yet, it is created under its nearest existing
 * parent.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CUENTASMOV_DISPONER extends SQLProcedure
{
	private	PreparedStatement	pstmtNivel ;
	private	PreparedStatement	pstmtNombreCta ;
	private	PreparedStatement	pstmtInsertCta ;
	/**
	 * Movement level read once from PARCONT; close does not reset it.
	 */
	private	Integer			nivmov ;



public CUENTASMOV_DISPONER()
{
}



/**
 * arti may be null, in which case cmove is returned unchanged, or it may have 4 characters or the
 * full movement length. Its characters replace the start of cmove: with a level of 8, cmove
 * 43000012 and arti 4310 give 43100012. A full-length arti is returned as it is, with no lookup.
 */
public String run ( String cmove, String arti ) throws SQLException
{
	if ( nivmov == null )
	{
		Statement	stmt = createStatement() ;
		try
		{
			ResultSet	rset = stmt.executeQuery ( "SELECT NIVMOV FROM PARCONT WHERE CODIGO=1" ) ;
			rset.next() ;
			nivmov = ( Integer ) rset.getObject ( 1 ) ;
		}
		finally
		{
			stmt.close() ;
		}
	}
	if ( cmove.length() != nivmov.intValue() ) 
		throw	new SQLException ( "La cuenta " + cmove + " no es de movimiento." ) ;
	else if ( arti == null )
		return cmove ;
	else if ( arti.length() != 4 && arti.length() != nivmov )
		throw	new SQLException ( "El nivel de la cuenta " + arti
						+ " debe ser 4 ó " + nivmov + " (movimiento)." ) ;
	String	ctacm = arti + cmove.substring ( arti.length() ) ;
	if ( ctacm.length() != nivmov )
		throw	new SQLException() ;
	else if ( arti.length() == nivmov )
		return ctacm ;
	if ( pstmtNivel == null )
		pstmtNivel = prepareStatement ( "SELECT NIVEL FROM CUENTAS WHERE CODIGO=?" ) ;
	pstmtNivel.setObject ( 1, ctacm ) ;
	if ( pstmtNivel.executeQuery().next() == true )
		return ctacm ;
	else
	{
		// The parent is the longest existing prefix from one character shorter down to length 5.
		// The 4-character prefix, which is arti itself, is taken without a lookup.
		String ctacum = ctacm ;
		do {
			if ( ctacum.length() <= 4 )
				throw new SQLException ( "No se ha encontrado una cuenta acumuladora para " + ctacm ) ;
			ctacum = ctacum.substring ( 0, ctacum.length() - 1 ) ;
			if ( ctacum.length() == 4 ) break ;
			pstmtNivel.setObject ( 1, ctacum ) ;
		} while ( pstmtNivel.executeQuery().next() == false ) ;
		if ( pstmtNombreCta == null )
			pstmtNombreCta = prepareStatement ( "SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?" ) ;
		// The new account copies the name of cmove and starts with all balances at zero.
		pstmtNombreCta.setObject ( 1, cmove ) ;
		ResultSet	rset = pstmtNombreCta.executeQuery() ;
		rset.next() ;
		String nombre = rset.getString ( 1 ) ;
		if ( pstmtInsertCta == null )
		{
			StringBuilder	sb = new StringBuilder() ;
			sb.append ( "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM" ) ;
			sb.append ( ",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER" ) ;
			for ( int i = 0 ; i < 14 ; i++ )
				sb.append ( ",DEBE" + i + ",HABER" + i ) ;
			sb.append ( ") VALUES (?,?,?,?,0,0,0,0,0,0" ) ;
			for ( int i = 0 ; i < 14 ; i++ ) sb.append ( ",0,0" ) ;
			sb.append ( ')' ) ;
			pstmtInsertCta = prepareStatement ( sb.toString() ) ;
		}
		int i = 1 ;
		pstmtInsertCta.setObject ( i++, ctacm ) ;
		pstmtInsertCta.setObject ( i++, nombre ) ;
		pstmtInsertCta.setObject ( i++, nivmov ) ;
		pstmtInsertCta.setObject ( i++, ctacum ) ;
		if ( pstmtInsertCta.executeUpdate() == 0 )
			throw new SQLException() ;
		return ctacm ;
	}
}



@Override
public void close() throws SQLException
{
	close ( pstmtNivel ) ;
	pstmtNivel = null ;
	close ( pstmtNombreCta ) ;
	pstmtNombreCta = null ;
	close ( pstmtInsertCta ) ;
	pstmtInsertCta = null ;
}



}
