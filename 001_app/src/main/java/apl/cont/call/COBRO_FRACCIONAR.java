/*
 * Splits a pending cobro in two by amount. The existing cobro's IMPORTE becomes the requested
 * fraction, converted into its original currency, and a new COBROS row copies every listed column,
 * with the remainder as its IMPORTE. If the cobro is linked to an invoice in COBROSIVA, the new
 * cobro gets the same link. All statements are prepared anew on each run and released by close,
 * which run calls both on entry and after success.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Fracciona un cobro, separando una parte de su importe en un cobro nuevo.
 */
public class COBRO_FRACCIONAR extends SQLProcedure
{
    private PreparedStatement selectCobroStatement;
    private PreparedStatement insertFraccionStatement;
    private PreparedStatement updateImporteStatement;
    private PreparedStatement selectCobroIvaStatement;
    private PreparedStatement insertCobroIvaStatement;
    private PreparedStatement selectGrupoStatement;

    public void run( XArray args ) throws SQLException
    {
        Iterator i = args.iterator();
        Integer cobro = (Integer)i.next();
        BigDecimal fraccion = (BigDecimal)i.next();
        assert !i.hasNext();
        run( cobro, fraccion );
    }

    public void run( Integer cobro, BigDecimal fraccion ) throws SQLException
    {
        // Releases statements left open by an earlier run that ended with an exception.
        close();
        if( fraccion == null || fraccion.signum() == 0 )
            throw new SQLException( "El valor de la fracción no puede ser 0." );
        // Done before anything is prepared, so a cobro that heads a group is rejected without
        // reading or changing it.
        checkNoGrupo( cobro );
        // This single list drives the SELECT, the INSERT placeholders and the copy loop, so a
        // column added here is read and copied with no further change.
        String columnas = "CLIENTE,FECHAVEN,FECHAINI,CAMBIO,IMPORTE,SITUACION,FORMAPAGO," +
            "GESTIPO,GESCODIGO,DOCUMENTO,FECHADOC,FECHAPAG,OBSERV,IMPAGADO,IMPAGASTO,RECIBIDO";
        String[] nombrescolumnas = getCommaSeparatedWords( columnas );
        selectCobroStatement = prepareStatement(
            "SELECT EXCLUSIVE " + columnas + " FROM COBROS WHERE CODIGO=?" );
        updateImporteStatement = prepareStatement(
            "UPDATE COBROS SET IMPORTE=? WHERE CODIGO=?" );
        StringBuilder sql = new StringBuilder();
        sql.append( "INSERT INTO COBROS (" + columnas + ") VALUES (?" );
        // One "?" is already written, so one more per remaining name makes the placeholder count
        // equal to the column count.
        for( int i = 1;  i < nombrescolumnas.length;  i++ ) sql.append( ",?" );
        sql.append( ") INDEX (CODIGO)" );
        insertFraccionStatement = prepareStatement( sql.toString() );
        selectCobroIvaStatement = prepareStatement(
            "SELECT ANYO,SERIE,NUMERO FROM COBROSIVA WHERE COBRO=?" );
        insertCobroIvaStatement = prepareStatement(
            "INSERT INTO COBROSIVA (COBRO,ANYO,SERIE,NUMERO) VALUES (?,?,?,?)" );

        selectCobroStatement.setObject( 1, cobro );
        ResultSet datosCobro = selectCobroStatement.executeQuery();
        if( !datosCobro.next() )
            throw new SQLException( "No se ha encontrado el cobro a fraccionar." );
        if( !datosCobro.getString( "SITUACION" ).equals( "0" ) )
            throw new SQLException( "Sólo se puede fraccionar cobros pendientes." );
        BigDecimal importe = datosCobro.getBigDecimal( "IMPORTE" );
        // The fraction arrives in the converted currency and is divided by CAMBIO. Example: 30
        // with CAMBIO 2 gives 15.00; a value that rounds to 0.00 is rejected next.
        fraccion = fraccion.divide( datosCobro.getBigDecimal( "CAMBIO" ), 2, RoundingMode.HALF_UP );
        if( fraccion.signum() == 0 )
            throw new SQLException( "El importe de la fracción es 0 en la moneda original." );
        // Only magnitudes are compared. An equal magnitude is rejected, as it would leave the new cobro with 0.
        if( importe.abs().compareTo( fraccion.abs() ) <= 0 )
            throw new SQLException( "El valor de la fracción debe ser inferior al " +
                "del importe original, en valor absoluto." );

        // The original cobro keeps the fraction. Example: IMPORTE 100 and fraction 30 with CAMBIO
        // 1 leave the original at 30, and the new cobro gets 70.
        updateImporteStatement.setObject( 1, fraccion );
        updateImporteStatement.setObject( 2, cobro );
        if( updateImporteStatement.executeUpdate() != 1 )
            throw new SQLException();

        // Columns are bound in list order; IMPORTE is replaced by the remainder and every other
        // value is copied unchanged, including SITUACION '0'.
        for( int i = 0;  i < nombrescolumnas.length;  i++ )
        {
            if( nombrescolumnas[i].equals( "IMPORTE" ) )
                insertFraccionStatement.setObject( i + 1, importe.subtract( fraccion ) );
            else
                insertFraccionStatement.setObject( i + 1, datosCobro.getObject(
                    nombrescolumnas[i] ) );
        }
        // The value returned by this insert is used as the new cobro's code when it is linked to
        // the invoice below.
        Integer codigoFraccion = insertFraccionStatement.executeUpdate();

        selectCobroIvaStatement.setObject( 1, cobro );
        ResultSet factura = selectCobroIvaStatement.executeQuery();
        // Only the first COBROSIVA row found for the original cobro is copied to the new one.
        if( factura.next() )
        {
            int index = 1;
            insertCobroIvaStatement.setObject( index++, codigoFraccion );
            insertCobroIvaStatement.setObject( index++, factura.getObject( "ANYO" ) );
            insertCobroIvaStatement.setObject( index++, factura.getObject( "SERIE" ) );
            insertCobroIvaStatement.setObject( index++, factura.getObject( "NUMERO" ) );
            if( insertCobroIvaStatement.executeUpdate() != 1 )
                throw new SQLException();
        }
        close();
    }

    /**
     * Rejects the call if any cobro has this code as its GRUPO, so a cobro that heads a group
     * cannot be split.
     */
    private void checkNoGrupo( Integer cobro ) throws SQLException
    {
        selectGrupoStatement = prepareStatement( "SELECT CODIGO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?" );
        selectGrupoStatement.setFetchSize( 1 );
        selectGrupoStatement.setObject( 1, cobro );
        if( selectGrupoStatement.executeQuery().next() )
            throw new SQLException( "No se pueden fraccionar grupos de cobros." );
    }

    public void close() throws SQLException
    {
        super.close( selectCobroStatement ); selectCobroStatement = null;
        super.close( insertFraccionStatement ); insertFraccionStatement = null;
        super.close( updateImporteStatement ); updateImporteStatement = null;
        super.close( selectCobroIvaStatement ); selectCobroIvaStatement = null;
        super.close( insertCobroIvaStatement ); insertCobroIvaStatement = null;
        super.close( selectGrupoStatement ); selectGrupoStatement = null;
    }
}
