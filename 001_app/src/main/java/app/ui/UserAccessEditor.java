/*
 * Editor for the ACCESOS rows of the user selected in the users list, keyed by user, company and
 * year. Rows are not written directly: insert runs the USER_ADMIN procedure with CREATE and
 * deleteRow runs it with DROP, passing the login, year and company. update only accepts an
 * unchanged row. Each MESSAGE the procedure returns is printed to standard output. The company and
 * year pair is checked against BDDATOS, and the company code is resolved to a name from EMPRESAS.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class UserAccessEditor extends TableLookupForm {
  final UsersWindow parent;

  // Accesos
  private CodeTextField companyField;
  private CodeTextField companyNameField;

  private CodeTextField yearField;

  UserAccessEditor(UsersWindow app) {
    super(app, "ACCESOS", "Accesos");
    companyField = new IntegerField(4);
    companyNameField = new CodeTextField(40);
    yearField = new IntegerField(4);

    parent = app;

    // Estructura
    setReadOnly(false);
    Row r = getRecord();
    // USUARIO has no edit field here, but it is part of the key with company and year.
    r.addColumn("USUARIO");
    r.addColumn("EMPRESA", companyField);
    r.addColumn("ANYO", yearField);
    setKeyColumns("USUARIO,EMPRESA,ANYO");
    linkParent(app.usersList);
    addTableLookup("ANYO");

    // Enlaces tipo KeyPair y LinkTable
    Row record = new Row();
    record.addColumn("EMPRESA", companyField);
    record.addColumn("ANYO", yearField);
    showErrorWithOption("EMPRESA,ANYO", record, "BDDATOS", "Base de Datos");
    addKeyPair(companyField, companyNameField, "EMPRESAS", "Empresa");

    // Busqueda por EMPRESA, ANYO
    BrowsePanel grid = createTable(7);
    // Both columns sort by user and company with years in descending order, so each company's
    // newest year comes first.
    grid.addField("EMPRESA", "", 4, "USUARIO,EMPRESA,ANYO DESC");
    grid.addChoiceField(columnNameOf(companyNameField), "Empresa", 40);
    grid.addField("ANYO", "Año", 4, "USUARIO,EMPRESA,ANYO DESC");
  }

  final JPanel buildPanel() {
    // Panel inferior
    FormPanel panelN = new FormPanel();
    panelN.setBorder(new LabeledBorder());
    panelN.addRow("Empresa:", companyField, companyNameField);
    panelN.addRow("Año:", yearField, new JLabel(Icons.saveIcon));
    parent.bindKeyListeners(new JComponent[] {
      yearField
    });

    // Estructura
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(getTable(), BorderLayout.CENTER);
    topPanel.add(panelN, BorderLayout.SOUTH);
    return topPanel;
  }

  @Override
  public void insert() throws SQLException {
    executeProcedure("CREATE");
  }

  @Override
  public void update() throws SQLException {
    // A row that differs from its original record throws, so only insert and delete change access.
    if (!getRecord().equals(getOriginalRecord())) throw new SQLException();
  }

  @Override
  public void deleteRow() throws SQLException {
    executeProcedure("DROP");
  }

  @Override
  public void clearFields() {
    super.clearFields();
    // After the base clear, an empty company also blanks the year, so a cleared form never shows a
    // year without a company.
    if (companyField.get() == null) yearField.set(null);
  }

  private void executeProcedure(String kind) throws SQLException {
    PreparedStatement statement = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)");
    try {

      int n = 1;
      // Argument order is kind, login, year, company, with the year before the company, unlike the
      // key order.
      statement.setObject(n++, kind);
      statement.setObject(n++, parent.usersList.loginField.get());
      statement.setObject(n++, yearField.get());
      statement.setObject(n++, companyField.get());
      // The procedure answers with rows, and the MESSAGE column of each one is printed.
      ResultSet resultSet = statement.executeQuery();

      while (resultSet.next()) {
        System.out.println(resultSet.getString("MESSAGE"));
      }

    } finally {
      // The statement is closed even when the call or the reading of messages throws.
      statement.close();
    }
  }
}
