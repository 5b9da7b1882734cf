/*
 * Prompt dialog for journal renumbering. Loading it requests its own close and starts a
 * RenumberJournalTask for the same window.
 */
package app.ui;

import javax.swing.border.EmptyBorder;


class RenumberJournalDialog extends DbActionDialog
{
  final RenumberJournalWindow window;

  RenumberJournalDialog(RenumberJournalWindow window)
  {
    super(window);
    this.window= window;

    GridFormPanel form= new GridFormPanel();
    form.setBorder(new EmptyBorder(5,5,5,5));
    form.addTextNext("Pulse");
    form.addIcon(Icons.acceptIcon);
    form.addText("para comenzar la renumeraci\u00f3n . . .");
    getContentPane().add(form);
  }


  @Override
  public void load()
  {
    // The prompt's close is requested before the renumbering task is created.
    requestClose();

    new RenumberJournalTask(window);
  }
}
