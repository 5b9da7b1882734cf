/*
 * Action for journal renumbering that creates its prompt dialog. It refuses to execute again, with
 * a warning, while RenumberJournalTask has the running flag set.
 */
package app.ui;

import java.sql.SQLException;


public class RenumberJournalWindow extends DbAction
{
  boolean running= false;


  public RenumberJournalWindow(Application ownerApp)
  {
    super(ownerApp,"Renumerador Asientos");
    new RenumberJournalDialog(this);
  }


  public void execute()
    throws SQLException
  {
    if (running)
    {
      Dialogs.showMessage(getSession(),getTitle(),
        "El renumerador de asientos ya est\u00e1 ejecut\u00e1ndose.","Aceptar",
        Dialogs.WARNING);
      return;
    }

    super.execute();
  }
}
