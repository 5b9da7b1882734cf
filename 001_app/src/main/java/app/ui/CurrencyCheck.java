/*
 * Check registered by CollectionsDialog that accepts the client only when currencyField holds the
 * Integer 1. A null or any other value throws an SQLException.
 */
package app.ui;

import java.sql.SQLException;

class CurrencyCheck extends BackgroundTask {
  final CollectionsDialog owner;

  CurrencyCheck(CollectionsDialog app, MessageHandler context) {
    super(context);
    owner = app;
  }

  @Override
  public void perform() throws SQLException {
    Integer currency = (Integer) owner.currencyField.get();
    if (currency != null && currency.intValue() == 1) {
      // OK para continuar
    }
    else {
      throw new SQLException("El cliente seleccionado no tiene moneda contable.");
    }
  }
}
