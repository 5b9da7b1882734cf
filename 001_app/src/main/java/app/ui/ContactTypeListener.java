/*
 * Switches the dialog's controls when the contact type changes. Clients, suppliers and creditors
 * enable the payment filters, type group and tabs, and each sets its own classification value;
 * only clients keep the representative. Any other type disables and clears all of these.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContactTypeListener implements ChangeListener
{
  final ContactListParamsPanel p;


  ContactTypeListener (ContactListParamsPanel p)
  {
    this.p = p;
  }

  @Override
  public void stateChanged (ChangeEvent e)
  {
    // Clients, suppliers and creditors have payment data, type groups and
    // classification; only clients have a representative
    if ("C".equals (p.contactTypeCombo.get ()))
    {
      p.setPaymentEnabled (true);
      p.setFieldEnabled (p.typeGroup, true);
      p.setFieldEnabled (p.representative, true);
      p.tabs.setEnabled (true);
      p.report.classification.setValue ("TIPOSCLI");
    }
    else if ("P".equals (p.contactTypeCombo.get ()))
    {
      p.setPaymentEnabled (true);
      p.setFieldEnabled (p.typeGroup, true);
      p.setFieldEnabled (p.representative, false);
      p.tabs.setEnabled (true);
      p.report.classification.setValue ("TIPOSPRO");
    }
    else if ("A".equals (p.contactTypeCombo.get ()))
    {
      p.setPaymentEnabled (true);
      p.setFieldEnabled (p.typeGroup, true);
      p.setFieldEnabled (p.representative, false);
      p.tabs.setEnabled (true);
      p.report.classification.setValue ("TIPOSACR");
    }
    else
    {
      // Disabling also clears the values, so no filter left from a previous type reaches the
      // query.
      p.setPaymentEnabled (false);
      p.setFieldEnabled (p.typeGroup, false);
      p.setFieldEnabled (p.representative, false);
      p.tabs.setEnabled (false);
      p.report.classification.setValue (null);
    }
  }

}
