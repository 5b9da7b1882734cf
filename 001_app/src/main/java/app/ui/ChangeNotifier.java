/*
 * Delivers one ChangeEvent, sourced from the group, to each of its change listeners when the group
 * queues it on the event thread.
 */
package app.ui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChangeNotifier implements Runnable {

 final ChoiceGroup owner;

 ChangeNotifier(ChoiceGroup owner) {
  this.owner = owner;
 }

 @Override
 public void run() {
  for (Object l : owner.changeListeners) {
   ((ChangeListener) l).stateChanged(new ChangeEvent(owner));
  }
 }

}
