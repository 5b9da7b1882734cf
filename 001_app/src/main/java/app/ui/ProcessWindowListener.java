package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ProcessWindowListener
extends WindowAdapter
{
    final DbProcessDialog dialog;
    final DbAction action;
    final ButtonBar buttons;

    ProcessWindowListener
    (DbProcessDialog dialog, DbAction action, ButtonBar buttons)
    {
        this.dialog= dialog;
        this.action= action;
        this.buttons= buttons;
    }//constructor



    /**La primera vez que se muestra el cuadro de diálogo.*/
    @Override
    public void windowOpened(WindowEvent e)
    {
        // When the dialog first opens, focus goes to the only button, "Cancelar Proceso".
        UiHelper.requestFocusLater(buttons.getButton(0));
    }//windowOpened()
}//class
