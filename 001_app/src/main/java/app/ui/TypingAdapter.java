package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Every typed key toggles the selected node of the panel. outerForm is only stored here.
 */
class TypingAdapter extends KeyAdapter {

  final PermissionTree listener;
  final PermissionsWindow outerForm;

  TypingAdapter(PermissionTree listener, PermissionsWindow outerForm) {
    this.listener = listener;
    this.outerForm = outerForm;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    listener.refreshSelection();
  }
}
