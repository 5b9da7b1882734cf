/*
 * Gives the shared toolbar buttons to whichever viewer frame is active. On activation it queues an
 * ActivationRunnable, which attaches this viewer's listeners and tooltips. On deactivation it
 * clears those same listener instances at once and puts back the tooltips that were saved on
 * activation.
 */
package app.ui;

import java.awt.EventQueue;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ViewerFrameListener extends InternalFrameAdapter {

  final ViewerFrame viewer;

  ViewerFrameListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void internalFrameActivated(InternalFrameEvent evt) {
    // Attaching waits for the event queue, while the clearing below happens immediately.
    EventQueue.invokeLater(new ActivationRunnable(this));
  } // internalFrameActivated

  @Override
  public void internalFrameDeactivated(InternalFrameEvent evt) {
    viewer.firstButton.clearActionListener(viewer.firstListener);
    viewer.previousButton.clearActionListener(viewer.previousListener);
    viewer.nextButton.clearActionListener(viewer.nextListener);
    viewer.lastButton.clearActionListener(viewer.lastListener);
    viewer.zoomButton.clearActionListener(viewer.zoomListener);
    viewer.searchButton.clearActionListener(viewer.searchListener);
    viewer.zoomButton.setToolTipText(viewer.zoomTooltip);
    viewer.searchButton.setToolTipText(viewer.searchTooltip);
  } // internalFrameDeactivated()

} // ViewerFrameListener
