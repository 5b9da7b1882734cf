/*
 * Connects an in-process JDBC connection to a row handler through two in-memory stream pairs, with
 * no socket between them. What the connection writes into readerBuffer reaches the handler as
 * inputReader, and the handler's replies on inputWriter travel through writerBuffer back to the
 * connection's outputReader. Each run call passes pending input to the handler once, and returns
 * at once when nothing is waiting. close shuts the connection and the four streams, then drops
 * every reference.
 */
package app.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Permite la comunicación entre una instancia de Connection creada en
 * el mismo proceso.
 * 
 */

public final class ConnectionPipe implements Runnable {
	
	public ConnectionPipe(RowHandler handler, DatabaseSession session) {

		try {
			StreamPair readerBuffer = new StreamPair();
			StreamPair writerBuffer = new StreamPair();
			
			this.inputReader = readerBuffer.openReader();
			this.outputReader = writerBuffer.openReader();
			this.inputWriter = writerBuffer.openWriter();
			this.outputWriter = readerBuffer.openWriter();
			
			this.handler = handler;
			
			String connectionUrl = "jdbc:bd4://" + session.getDatabaseName();
			
			this.connection = new db.jdbc.RemoteConnection(this, 
							this.outputReader, this.outputWriter, 
							connectionUrl, session.getUserName(), session.getSelfRef());
			
			connection.setAutoCommit(false);
		}
		catch (Exception ex) {
			throw new DbException(ex);
		}
	}
	
	@Override
	public void run() {
		
		try {
			// Atender operaciones solicitadas por RemoteConnection
			if (inputReader.available() > 0)
				this.handler.handle(inputReader, inputWriter);
		}
		catch (Exception ex) {
			// Las excepciones de E/S llegan sin declarar desde los flujos
			if (ex instanceof IOException)
				throw new DbException(ex);
			throw ex;
		}
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public void close() {
		try {
			// The connection error takes precedence over a stream error, and at most one
			// DbException is thrown, only after the streams have been tried.
			String sError = null;
			
			try {
				connection.close();
			}
			catch (SQLException ex) {
				sError = ex.toString();
			}
			
			try {
				inputReader.close();
				outputReader.close();
				inputWriter.close();
				outputWriter.close();
			}
			catch (Exception ex) {
				// Las excepciones de E/S llegan sin declarar desde los flujos
				if (! (ex instanceof IOException))
					throw ex;
				if (sError == null)
					sError = ex.toString();
			}
			
			if (sError != null)
				throw new DbException(sError);
		}
		finally {
			connection = null;
			inputReader = null;
			inputWriter = null;
			outputReader = null;
			outputWriter = null;
			handler = null;
		}
	}
	
	//------------
	// Miembros
	//------------
	
	private DataReader inputReader;
	private DataReader outputReader;
	private DataWriter inputWriter;
	private DataWriter outputWriter;
	private RowHandler handler;
	private Connection connection;
}
