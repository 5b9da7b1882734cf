/*
 * Refits the zoom from the current zoomMode each time the viewer frame is resized. A null mode
 * leaves the zoom as it is. Resizes before the first paint are skipped because PaintRunnable
 * applies the first zoom itself.
 */
package app.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;

class ResizeListener extends ComponentAdapter {

  final ViewerFrame viewer;

  ResizeListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void componentResized(ComponentEvent evt) {
    if (!viewer.firstPaint) {
      BigDecimal result = viewer.computeZoom(viewer.zoomMode);
      if (result != null) {
        viewer.pageView.setZoom(result.doubleValue() / 100.0);
        viewer.pageView.refresh();
      } // if
    } // if
  } // componentResized(ComponentEvent)

} // ResizeListener
