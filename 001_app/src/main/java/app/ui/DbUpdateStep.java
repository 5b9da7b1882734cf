/*
 * Base class for one database change run by DatabaseVersionUpdater.applyUpdates, which calls
 * setConnection immediately before execute(). createStatement and prepareStatement delegate to
 * that connection, so they need it set first.
 */
package app.ui;

import db.jdbc.SQLProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DbUpdateStep {
	
	public DbUpdateStep() {
		super();
	}
	
	public abstract void execute() throws SQLException;
	
	public void setConnection(Connection value) {
		connection = value;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}
	
	/**
	 * Passes this step's connection, the table name and the field names to
	 * SQLProcedure.prepareInsert.
	 */
	public PreparedStatement prepareInsert(String tableName, String... fieldNames)
			throws SQLException {
		return SQLProcedure.prepareInsert(connection, tableName, fieldNames);
	}
	
	private Connection connection;

}
