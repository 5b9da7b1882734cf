/*
 * Toolbar action listener for ViewerFrame.goToLastPage, which jumps to the document's page count
 * only when that count is above zero.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LastPageListener implements ActionListener {

  final ViewerFrame viewer;

  LastPageListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.goToLastPage();
  } // actionPerformed

} // LastPageListener
