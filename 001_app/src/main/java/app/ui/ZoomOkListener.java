/*
 * Accept action for ZoomDialog. It sets accepted before closing, so the code after showCentered
 * applies the selected option and the field's percentage to the viewer.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZoomOkListener implements ActionListener {

  final ViewerFrame viewer;
  final ZoomDialog zoomDialog;

  ZoomOkListener(ZoomDialog zoomDialog, ViewerFrame viewer) {
    super();
    this.zoomDialog = zoomDialog;
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    zoomDialog.accepted = true;
    zoomDialog.closeDialog();
  } // actionPerformed(ActionEvent)

} // ZoomOkListener
