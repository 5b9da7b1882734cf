/*
 * Prompt for VAT register renumbering that asks for the year, which defaults to the company's
 * exercise for today. Loading it requests its own close and starts a RenumberVatTask, which reads
 * the year from the shared window.year field.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;


class RenumberVatDialog extends DbActionDialog
{
  final RenumberVatWindow window;

  RenumberVatDialog(RenumberVatWindow window)
  {
    super(window);
    this.window= window;

    addDefault(window.year,window.company.getExerciseFor(new XDate()));

    GridFormPanel form= new GridFormPanel();
    form.setBorder(new EmptyBorder(5,5,5,5));

    form.addLabeledRow("A\u00F1o del Registro de IVA:",window.year);
    form.addVerticalSpace(2);
    form.addTextSpanned("Pulse",2);
    form.addIcon(Icons.acceptIcon);
    form.addText("para comenzar la renumeraci\u00f3n . . .");
    getContentPane().add(form);
  }


  @Override
  public void load()
  {
    requestClose();
    new RenumberVatTask(window);
  }
}
