/*
 * Runs a recovery routine in the database from the command line. It connects as DBA through
 * ConnectionFactory to a jdbc:bd4 URL with autocommit off. It then calls the stored procedure
 * RECOVER_<name> with a mode and an optional subprocess, prints each returned MESSAGE with ERROR
 * rows flagged, and commits. As a procedure, run reads the same mode and subprocess into fields
 * and hands off to recover.
 */
package lib.sql.call;

import db.jdbc.ConnectionFactory;
import db.jdbc.SQLWorkerProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class RECOVER extends SQLWorkerProcedure {
	
	private boolean updateMode;
	private String subprocess;
	
	
	public static void main (String[] args) {
		Connection conn;
		try {
			if (args.length<2) {
				System.out.println("PARAMETROS:  RECUPERADOR  [IP:PUERTO/]BD  [claveDBA]  [SELECT/UPDATE [SUBPROCESO]]");
				System.exit(0);
			}
			int index=0;
			String recovery=args[index++];
			String bd = args[index++]; // URL de conexion
			String pwd=null;
			// A password is read only when the database argument contains '/'; in that case, a
			// fixed default is used if the argument is absent.
			if (bd.indexOf('/')!=-1) pwd=args.length>index ?args[index++] :"SQL";
			String url = "jdbc:bd4://" + bd;
			System.out.println("Conectando con " + url);
			
			conn = ConnectionFactory.connect(url, "DBA", pwd);
			conn.setAutoCommit(false);
			
			System.out.println("Comprobando...");
			// The mode defaults to SELECT and the subprocess to null when those arguments are not
			// given.
			String mode=args.length>index ?args[index++] :"SELECT";
			String subprocess=args.length>index ?args[index++] :null;
			PreparedStatement pp=conn.prepareStatement("CALL RECOVER_" + recovery + " (?,?)");
			pp.setObject(1, mode);
			pp.setObject(2, subprocess);
			try {
				ResultSet res=pp.executeQuery();
				while (res.next()) {
					if (res.getBoolean("ERROR")) {
						System.out.print("ERROR !!  ");
					} 
					System.out.println(res.getObject("MESSAGE"));
				}
				// With autocommit off, this commit is what makes an UPDATE-mode run permanent.
				conn.commit();
				System.out.println("\u00a1\u00a1 Fin !!");
			}finally {
				pp.close();
				conn.close();
			}
		}catch (SQLException ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}
	
	
	
	
	/**
	 * @param arguments: [SELECT/UPDATE [subprocess]]
	 */
	@Override
	public void run (XArray arguments) throws SQLException {
		Iterator args=arguments.iterator();
		String mode=(String) args.next();
		if ("SELECT".equals(mode)) {
			updateMode=false;
		} else if ("UPDATE".equals(mode)) {
			updateMode=true;
		} else throw new SQLException();
		subprocess=null;
		if (args.hasNext()) subprocess=(String) args.next();
		if (args.hasNext()) throw new SQLException();
		recover();
	}
	
	
	public boolean update () {
		return updateMode;
	}
	
	
	/**
	 * Delegates with the subprocess stored by the last run.
	 */
	public void recover () throws SQLException {
		recover(subprocess);
	}
	
	
/**
 * @param subprocess: subproceso a recuperar (puede ser null por defecto)
 */
	public void recover (String subprocess) throws SQLException {
		throw new SQLException("No implementado");
	}
	
	
}
