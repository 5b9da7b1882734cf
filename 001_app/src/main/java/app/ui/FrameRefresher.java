package app.ui;

import java.awt.Frame;

/**
 * Repaints the application windows still open, posted on Mac OS after a window has closed.
 */
class FrameRefresher implements Runnable
{
    @Override
    public void run()
    {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
            if (frames[i] instanceof Application && frames[i].isDisplayable())
            {
                frames[i].validate();
                frames[i].repaint();
            }
        }
    }
}
