/*
 * Accept action for PageSearchDialog. It marks the dialog accepted before closing it, so
 * ViewerFrame.openSearchDialog sees init return true and jumps to the entered page.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PageSearchOkListener implements ActionListener {

  final ViewerFrame viewer;
  final PageSearchDialog searchDialog;

  PageSearchOkListener(PageSearchDialog searchDialog, ViewerFrame viewer) {
    super();
    this.searchDialog = searchDialog;
    this.viewer = viewer;
  } // Listener

  @Override
  public void actionPerformed(ActionEvent evt) {
    searchDialog.accepted = true;
    searchDialog.closeDialog();
  } // actionPerformed(ActionEvent)

} // PageSearchOkListener
