/*
 * Reacts to changes in the remittance dialog. For type "D" it clears and disables the charge date,
 * and if the remittance date is missing or later than owner.date, it resets that date to
 * owner.date and shows a warning. Any other type is asserted to be "C" and re-enables the charge
 * date.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lib.util.XDate;


class RemittanceDateListener implements ChangeListener
{
  final RemittanceGenerationDialog form;

  RemittanceDateListener(RemittanceGenerationDialog form)
  {
    this.form= form;
  }

  public void stateChanged(ChangeEvent ev)
  {
    XDate fv= form.dateField.getDate();
    String type= (String)form.typeCombo.get();

    if (type.equals("D"))
    {

      form.chargeDateField.set(null);
      form.chargeDateField.setEnabled(false);

      if (fv==null || fv.compareTo(form.owner.date)>0)
      {
        form.dateField.set(form.owner.date);
        Dialogs.showMessage(form,"Realizaci\u00f3n de Remesas",
          "Se ha ajustado la fecha de la remesa a la del primer vencimiento.",
          "Aceptar",Dialogs.WARNING);
      }
    }
    else
    {

      assert(type.equals("C"));
      form.chargeDateField.setEnabled(true);
    }
  }
}
