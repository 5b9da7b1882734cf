/*
 * Lists bank records keyed on "BANCOS" and can append bank details to each record. When the
 * "BANCARIOS" checkbox is set, appendSelectColumns adds the bank columns to the query and
 * fillRecordRows prints a section heading and three rows of risk and account data after the base
 * rows. Four generic columns, Ban1 to Ban4, hold alternating labels and values.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

public class BankAccountsReport extends FichaListing {

  private BoundCheckBox bankDataFlag = new BoundCheckBox("Datos Bancarios");

  public BankAccountsReport(Application mainFrame, AccountingParams accountingParams) {
    super(mainFrame, accountingParams, "BANCOS");
    // The filter dialog opens as soon as the listing is constructed.
    openFilterDialog();
  }

  @Override
  protected void defineRowColumns(Row record) {
    super.defineRowColumns(record);
    // Creates Ban1 to Ban4. Ban1 and Ban3 take labels, and Ban2 and Ban4 take values.
    for (int i = 1; i <= 4; ++i)
      record.addColumn("Ban" + i);
    addAlias("Ban1", "Ban2");
    addAlias("Ban3", "Ban4");
  }

  @Override
  protected void putBindings(Row record) {
    super.putBindings(record);
    record.addColumn("BANCARIOS", bankDataFlag);
  }

  @Override
  protected void defineLayout(ColumnTable columnTable) {
    super.defineLayout(columnTable);
    TextFormatter labelFormat = new TextFormatter("Riesgo Disponible:XXXX");
    TextFormatter dayLabelFormat = new TextFormatter("Días Riesgo:XXXX");
    // Label columns are right-aligned in a scaled font so each label sits against its value.
    columnTable.addColumn("Ban1", FontStyles.VAR_9_SCALED_75, labelFormat, HAlign.RIGHT);
    columnTable.addSpacerAtEnd();
    columnTable.addColumn("Ban2", -3);
    columnTable.addSpacerAtEnd();
    columnTable.addColumn("Ban3", FontStyles.VAR_9_SCALED_75, dayLabelFormat, HAlign.RIGHT);
    columnTable.addSpacerAtEnd();
    columnTable.addColumn("Ban4", -4);
    columnTable.fitWidth();
  }

  @Override
  protected void appendSelectColumns(Row record, StringBuilder queryBuilder,
                                     ArrayList tableNames,
                                     ArrayList whereClauses) {
    super.appendSelectColumns(record, queryBuilder, tableNames, whereClauses);
    // Both this method and fillRecordRows test the same flag, so the extra columns are read only
    // when they were selected.
    if (record.getBooleanByName("BANCARIOS")) {
      queryBuilder.append(",ENTIDAD,SUCURSAL,DCONTROL,NCUENTA");
      queryBuilder.append(",RLIMITE,RACTUAL,RDIAS");
    }
  }

  @Override
  protected void fillRecordRows(Connection connection, Row record,
                                SQLQuery query, LinkedList rows) {
    super.fillRecordRows(connection, record, query, rows);
    if (record.getBooleanByName("BANCARIOS")) {
      BigDecimal riskLimit = query.getBigDecimal("RLIMITE");
      BigDecimal currentRisk = query.getBigDecimal("RACTUAL");
      // The available risk is the limit minus the current risk, for example 10000.00 − 2500.00 =
      // 7500.00.
      BigDecimal availableRisk = riskLimit.subtract(currentRisk);
      // Joins entity, branch, control digits and account number with hyphens.
      String accNo = query.get("ENTIDAD") + "-" + query.get("SUCURSAL") + "-" +
              query.get("DCONTROL") + "-" + query.get("NCUENTA");
      // Adds a section heading row, then three rows pairing the risk figures with the account
      // number and the risk days.
      newRow(rows).setValueByName("SECCION", "Datos Bancarios");
      Row row = newRow(rows);
      row.setValueByName("Ban1", "Riesgo Límite:");
      row.setValueByName("Ban2", riskLimit);
      row.setValueByName("Ban3", "Cuenta:");
      row.setValueByName("Ban4", accNo);
      row = newRow(rows);
      row.setValueByName("Ban1", "Riesgo Actual:");
      row.setValueByName("Ban2", currentRisk);
      row = newRow(rows);
      row.setValueByName("Ban1", "Riesgo Disponible:");
      row.setValueByName("Ban2", availableRisk);
      row.setValueByName("Ban3", "Días Riesgo:");
      row.setValueByName("Ban4", query.get("RDIAS"));
    }
  }
}
