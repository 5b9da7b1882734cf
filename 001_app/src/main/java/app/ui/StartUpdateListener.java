/*
 * Forwards a click of the update button to UpdateWindow.startUpdate, which ignores the click while
 * an update is already running.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartUpdateListener implements ActionListener {

  final UpdateWindow parent;

  StartUpdateListener(UpdateWindow parent) {
    this.parent = parent;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    parent.startUpdate();
  }

}
