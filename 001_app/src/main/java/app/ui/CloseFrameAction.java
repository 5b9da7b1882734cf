/*
 * Closes the application desktop's selected internal frame by asking that frame to close itself.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;

/**
 * Command+W: closes the selected internal frame of the application.
 */
class CloseFrameAction extends AbstractAction
{
    final Application owner;

    CloseFrameAction(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JInternalFrame frame = owner.desktop.getSelectedFrame();
        // Only a BaseInternalFrame is asked to close; with no selected frame (null) or a frame of
        // another class, nothing happens.
        if (frame instanceof BaseInternalFrame)
            ((BaseInternalFrame) frame).requestClose();
    }
}
