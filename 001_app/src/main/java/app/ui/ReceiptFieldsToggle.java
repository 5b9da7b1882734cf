/*
 * Holds the surcharge flag and keeps the three surcharge rows in step with it. While the owner's
 * exempt flag is true, any value is stored as false. A change enables or disables the RECBIM,
 * RECPOR and RECIMP columns 1 to 3. Disabling also clears them and recalculates totals.
 */
package app.ui;

import javax.swing.JComponent;

import lib.util.SimpleHolder;

class ReceiptFieldsToggle extends SimpleHolder
{
  final VatRegisterForm owner;
  
  ReceiptFieldsToggle(VatRegisterForm form)
  {
    owner = form;
  }
  
  @Override
  public void set(Object value)
  {
    // Always switched off while the exempt flag is set
    Boolean cash = (Boolean)owner.exemptHolder.get();
    if ((cash != null) && (cash.booleanValue())) value = Boolean.FALSE;
    super.set(value);
    // Null is stored, but the fields are left as they are.
    if (value == null) return;
    boolean isReceipt = ((Boolean)value).booleanValue();
    // The enabled state of surchargePercent1 stands for the current state, so setting the same
    // value again neither clears fields nor recalculates.
    if (isReceipt != owner.surchargePercent1.isEnabled())
    {
      Row record = owner.getRecord();
      for (int n = 1; n <= 3; n++)
      {
        owner.setComponentEnabled((JComponent)record.holderOf("RECBIM"+n), isReceipt);
        owner.setComponentEnabled((JComponent)record.holderOf("RECPOR"+n), isReceipt);
        owner.setComponentEnabled((JComponent)record.holderOf("RECIMP"+n), isReceipt);
        if (!isReceipt) 
        {
          record.setValueByName("RECBIM"+n, null);
          record.setValueByName("RECPOR"+n, null);
          record.setValueByName("RECIMP"+n, null);
        }
      }
      // Totals are recalculated only after the surcharge amounts are cleared.
      if (!isReceipt) owner.recalcTotals();
    }
  }
}
