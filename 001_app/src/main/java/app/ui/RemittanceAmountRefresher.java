/*
 * Holder that stores each value set on it and then has the remittance dialog recompute available
 * risk.
 */
package app.ui;

import lib.util.SimpleHolder;


class RemittanceAmountRefresher extends SimpleHolder
{
  final RemittanceGenerationDialog form;

  RemittanceAmountRefresher(RemittanceGenerationDialog form)
  {
    this.form= form;
  }

  public void set(Object ignored)
  {

    super.set(ignored);
    form.updateAvailableRisk();
  }
}
