/*
 * Deletes one DOMPAGOS record, identified by its code, after first handing each TALONARIO row that
 * references it to a TALONARIO_DELETE procedure, passing that row's type, bank, series and number.
 * The statements and the helper are created on the first run and reused by later runs.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class DOMPAGOS_DELETE extends SQLProcedure
{
	private PreparedStatement deleteStatement;
   private PreparedStatement selectStatement;
   private TALONARIO_DELETE talonarioDelete;

	@Override
	public void run(XArray arg) throws SQLException
	{
      assert arg.size()==1;
		// The argument array holds only the DOMPAGOS code.
		Integer Dompago = (Integer)arg.get(0);
      
		prepareStatements();

      // borrar todos los talonarios
      selectStatement.setObject(1,Dompago);
      ResultSet rs = selectStatement.executeQuery();
      while (rs.next())
      {
      	talonarioDelete.run(
         	rs.getString("TIPO"),(Integer)rs.getObject("BANCO"),
            rs.getString("SERIE"),(Integer)rs.getObject("NUMERO"));
      }

      deleteStatement.setObject(1,Dompago);
      // Zero deleted rows raises an exception, which happens after the talonarios have already
      // been passed to TALONARIO_DELETE.
      if (deleteStatement.executeUpdate()==0)
         throw new SQLException();
	}

	private void prepareStatements() throws SQLException
	{
      if (selectStatement==null)
         selectStatement = prepareStatement("SELECT TIPO,BANCO,SERIE,NUMERO " +
         	"FROM TALONARIO ORDER BY DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO " +
            "INDEX DOMPAGO=?");
            
		if (deleteStatement==null)
         deleteStatement = prepareStatement("DELETE FROM DOMPAGOS WHERE CODIGO=?");
         
      if (talonarioDelete==null)
      {
      	talonarioDelete = new TALONARIO_DELETE();
         // The helper is initialised from this procedure before its first use.
         talonarioDelete.init(this);
      }
	}

	@Override
	public void close() throws SQLException
	{
		close(deleteStatement); deleteStatement = null;
		close(selectStatement); selectStatement = null;
		close(talonarioDelete);
	}
}
