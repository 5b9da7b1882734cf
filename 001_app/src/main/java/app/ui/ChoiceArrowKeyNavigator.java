/*
 * Moves keyboard focus from one item to the nearest enabled neighbour on the left and right arrow
 * keys, without changing the selection.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ChoiceArrowKeyNavigator extends KeyAdapter {
	
 final ChoiceGroup group;
 final ChoiceItem item;

 ChoiceArrowKeyNavigator(ChoiceItem item, ChoiceGroup group) {
  this.item = item;
  this.group = group;
 }

 @Override
 public void keyPressed(KeyEvent e) {
  // Scans stop at position 1, so focus never lands on the hidden item, and at either end of the
  // group nothing happens.
  int i = item.index + 1; // position of this item in group.items
  switch (e.getKeyCode()) {
  case KeyEvent.VK_LEFT:
   for (int j = i - 1; j >= 1; --j) {
    ChoiceItem other = (ChoiceItem) group.items.get(j);
    if (other.isEnabled()) {
     other.requestFocusInWindow();
     break;
    }
   }
   break;
  case KeyEvent.VK_RIGHT:
   for (int j = i + 1; j < group.items.size(); j++) {
    ChoiceItem other = (ChoiceItem) group.items.get(j);
    if (other.isEnabled()) {
     other.requestFocusInWindow();
     break;
    }
   }
   break;
  }
 }
	
}
