package app.ui;

/**Inicia la tarea y muestra la ventana.*/
class TaskStarter
implements Runnable
{
    final DbAction action;
    final DbTaskDialog dialog;


    TaskStarter(DbTaskDialog dialog, DbAction action)
    {
        this.dialog= dialog;
        this.action= action;
    }//constructor


    @Override
    public void run()
    {
        // Worker thread and timer start first, and the frame is shown after them.
        dialog.startTask();
        dialog.timer.start();
        dialog.restoreFrame();
    }//run()
}//class
