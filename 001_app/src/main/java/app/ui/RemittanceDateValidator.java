/*
 * Background check of the remittance date before generation. A type "D" remittance may not be
 * dated after owner.date, and every remittance date must lie within the inclusive range set by the
 * dates at positions 0 and 13 of owner.remesa. Failures are raised as SQLException carrying the
 * message to show.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;


class RemittanceDateValidator extends BackgroundTask
{
  final RemittanceGenerationDialog form;

  RemittanceDateValidator(RemittanceGenerationDialog form, MessageHandler msgHandler)
  {
    super(msgHandler);
    this.form= form;
  }

  public void perform()
    throws SQLException
  {
    String type= (String)form.typeCombo.get();
    XDate fv= form.dateField.getDate();
    XDate date0= form.owner.remesa.getDate(0);
    XDate date1= form.owner.remesa.getDate(13);

    // The type rule is checked first, so a "D" date that breaks both rules reports the owner.date
    // limit.
    if (type.equals("D") && fv.compareTo(form.owner.date)>0)
    {
      throw new SQLException("La fecha de una remesa al descuento no debe ser posterior "+
        "a ninguna fecha de vencimiento. Es decir, no debe superar '"+
        form.owner.date.getDMY()+"'.");
    }
    if (fv.compareTo(date0)<0 || fv.compareTo(date1)>0)
    {
      throw new SQLException("La fecha de la remesa debe estar entre '"+
        date0.getDMY()+"' y '"+date1.getDMY()+"'.");
    }
  }
}
