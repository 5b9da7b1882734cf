/*
 * Creates a new year database for a company and fills it from an existing source database. run
 * takes the year from the source's PARCONT.FECHA0 and names the target after the current database.
 * It registers the target in BDDATOS and creates it. Then, in exclusive mode, it builds the tables
 * without foreign keys, copies the rows and adds the keys, and finally grants DBA access in
 * ACCESOS. If anything fails after the database exists, the finally block closes both connections
 * and drops it.
 */
package apl.cont.call;

import db.jdbc.SQLWorkerProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class IMPORTAR_BD extends SQLWorkerProcedure {
    @Override
    public void run(XArray args) throws SQLException {
        // Arguments are positional: the prefix passed to table creation, the company code, then
        // the source database name. Any extra argument trips the assertion.
        Iterator it=args.iterator();
        String prefijo=(String) it.next();
        Integer empresa=(Integer) it.next();
        String nombreOrigen=(String) it.next();
        assert !it.hasNext();
        
        Connection con2=getConnection(nombreOrigen);
        Connection con3=null;
        String nombreDestino=null;
        try {
            int ej0=getAnyoFecha0(con2);
            // With a current database CONT, a FECHA0 in year Y and company 3, the name is
            // CONT_Y_3. This is the layout GEMPRESAS parses back into base, year and company.
            nombreDestino=buildNombreBd(empresa.intValue(), ej0);
    	    // The BDDATOS row is written before CREATE DATABASE, so a failing insert stops the
    	    // import while con3 is still null.
    	    insertBdDatos(empresa, Integer.valueOf(ej0));
    	    
    	    con3=createDatabase(nombreDestino);
            Statement stmt3=con3.createStatement();
    	    stmt3.executeUpdate("SET EXCLUSIVE MODE");
    	    
    	    // Foreign keys are added only after every table is filled, so tables can be loaded in
    	    // any order without references failing.
    	    crearTablasSinClaves(con3, prefijo);
    	    copyTableGrants(con2, con3);
    	    crearClavesAjenas(con3, prefijo);

    	    stmt3.executeUpdate("SET SHARED MODE");
    	    stmt3.close();

    	    insertAccesos(empresa, Integer.valueOf(ej0));

    	    // On success each connection is closed and set to null, so the finally block finds
    	    // both null and skips its cleanup and DROP.
    	    con2.close();
    	    con2=null;
    	    
    	    con3.close();
        	con3=null;
        } finally {
        	if (con2!=null || con3!=null) {
        		try {
        			if (con2!=null) {
                        con2.close();
        			}
        			if (con3!=null) {
                        con3.close();
        			}
        		} catch (SQLException ignore) {}
        		// Only a database this call created is dropped, not one a refused BDDATOS row names.
        		if (con3!=null) try {
                    Statement stmt=createStatement();
    			    stmt.executeUpdate("DROP DATABASE "+nombreDestino);
    			    stmt.close();
        		} catch (SQLException ignore) {}
        	}
        }
    }

	private int getAnyoFecha0(Connection con2) throws SQLException {
        Statement stmt=con2.createStatement();
        ResultSet rs=stmt.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
        rs.next();
        XDate f0=(XDate) rs.getObject("FECHA0");
        stmt.close();
        
        GregorianCalendar gc=new GregorianCalendar();
        gc.setTime(f0);
        return gc.get(Calendar.YEAR);
	}

    private String buildNombreBd(int empresa, int ej0) throws SQLException {
        String url=getConnection().getMetaData().getURL();
        String nombreBase=url.substring(url.lastIndexOf('/')+1);
        return nombreBase+"_"+ej0+"_"+empresa;
    }
    
	private Connection createDatabase(String nombreDestino) throws SQLException {
	    Statement stmt=createStatement();
	    stmt.executeUpdate("CREATE DATABASE "+nombreDestino);
	    stmt.close();
	    return getConnection(nombreDestino);
	}
	
	private void insertBdDatos(Integer empresa, Integer ejercicio) throws SQLException {
	    PreparedStatement stmt=prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)");
        int cc=1;
        stmt.setObject(cc++, empresa);
        stmt.setObject(cc++, ejercicio);
        stmt.executeUpdate();
        stmt.close();
	}

	private void insertAccesos(Integer empresa, Integer ejercicio) throws SQLException {
	    PreparedStatement stmt=prepareStatement("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)");
        int cc=1;
        stmt.setObject(cc++,empresa);
        stmt.setObject(cc++,ejercicio);
        stmt.setObject(cc++,"DBA");
        stmt.executeUpdate();
        stmt.close();
	}

	private void crearTablasSinClaves(Connection con, String prefijo) throws SQLException {
	    CREAR_EJERCICIO.crearTablasSinClavesAjenas(this, con, prefijo);		
	}

	private void crearClavesAjenas(Connection con, String prefijo) throws SQLException {
	    CREAR_EJERCICIO.crearClavesAjenas(this, con, prefijo);		
	}

    /**
     * Copies rows, not grants. The table list comes from the freshly created target and each table
     * is filled from the source, except VERSION, which is copied from the current database
     * instead.
     */
    private void copyTableGrants(Connection con2, Connection con3) throws SQLException {
        Statement stmt3=con3.createStatement();
        ResultSet rs=stmt3.executeQuery("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");
        while (rs.next()) {
        	String tabla=rs.getString(1);
        	if ("VERSION".equals(tabla)) {
        		continue;
        	}
            copyTable(tabla, con2, con3);
        }
        stmt3.close();
        copyTable("VERSION", getConnection(), con3);
    }

	/**
	 * Columns are named from the target table and read from the source by those names, so a target
	 * column the source lacks makes getObject throw. The row count only feeds the progress
	 * message, for example row 3 of 250 for Importando X.
	 */
	private void copyTable(String nombreTabla, Connection con1, Connection con2) throws SQLException {
		String nombreOperacion="Importando "+nombreTabla;
		
		String[] columnas=getColumnNames(con2, nombreTabla);
        
        int nfilas=countRows(con1, nombreTabla);
        
        PreparedStatement stmt2=prepareInsert(con2, nombreTabla, columnas);
        
        // Importar los datos
        Statement stmt1=con1.createStatement();
        ResultSet rs1=stmt1.executeQuery("SELECT * FROM "+nombreTabla);
        int nr=1;
        while (rs1.next()) {
            message(nombreOperacion, nr, nfilas);
            for (int q=0; q<columnas.length; q++) {
                stmt2.setObject(1+q, rs1.getObject(columnas[q]));
            }
            stmt2.executeUpdate();
            nr++;
        }
        stmt1.close();
        stmt2.close();
	}

	/**
	 * Only the result metadata is used and the row fetched by next() is ignored, so an empty table
	 * still yields its column names.
	 */
	private String[] getColumnNames(Connection con1, String nombreTabla) throws SQLException {
        Statement stmt=con1.createStatement();
        ResultSet rs=stmt.executeQuery("SELECT * FROM "+nombreTabla);
        rs.next();
        ResultSetMetaData meta=rs.getMetaData();
        String[] columnas=new String[meta.getColumnCount()];
        for (int q=0; q<columnas.length; q++) {
            columnas[q]=meta.getColumnName(1+q);
        }
        stmt.close();
        return columnas;
	}

	private int countRows(Connection con1, String nombreTabla) throws SQLException {
        Statement stmt=con1.createStatement();
        ResultSet rs=stmt.executeQuery("SELECT COUNT FROM "+nombreTabla);
        rs.next();
        int nfilas=rs.getInt(1);
        stmt.close();
        return nfilas;
	}
}
