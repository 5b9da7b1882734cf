/*
 * Holds the management type of a collection and writes its label into the page's managementField
 * on every set: null becomes Caja, B Banco, R Cobrador and A Reembolso.
 */
package app.ui;

import lib.util.SimpleHolder;

class CollectTypeLabeler extends SimpleHolder
{
  final VatBookPanel owner;
  final CollectPage page;
  
  CollectTypeLabeler(CollectPage page, VatBookPanel owner)
  {
    this.page = page;
    this.owner = owner;
  }
  
  @Override
  public void set(Object value)
  {
    super.set(value);
    if (value == null)
      page.managementField.setText("Caja");
    else if (value.equals("B"))
      page.managementField.setText("Banco");
    else if (value.equals("R"))
      page.managementField.setText("Cobrador");
    else
    {
      // Any other value throws AssertionError, after super.set has already stored it.
      if (!value.equals("A")) throw new AssertionError();
      page.managementField.setText("Reembolso");
    }
  }
}
