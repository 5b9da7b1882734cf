/*
 * Toolbar action listener that sends a click to ViewerFrame.goToFirstPage, which does nothing
 * until the document has at least one page.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstPageListener implements ActionListener {

  final ViewerFrame viewer;

  FirstPageListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.goToFirstPage();
  } // actionPerformed

} // FirstPageListener
