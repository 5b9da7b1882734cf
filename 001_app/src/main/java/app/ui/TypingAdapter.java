package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Reports every typed key to the panel. outerForm is only stored here.
 */
class TypingAdapter extends KeyAdapter {

  final InputPanel listener;
  final InputForm outerForm;

  TypingAdapter(InputPanel listener, InputForm outerForm) {
    this.listener = listener;
    this.outerForm = outerForm;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    listener.textChanged();
  }
}
