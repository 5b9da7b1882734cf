/*
 * Toolbar action listener that opens the zoom dialog through ViewerFrame.openZoomDialog, which
 * creates the dialog on first use.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZoomListener implements ActionListener {

  final ViewerFrame viewer;

  ZoomListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.openZoomDialog();
  } // actionPerformed(evt)

} // ZoomListener
