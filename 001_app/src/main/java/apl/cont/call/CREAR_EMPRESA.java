/*
 * Creates a company row in EMPRESAS with the next free code and then hands the company code, year
 * and date range to a second procedure that creates an ejercicio. That procedure comes from an
 * overridable factory method and is initialised with this procedure before it runs. close releases
 * it, and run calls close first so that a previous child is released.
 */
package apl.cont.call;

import db.jdbc.SQLWorkerProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Crea una empresa y un ejercicio.
 */
public class CREAR_EMPRESA extends SQLWorkerProcedure
{
    private String nombre, dnicif, codpais, domicilio, domicilio2, cpostal, poblacion, provincia,
        telefonos;
    private Integer anyo, codigoEmpresa;
    private SQLWorkerProcedure ejercicioProcedure;

    public void run( XArray args ) throws SQLException
    {
        close();
        // An empty argument list, or a null company name, makes the call do nothing.
        if( args.isEmpty() ) return;
        if( args.get( 0 ) == null ) return;
        Iterator i = args.iterator();
        nombre = (String)i.next();
        dnicif = (String)i.next();
        codpais = (String)i.next();
        domicilio = (String)i.next();
        domicilio2 = (String)i.next();
        cpostal = (String)i.next();
        poblacion = (String)i.next();
        provincia = (String)i.next();
        telefonos = (String)i.next();
        anyo = (Integer)i.next();
        XDate fechaini = (XDate)i.next();
        XDate fechafin = (XDate)i.next();
        boolean posicionar = false;
        // The trailing posicionar flag is optional and defaults to false.
        if( i.hasNext() ) posicionar = (Boolean)i.next();
        assert !i.hasNext();
        insertEmpresa();
        // Argument order for the ejercicio procedure: company code, year, start date, end date,
        // posicionar.
        XArray args2 = new XArray();
        args2.add( codigoEmpresa );
        args2.add( anyo );
        args2.add( fechaini );
        args2.add( fechafin );
        args2.add( posicionar );
        ejercicioProcedure = createEjercicioProcedure();
        ejercicioProcedure.init( this );
        ejercicioProcedure.run( args2 );
    }

    /**
     * Subclasses can override this to supply a different ejercicio procedure.
     */
    protected SQLWorkerProcedure createEjercicioProcedure(){
    	return new CREAR_EJERCICIO();
    }
    
    private void insertEmpresa() throws SQLException
    {
        PreparedStatement selectSt = getConnection().prepareStatement( "SELECT CODIGO FROM EMPRESAS ORDER BY CODIGO DESC" );
        selectSt.setFetchSize( 1 );
        PreparedStatement insertSt = getConnection().prepareStatement( "INSERT INTO EMPRESAS " +
            "(CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,TELEFONOS) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?)" );
        try
        {
            // Parameters start at 2 because parameter 1, the code, is recomputed on each attempt
            // inside the loop.
            int index = 2;
            insertSt.setObject( index++, nombre );
            insertSt.setObject( index++, dnicif );
            insertSt.setObject( index++, codpais );
            insertSt.setObject( index++, domicilio );
            insertSt.setObject( index++, domicilio2 );
            insertSt.setObject( index++, cpostal );
            insertSt.setObject( index++, poblacion );
            insertSt.setObject( index++, provincia );
            insertSt.setObject( index++, telefonos );
            // The code is the highest existing CODIGO plus 1, or 1 when the table is empty. If the
            // insert fails, the code is read again and the insert retried; the seventh failure,
            // with reintentos already at 6, is rethrown.
            for( int reintentos = 0;; )
            {
                ResultSet rs = selectSt.executeQuery();
                codigoEmpresa = 1;
                if( rs.next() ) codigoEmpresa = 1 + rs.getInt( 1 );
                insertSt.setObject( 1, codigoEmpresa );
                try
                {
                    insertSt.executeUpdate();
                    break;
                }
                catch( SQLException ex )
                {
                    if( reintentos > 5 ) throw ex;
                    reintentos++;
                }
            }
        }
        finally
        {
            // Both statements are closed whether the insert succeeds or its last failure is
            // rethrown.
            insertSt.close();
            selectSt.close();
        }
        message( "Se ha creado la empresa '" + nombre + "' con el código " + codigoEmpresa + "." );
    }

    public void close() throws SQLException
    {
        super.close( ejercicioProcedure );
    }
}
