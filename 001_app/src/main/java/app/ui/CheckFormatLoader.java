/*
 * Loads the print format for the chosen form type into a caller-supplied Row. The bank's cheque or
 * promissory-note format code selects one FORTALONARIO record, and every column of that record,
 * name and value, is copied into the Row from which CheckPrintReport.createRunner reads the page
 * size and margins.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

// Load in the correct form.
class CheckFormatLoader extends BackgroundTask
{
  final Row params, format;
  final CheckPrintReport owner;
  CheckFormatLoader(CheckPrintReport owner, ReportBase base, Row args, Row pageFormat)
  {
    super(base);
    this.owner = owner;
    this.params = args;
    this.format = pageFormat;
  }
  @Override
  public void perform() throws SQLException
  {
    String formField;
    // 'C' and 'P' are the type codes set by CheckPrintForm's choice group; any other value is
    // treated as a programming error.
    if("C".equals(params.getValueByName("TIPO")))
      formField = "FORCHEQUE";
    else if("P".equals(params.getValueByName("TIPO")))
      formField = "FORPAGARE";
    else throw new AssertionError();
    PreparedStatement statement = owner.getOwner().getConnection().prepareStatement("SELECT * FROM FORTALONARIO WHERE CODIGO=?");
    try
    {
      statement.setObject(1, params.getValueByName(formField));
      ResultSet result = statement.executeQuery();
      if(!result.next())
        throw new SQLException("No se ha definido el formato en el banco.");
      ResultSetMetaData meta = result.getMetaData();
      int cols = meta.getColumnCount();
      // Only the first matching record is used, and format is expected to start empty, like the
      // new Row that createRunner passes.
      for(int col=1; col<=cols; col++)
        format.addColumn(meta.getColumnName(col));
      for(int col=1; col<=cols; col++)
        format.setValue(col, result.getObject(col));
    }
    finally
    {
      // Closing the statement also closes its ResultSet, as JDBC requires.
      statement.close();
    }
  }
}
