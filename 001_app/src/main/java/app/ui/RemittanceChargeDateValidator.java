/*
 * Background check of the remittance charge date. The date is compared with the remittance date
 * and with the dates at positions 0 and 13 of owner.remesa. With no charge date, type "C" copies
 * the remittance date into the field and any other type passes. When a charge date is given, it
 * must be on or after the remittance date and within that range, otherwise an SQLException carries
 * the message.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;


class RemittanceChargeDateValidator extends BackgroundTask
{
  final RemittanceGenerationDialog form;

  RemittanceChargeDateValidator(RemittanceGenerationDialog form, MessageHandler msgHandler)
  {
    super(msgHandler);
    this.form= form;
  }

  public void perform()
    throws SQLException
  {
    String type= (String)form.typeCombo.get();
    XDate fv= form.dateField.getDate();
    XDate fc= form.chargeDateField.getDate();

    XDate date0= form.owner.remesa.getDate(0);
    XDate date1= form.owner.remesa.getDate(13);

    if (fc==null)
    {
      if (type.equals("C"))
      {
        form.chargeDateField.set(fv);
      }
    }
    else
    {
      if (fc.compareTo(fv)<0)
      {
        throw new SQLException("La fecha de cargo debe ser igual o "+
          "posterior a la de la remesa.");
      }
      // Both bounds are inclusive, so a charge date equal to either one passes.
      if (fc.compareTo(date0)<0 || fc.compareTo(date1)>0)
      {
        throw new SQLException("La fecha de cargo debe estar entre '"+
          date0.getDMY()+"' y '"+date1.getDMY()+"'.");
      }
    }
  }
}
