/*
 * Toolbar action listener that opens the page search dialog through ViewerFrame.openSearchDialog,
 * which does nothing until the document has pages.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchListener implements ActionListener {

  final ViewerFrame viewer;

  SearchListener(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // SearchListener

  @Override
  public void actionPerformed(ActionEvent evt) {
    viewer.openSearchDialog();
  } // actionPerformed(evt)

} // SearchListener
