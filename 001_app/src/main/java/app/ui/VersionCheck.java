package app.ui;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.Version;

public class VersionCheck extends Version
{
    /**
     * Reads the database version from the {@code VERSION} table.
     * The authorizationID has to be "DBA" for inserting and
     * creating the table; other users get the exception.
     *
     * @param connection database connection
     * @param createTable If it's true and the table or row is missing,
     *               this method creates it and inserts the version number
     */
    public VersionCheck(Connection connection, boolean createTable) throws SQLException
    {
        boolean tableCreated = false;
        boolean recordSelected = false;
        String version = "0";
        Statement statement = connection.createStatement();
        try {
                DatabaseMetaData meta = connection.getMetaData();
                String authorizationID = meta.getUserName();
                String protection = "";
                // The EXCLUSIVE keyword is added only when the connected user is DBA.
                if(authorizationID.equals("DBA"))
                    protection = "EXCLUSIVE ";
                ResultSet set = statement.executeQuery("SELECT " + protection + "NOMBRE FROM VERSION " +
                        "WHERE CODIGO=1");
                // Being set after the query succeeds, this marks that the table exists, not that
                // it was created here. If no row is found, getString fails, and only the insert
                // below runs.
                tableCreated = true;
                set.next();
                version = set.getString(1);
                recordSelected = true;

        } catch(SQLException exception) {
            // Users other than DBA get every failure rethrown.
            if(!connection.getMetaData().getUserName().equals("DBA"))
                throw exception;
            // No such table or row
            if(createTable ) {
                if(!tableCreated) {
                    statement.executeUpdate("CREATE TABLE VERSION (" +
                    "CODIGO INTEGER," +
                    "NOMBRE CHAR(40) NOT NULL," +
                    "PRIMARY KEY(CODIGO))");
                }
                if(!recordSelected) {
                    statement.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) " +
                    "VALUES (1,'" + version + "')");
                }
            } else {
                throw exception;
            }
        } finally {
            statement.close();
        }
        
        // Parses "0" whenever nothing was read.
        parse(version);
    }
}
