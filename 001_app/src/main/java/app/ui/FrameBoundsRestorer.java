package app.ui;

import javax.swing.JInternalFrame;

/**
 * Gives an internal frame the bounds stored under its key, if there are any.
 */
class FrameBoundsRestorer implements Runnable
{
    final Application owner;
    final String key;
    final JInternalFrame frame;

    FrameBoundsRestorer(Application owner, String key, JInternalFrame frame)
    {
        this.owner = owner;
        this.key = key;
        this.frame = frame;
    }

    @Override
    public void run()
    {
        Long boundsObject = (Long) owner.storedBounds.get(key);
        if (boundsObject == null) return;
        long bounds = boundsObject.longValue();
        int width = owner.decodeWidth(bounds);
        int height = owner.decodeHeight(bounds);
        if (width <= 0 || height <= 0) return;
        // A frame that cannot be resized keeps its own size and only takes the position.
        if (frame.isResizable())
            frame.setBounds(owner.decodeX(bounds), owner.decodeY(bounds), width, height);
        else
            frame.setLocation(owner.decodeX(bounds), owner.decodeY(bounds));
    }
}
