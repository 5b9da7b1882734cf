/*
 * Button bar for a process dialog where any button index simply closes the dialog through
 * closeDialog.
 */
package app.ui;

class CancelButtonBar extends ButtonBar
{
    final DbProcessDialog dialog;
    final DbAction action;

    CancelButtonBar
    (DbProcessDialog dialog, String[] titles, DbAction action)
    {
        super(titles);
        this.dialog= dialog;
        this.action= action;
    }//constructor


    @Override
    public void onButtonPressed(int ix)
    {
        dialog.closeDialog();
    }//onButtonPressed()
}//class
