/*
 * Handles clicks on the three zoom options. Each click first refreshes the percentage field from
 * the selected fit. Clicking the percentage option moves focus to the field, while clicking a fit
 * option accepts and closes the dialog at once.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZoomOptionActionListener implements ActionListener {

  final ViewerFrame viewer;
  final ZoomDialog zoomDialog;

  ZoomOptionActionListener(ZoomDialog zoomDialog, ViewerFrame viewer) {
    super();
    this.zoomDialog = zoomDialog;
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    zoomDialog.applySelection();
    if (evt.getSource() == zoomDialog.percentOption) {
      zoomDialog.percentField.requestFocusInWindow();
    } else {
      zoomDialog.accepted = true;
      zoomDialog.closeDialog();
    } // if
  } // actionPerformed(ActionEvent)

} // ZoomOptionActionListener
