/*
 * Opens one connection for each company in the accounting group of the current database, keyed by
 * company code, and checks that all of them share PARCONT's NIVMOV and FECHA0. conectar parses the
 * current database name, reads the company's GRUPO through a connection to the base database, and
 * opens each sibling's database for the same year. verificarParcont runs on every connection as it
 * is added.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XDate;

public class GEMPRESAS extends SQLProcedure {
    private String nombreBd;
    private int ejercicio;
    private int empresa;
    private int nivMov;
    private XDate fecha0;
    private Integer grupo;
    private TreeMap conexiones;

    /**
     * Returns the map from company code to connection. The principal company is always included,
     * and siblings only when GRUPO is not NULL. The base-database connection is used only to read
     * EMPRESAS and is closed before returning, even on failure.
     */
    public TreeMap conectar() throws SQLException {
        assert conexiones==null;
        
        leerDatosEmpresa();
        
        Connection con=getConnection(nombreBd);
        try {
            cargarGrupo(con);
            conectarGrupo(con);
        } finally {
            con.close();
        }
        
        return conexiones;
    }
    
    private void leerDatosEmpresa() throws SQLException {
        Connection con=getConnection(); // empresa principal
        String url=con.getMetaData().getURL();
        // The name is read as base_year_company: a URL ending in /ABC_24_7 gives nombreBd ABC,
        // ejercicio 24 and empresa 7. The base is cut at the first underscore and the year taken
        // between the first and last ones, so the base part cannot contain an underscore.
        String dbname=url.substring(url.lastIndexOf('/')+1);
        this.nombreBd=dbname.substring(0,dbname.indexOf('_'));
        this.empresa=Integer.parseInt(dbname.substring(dbname.lastIndexOf('_')+1));
        this.ejercicio=Integer.parseInt(dbname.substring(dbname.indexOf('_')+1,dbname.lastIndexOf('_')));
        this.conexiones=new TreeMap();
        conexiones.put(this.empresa, con);
        verificarParcont(con);
    }
    
    private void cargarGrupo(Connection con) throws SQLException {
        PreparedStatement stmt=con.prepareStatement("SELECT GRUPO FROM EMPRESAS WHERE CODIGO=?");
        try {
            stmt.setObject(1, Integer.valueOf(this.empresa));
            ResultSet rs=stmt.executeQuery();
            rs.next();
            this.grupo=(Integer) rs.getObject(1); // puede ser NULL
        } finally {
            stmt.close();
        }
    }

    private void conectarGrupo(Connection con) throws SQLException {
        if (this.grupo==null) {
            return; // empresa sin grupo de empresas
        }
        PreparedStatement stmt = con.prepareStatement("SELECT CODIGO FROM EMPRESAS ORDER BY GRUPO,CODIGO INDEX GRUPO=?");
        try {
            stmt.setObject(1, this.grupo);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Integer codigo = (Integer) rs.getObject(1);
                if (codigo.intValue()==this.empresa) {
                    continue; // ya conectada
                }
                // Siblings follow the same base_year_company naming, so every group member is
                // opened for the principal's year.
                Connection conempresa=getConnection(this.nombreBd+"_"+this.ejercicio+"_"+codigo);
                conexiones.put(codigo, conempresa);
                verificarParcont(conempresa);
            }
        } finally {
            stmt.close();
        }
    }

    /** Comprueba que todas las empresas del grupo tienen igual nivel
     * de movimiento y fecha de apertura.
     * @throws SQLException si no coinciden
     */
    private void verificarParcont(Connection con) throws SQLException {
        Statement stmt=con.createStatement();
        try {
            ResultSet rs=stmt.executeQuery("SELECT NIVMOV,FECHA0 FROM PARCONT WHERE CODIGO=1");
            rs.next();
            // The first connection checked, the principal one, sets the reference values. Each
            // later one must match them, or the SQLException propagates out of conectar.
            if (this.fecha0==null) {
                this.nivMov=rs.getInt("NIVMOV");
                this.fecha0=(XDate) rs.getObject("FECHA0");
            } else {
                if (this.nivMov!=rs.getInt("NIVMOV")) {
                    throw new SQLException("Las empresas del grupo no tienen el mismo nivel de movimiento.");
                }
                if (!this.fecha0.equals(rs.getDate("FECHA0"))) {
                    throw new SQLException("Las empresas del grupo no tienen la misma fecha de apertura.");
                }
            }
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Closes every mapped connection except the principal's, which came from getConnection() and
     * is left open. Clearing fecha0 lets the next verification take fresh reference values.
     */
    @Override
    public void close() throws SQLException {
        if (conexiones!=null) {
            Iterator it=conexiones.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry=(Map.Entry) it.next();
                if (((Integer)entry.getKey()).intValue()==this.empresa) {
                    continue; // dejar abierta la principal
                }
                ((Connection)entry.getValue()).close(); // cerrar todas las creadas
            }
            conexiones.clear();
        }
        fecha0=null;
    }
}
