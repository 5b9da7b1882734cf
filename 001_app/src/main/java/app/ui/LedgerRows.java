/*
 * Turns the ledger query into a flat table with one header row, then one row per movement. An
 * undated query row marks a new account and is not output, and its account number and name are
 * repeated on each following movement. The group company and imputation columns appear only when
 * their flags are set, both in the header and in each row, so the two cell orders must stay in
 * step.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class LedgerRows extends RowSource {

  private SQLQuery query;
  private boolean includeImputation;
  private boolean consolidateGroup;
  private String currentAccount;
  private String currentAccountName;
  final AccountExtractReport owner;

  LedgerRows(AccountExtractReport statement, PrintContext printContext,
             Connection connection, Row record) throws IOException {
    super(printContext);
    owner = statement;
    includeImputation = record.getBooleanByName("IMPUTACION");
    consolidateGroup = record.getBooleanByName("CONSOLIDAR");
    query = statement.buildQuery(connection, record);
    addCell("Cuenta");
    addCell("Nombre");
    addCell("Fecha");
    if (consolidateGroup) addCell("Empresa Grupo");
    addCell("Asiento");
    addCell("Apunte");
    addCell("Concepto");
    addCell("Documento");
    addCell("Debe");
    addCell("Haber");
    if (includeImputation) addCell("Imputación");
    addCell("Repaso");
    addCell("Contrapartida");
    addCell("Nombre Contrapartida");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;
    // A row without date is the header of a new account
    if (query.get("FECHA") == null) {
      currentAccount = query.getString("CUENTA");
      currentAccountName = query.getString("NOMBRE");
      query.next();
    }
    addCell(currentAccount);
    addCell(currentAccountName);
    addCell(query.get("FECHA"));
    if (consolidateGroup)
      addCell(query.get("EMPRESA"));
    addCell(query.get("ASIENTO"));
    addCell(query.get("LINEA"));
    addCell(query.get("CONCEP"));
    addCell(query.get("DOCUM"));
    // The amounts use getBigDecimal, and one of the two cells is empty on each movement.
    addCell(query.getBigDecimal("DEBE"));
    addCell(query.getBigDecimal("HABER"));
    if (includeImputation)
      addCell(query.get("IMPUTACION"));
    addCell(query.get("REPASO"));
    addCell(query.get("CONTRAP"));
    addCell(query.get("NOMBRE"));
    endRow();
    query.next();
    return true;
  }
}
