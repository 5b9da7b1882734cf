/*
 * FieldVerifier whose verifyInput calls the task's execute and answers true. If anything is
 * thrown, it reports the error through BaseFrame.printError against the holder and answers false.
 */
package app.ui;

import java.awt.Component;

import lib.util.Holder;

final class ErrorReportingOperation extends FieldVerifier
{
    final BackgroundTask action;
    final Holder component;

    ErrorReportingOperation(BackgroundTask actionBase, Holder holder)
    {
        action = actionBase;
        component = holder;
    }

    @Override
    public boolean verifyInput()
    {
        try
        {
            action.execute();
            return true;
        }
        catch(Throwable t)
        {
            BaseFrame.printError((Component)component, t);
        }
        return false;
    }
}
