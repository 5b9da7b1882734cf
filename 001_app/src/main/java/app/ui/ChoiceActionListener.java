/*
 * Handles a click on one item. It records that item as current, or clears the choice on a repeated
 * click before finishInit in a group with no null-valued item, then fires the group's change and
 * action events.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChoiceActionListener implements ActionListener {

 final ChoiceGroup group;
 final ChoiceItem item;

 ChoiceActionListener(ChoiceItem item, ChoiceGroup group) {
  this.item = item;
  this.group = group;
 }

 @Override
 public void actionPerformed(ActionEvent e) {
  // Clicking the selected item again selects the hidden item, clearing the choice.
  if (group.currentIndex == item.index && group.autoSelect && group.nullIndex == -1) {
   ((ChoiceItem) group.items.get(group.nullIndex + 1)).setSelected(true);
  } else {
   group.currentIndex = item.index;
  }
  group.fireChangeEvent();
  group.fireActionEvent();
 }
}
