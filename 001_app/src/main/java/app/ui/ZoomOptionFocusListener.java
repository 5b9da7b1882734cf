/*
 * Selects a zoom option as soon as it gains focus, without a click, and refreshes the percentage
 * field with its computed fit. The cast requires the listener to be attached only to
 * ToggleRadioButton components.
 */
package app.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ZoomOptionFocusListener extends FocusAdapter {

  final ViewerFrame viewer;
  final ZoomDialog zoomDialog;

  ZoomOptionFocusListener(ZoomDialog zoomDialog, ViewerFrame viewer) {
    super();
    this.zoomDialog = zoomDialog;
    this.viewer = viewer;
  } // Listener

  @Override
  public void focusGained(FocusEvent evt) {
    ((ToggleRadioButton) evt.getComponent()).setSelected(true);
    zoomDialog.applySelection();
  } // focusGained(FocusEvent)

} // ZoomOptionFocusListener
