package app.ui;

import java.awt.Dimension;

/**
 * Runs after the minimum size of a resizable frame has been set by pack(): grows the frame to
 * that minimum when it is smaller.
 */
class ResizableFrameTask implements Runnable {

    final BaseInternalFrame frame;

    ResizableFrameTask(BaseInternalFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        Dimension size = frame.getSize();
        Dimension minimum = frame.getMinimumSize();
        if (size.width < minimum.width || size.height < minimum.height) {
            frame.setSize(Math.max(size.width, minimum.width), Math.max(size.height, minimum.height));
        }
    }
}
