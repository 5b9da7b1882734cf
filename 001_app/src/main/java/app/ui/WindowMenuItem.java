package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Entry of the window menu: shows the short title of an internal frame and brings that frame to
 * the front.
 */
class WindowMenuItem extends JMenuItem implements ActionListener
{
    final BaseInternalFrame frame;

    WindowMenuItem(BaseInternalFrame frame)
    {
        super(Application.getShortTitle(frame), frame.getFrameIcon());
        this.frame = frame;
        addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        frame.restoreFrame();
    }
}
