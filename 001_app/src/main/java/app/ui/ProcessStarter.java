package app.ui;

/**Inicia el proceso y muestra el cuadro de diálogo.*/
class ProcessStarter implements Runnable
{
    final DbAction action;
    final DbProcessDialog dialog;


    ProcessStarter(DbProcessDialog dialog, DbAction action)
    {
        this.dialog= dialog;
        this.action= action;
    }//constructor


    @Override
    public void run()
    {
        // Thread and timer start before showCentered(), because showing this modal dialog does not
        // return until it closes.
        dialog.startTask();
        dialog.timer.start();
        dialog.showCentered();
    }//run()
}//class
