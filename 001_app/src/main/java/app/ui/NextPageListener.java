/*
 * Toolbar action listener for ViewerFrame.goToNextPage, which moves forward one page only while
 * the current page is below the document's page count.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPageListener implements ActionListener {

  final ViewerFrame viewer;

  NextPageListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.goToNextPage();
  } // actionPerformed

} // NextPageListener
