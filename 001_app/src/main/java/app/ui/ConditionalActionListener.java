package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Exit item: closes the application window once every internal frame agrees to close.
 */
class ConditionalActionListener implements ActionListener
{
    final Application owner;

    ConditionalActionListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (owner.canClose())
            owner.forceClose();
    }
}
