/*
 * Toolbar action listener for ViewerFrame.goToPreviousPage, which steps back one page only while
 * the current page is above 1, so it stops at page 1.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousPageListener implements ActionListener {

  final ViewerFrame viewer;

  PreviousPageListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.goToPreviousPage();
  } // actionPerformed

} // PreviousPageListener
