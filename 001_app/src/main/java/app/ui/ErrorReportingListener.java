/*
 * Action listener that calls the task's execute on each event and passes any Throwable, with the
 * holder cast to Component, to BaseFrame.printError instead of letting it propagate.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lib.util.Holder;

final class ErrorReportingListener
    implements ActionListener
{
    final BackgroundTask action;
    final Holder component;

    ErrorReportingListener(BackgroundTask actionBase, Holder holder)
    {
        action = actionBase;
        component = holder;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            action.execute();
        }
        catch(Throwable t)
        {
            BaseFrame.printError((Component)component, t);
        }
    }
}
