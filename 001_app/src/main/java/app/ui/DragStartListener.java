package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Records where a drag of the main window starts: the distance from the window's corner to the
 * pointer, in screen coordinates.
 */
class DragStartListener extends MouseAdapter
{
    final Application owner;

    DragStartListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        owner.unusedCounter1 = e.getXOnScreen() - owner.getX();
        owner.unusedCounter2 = e.getYOnScreen() - owner.getY();
    }
}
