/*
 * Extends the table procedure with documents whose rows carry a FILE code pointing at a file kept
 * by FILES. INSERT, UPDATE and DELETE go through the superclass. Insert stores the uploaded file
 * first, and delete removes the file after the row. Any other statement name loads one document,
 * returning its name, size and a stream of its bytes in three extra result columns. deleteDocs and
 * deleteFiles clear the documents of a parent row in two separate steps.
 */
package lib.sql.call;

import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lib.util.TextUtil;
import lib.util.XArray;

public class FRM_DOCS extends FRM_TABLE {
  private PreparedStatement selectDocsStatement;
  private PreparedStatement deleteDocStatement;

  /**
   * Created and initialised with this procedure on first use by whichever method needs it.
   */
  private FILES files;

  private String lastTableName;
  private String lastColumnNames;

  @SuppressWarnings("cast")
  public void run(XArray arguments) throws SQLException {
    String statementName = (String)arguments.get(0);
    if (("INSERT".equals(statementName)) || ("UPDATE".equals(statementName)) || ("DELETE".equals(statementName))) {
      super.run(arguments);
      return;
    }
    // Any other name is taken as a statement to load by code from the second argument; the
    // argument count is checked only with assertions on.
    assert(arguments.size() == 2);
    loadDocument(statementName, (Integer)arguments.get(1));
  }

  @Override
  protected void buildResultType(SQLRowType rowType) {
    super.buildResultType(rowType);
    rowType.add("FILENAME", Types.CHAR);
    rowType.add("FILESIZE", Types.INTEGER);
    rowType.add("FILEBLOB", Types.BLOB);
  }

  public void insert() throws SQLException {
    if (this.files == null)
      (this.files = new FILES()).init(this);
    String fileName = (String)getAdditionalParameter("FILENAME");
    int fileSize = ((Integer)getAdditionalParameter("FILESIZE")).intValue();
    InputStream fileBlob = (InputStream)getAdditionalParameter("FILEBLOB");
    int code = this.files.insert(fileName, fileSize, fileBlob);
    // The new code goes into the row's FILE column before the row itself is inserted.
    getRow().set("FILE", Integer.valueOf(code));
    super.insert();
  }

  public void delete() throws SQLException {
    if (this.files == null)
      (this.files = new FILES()).init(this);
    // The code is read from the previous row before the superclass delete, and the file is removed
    // only after that delete returns.
    int code = getRowAnt().getInt("FILE");
    super.delete();
    this.files.delete(code);
  }

  private void loadDocument(String statementName, int code) throws SQLException {
    configure(statementName, "FILE");
    select(Integer.valueOf(code));
    if (this.files == null)
      (this.files = new FILES()).init(this);
    String fileName = this.files.getName(code);
    int fileSize = this.files.getSize(code, fileName);
    SQLRow rs = getResult();
    // Clearing first means only the three file columns are set in the result.
    rs.setNulls();
    rs.set("FILENAME", fileName);
    rs.set("FILESIZE", Integer.valueOf(fileSize));
    rs.set("FILEBLOB", this.files.read(code, fileName));
    setResult(true);
  }

  public List deleteDocs(String statementName, String columnNames, Object... values) throws SQLException {
    // The cached statements depend on both table and columns, so a change in either drops and
    // rebuilds them.
    if ((!statementName.equals(this.lastTableName)) || (!columnNames.equals(this.lastColumnNames))) {
      close(this.selectDocsStatement);
      this.selectDocsStatement = null;
      close(this.deleteDocStatement);
      this.deleteDocStatement = null;
    }
    if (this.deleteDocStatement == null)
      this.deleteDocStatement = prepareStatement("DELETE FROM DOC" + statementName + " WHERE FILE=?");
    if (this.selectDocsStatement == null) {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT FILE FROM DOC" + statementName);
      // E.g. ORDERS with YEAR,NUM gives SELECT FILE FROM DOCORDERS ORDER BY YEAR,NUM,FILE INDEX
      // YEAR=?,NUM=?, so values must match the columns in number and order.
      builder.append(" ORDER BY " + columnNames + ",FILE");
      String[] index = TextUtil.splitCsv(columnNames);
      builder.append(" INDEX " + index[0] + "=?");
      for (int i = 1; i < index.length; i++)
        builder.append("," + index[i] + "=?");
      this.selectDocsStatement = prepareStatement(builder.toString());
      this.lastTableName = statementName;
      this.lastColumnNames = columnNames;
    }
    for (int i = 0; i < values.length; i++)
      this.selectDocsStatement.setObject(i + 1, values[i]);
    ResultSet resultSet = this.selectDocsStatement.executeQuery();
    ArrayList documents = new ArrayList();
    while (resultSet.next()) {
      Integer code = (Integer)resultSet.getObject(1);
      documents.add(code);
      this.deleteDocStatement.setObject(1, code);
      // Each listed row is deleted by its code, and a delete that removes nothing stops with an
      // error.
      if (this.deleteDocStatement.executeUpdate() == 0)
        throw new SQLException("No se ha podido borrar un documento.");
    }
    return documents;
  }

  /**
   * Takes the list returned by deleteDocs and removes each stored file together with its FILES
   * row.
   */
  public void deleteFiles(List documents) throws SQLException {
    if (this.files == null)
      (this.files = new FILES()).init(this);
    for (Integer code : (List<Integer>)documents)
      this.files.delete(code.intValue());
  }

  public void close() throws SQLException {
    super.close();
    close(this.selectDocsStatement);
    this.selectDocsStatement = null;
    close(this.deleteDocStatement);
    this.deleteDocStatement = null;
    close(this.files);
  }
}
