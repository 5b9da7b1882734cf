package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class LockEntriesConfirmDialog extends DbActionDialog
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final LockEntriesDialog owner;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  LockEntriesConfirmDialog (LockEntriesDialog mainDialog)
  {
    // Call the parent constructor.
    super (mainDialog);
    this.owner = mainDialog;

    // The previous date is read only
    owner.previousDateField.setEnabled (false);

    Row record = getBindings();

    record.addColumn ("FECHAANT", owner.previousDateField);
    record.addColumn ("FECHA", owner.newDateField);

    // Set the validation task
    showResultFor (owner.newDateField, new LockDateValidationTask (this,
      this, owner));

    // Create the main panel for this dialog
    GridFormPanel panel = new GridFormPanel();

    panel.setBorder (new EmptyBorder (5, 5, 5, 5));
    panel.addLabeledRow ("Fecha de Bloqueo Anterior:",
      owner.previousDateField);
    panel.addLabeledRow ("Fecha de Bloqueo Nueva:",
      owner.newDateField);
    panel.addVerticalSpace (2);  // Add an empty row
    panel.addTextSpanned ("Pulse", 2);
    panel.addIcon (Icons.acceptIcon);
    panel.addText ("para realizar el bloqueo . . .");

    // Build this dialog
    getContentPane().add (panel);

    // Nothing else resets the dialog when it opens: show the current lock date now
    owner.previousDateField.set ((Object) owner.empresa.getLockDate());
  }


  /*******************************************************************
			IMPLEMENTATION
   *******************************************************************/

  @Override
  public void clearToDefaults() throws SQLException
  {
    // Show the current lock date and clear the new one
    owner.previousDateField.set
      ((Object) owner.empresa.getLockDate());
    // The new date starts empty each time, so accepting while it is still empty means removing the
    // lock.
    owner.newDateField.set ((Object) null);

  }


  /**
   * An empty new date asks before removing the lock, and an earlier date asks before moving the
   * lock back. The same date only reports that nothing changed and closes without saving. A later
   * date, or any date when none was set, saves directly.
   */
  @Override
  public void load() throws SQLException
  {
    // Prepare some variables
    XDate lastDate, xDate;

    // Confirm discard changes
    if (!ConfigForm.confirmDiscard (this))
      return;

    // Load the modification dates
    lastDate = owner.previousDateField.getDate();
    xDate = owner.newDateField.getDate();

    if (xDate == null)
    {
      // Ask if it is desired to undo the lock date
      if (Dialogs.confirm (this, "Atención",
          "¿Desea anular el bloqueo de asientos?",
          "Sí", "No", Dialogs.QUESTION))
      {
	// Continue with the standard operation
	super.load();
      }
    }
    else if
    (
      lastDate != null &&
      xDate.compareTo (lastDate) <= 0
    )
    {
      // The outer test already ensures the new date is at most the previous one, so only "<" and
      // "==" can occur.
      if (xDate.compareTo (lastDate) < 0)
      {
	// Ask whether to move the lock date back
	if (Dialogs.confirm (this, "Atención",
	    "¿Desea hacer retroceder la fecha de bloqueo " +
	      "del registro de IVA a '" + xDate.getDMY() + "'?",
	    "Sí", "No", Dialogs.QUESTION))
	{
	  // Continue with the standard operation
	  super.load();
	}
      }
      else if (xDate.compareTo (lastDate) == 0)
      {
	// Information message
	Dialogs.showMessage (this, "Atención",
	  "No se ha modificado la fecha de bloqueo.",
	  "Aceptar", Dialogs.INFORMATION);

	// Close the dialog
	requestClose();
      }
      else
      {
	// Program error exception
	throw new AssertionError();
      }
    }
    else
    {
      // Continue the standard operation
      super.load();
    }
  }


  /**
   * Runs inside the load task once the new date is accepted: the update, then the reload.
   */
  @Override
  public void onLoad() throws SQLException
  {
    process();
    finish();
  }


  void process() throws SQLException
  {
    // Updates the single PARCONT row with CODIGO 1. A null new date is passed as the value when
    // removing the lock.
    PreparedStatement statement;

    // Store the new lock date
    statement = getConnection().prepareStatement
      ("UPDATE PARCONT SET FECHABLOQ=? WHERE CODIGO=1");
    try
    {
      statement.setObject (1, owner.newDateField.getDate());
      statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
    // Committed before the owner frame refreshes, so the refresh sees the new date.
    getConnection().commit();

    // Reconnect, as a parameter form's save does, so the procedures read the new date; the new
    // connection rebuilds the owner frame's parameters, which give the lock date
    getApp().reconnect();
    owner.empresa = ((AccountingApp) getApp()).dataModel;
  }


  void finish()
  {
    // Reload, reporting any SQL error
    try
    {
      // finish cannot throw SQLException, so a reload failure is shown to the user instead.
      clearToDefaults();
    }
    catch (SQLException e)
    {
      printError (e);
    }
  }


}
