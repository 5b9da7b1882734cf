/*
 * Repaints the page view and the title after a page change. Only on the first paint does it also
 * apply the fit zoom; for example, 75.00 percent becomes a factor of 0.75. It then clears
 * firstPaint.
 */
package app.ui;

import java.math.BigDecimal;

class PaintRunnable implements Runnable {

  final ViewerFrame viewer;

  PaintRunnable(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Runnable

  @Override
  public void run() {
    if (viewer.firstPaint) {
      BigDecimal result = viewer.computeZoom(viewer.zoomMode);
      if (result != null) {
        viewer.pageView.setZoom(result.doubleValue() / 100.0);
      } // if
    } // if
    viewer.pageView.refresh();
    viewer.updateTitle();
    viewer.firstPaint = false;
  } // run

} // PaintRunnable
