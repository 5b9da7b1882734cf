/*
 * Selects the percentage option whenever the percentage field gains focus, so the typed value is
 * applied as a fixed percentage when the dialog is accepted.
 */
package app.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ZoomFieldFocusListener extends FocusAdapter{

  final ViewerFrame viewer;
  final ZoomDialog zoomDialog;

  ZoomFieldFocusListener(ZoomDialog zoomDialog, ViewerFrame viewer) {
    super();
    this.zoomDialog = zoomDialog;
    this.viewer = viewer;
  } // Listener

  @Override
  public void focusGained(FocusEvent evt) {
    zoomDialog.percentOption.setSelected(true);
  } // focusGained(FocusEvent)

} // ZoomFieldFocusListener
