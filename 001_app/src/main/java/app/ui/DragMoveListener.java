package app.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Moves the main window with the pointer, keeping the offset DragStartListener recorded.
 */
class DragMoveListener extends MouseMotionAdapter
{
    final Application owner;

    DragMoveListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        owner.setLocation(e.getXOnScreen() - owner.unusedCounter1,
                e.getYOnScreen() - owner.unusedCounter2);
    }
}
