/*
 * Shows a set of mutually exclusive radio items and exposes the chosen item's value through get
 * and set. Position 0 of items holds a hidden item, so each item's index is its position minus
 * one, and currentIndex -1 means the hidden, null-valued item is selected. Clicks go through
 * ChoiceActionListener and arrow keys through ChoiceArrowKeyNavigator, while each ChoiceItem
 * writes currentIndex back when it is selected. Change events are posted to the event queue, and
 * action events go straight to listeners. After finishInit turns off autoSelect, a group with no
 * null-valued item falls back to its first item when cleared.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.Holder;
import lib.util.ValueEquality;

/** A group of radio buttons.
 */
public class ChoiceGroup
  extends JPanel
  implements ToggleListener, Holder {
 private ButtonGroup group = new ButtonGroup();
 private String title;
 String separator;
 /**
  * Index of the item whose value is null and stands for no choice; -1 means the hidden item plays
  * that role.
  */
 int nullIndex = -1;
 int currentIndex = nullIndex;
 /**
  * While true, adding non-null items leaves the selection empty; finishInit clears this flag.
  */
 boolean autoSelect = true;
 private JPanel itemPanel;
 /**
  * Raw list of ChoiceItem in which position 0 is the hidden item, so every lookup adds one to an
  * index.
  */
 ArrayList items = new ArrayList();
 /**
  * Key and focus listeners kept so that items added later receive them too, in the ChoiceItem
  * constructor.
  */
 ArrayList keyFocusListeners;
 private ArrayList actionListeners;
 ArrayList changeListeners;
 /**
  * Read by ChoiceItem: while true, Enter moves focus out of the group.
  */
 boolean enterToTransfer = true;
 boolean itemsEnabled = true;

 public ChoiceGroup(String title, boolean stacked) {
  setLayout(new BorderLayout());
  this.title = title;
  if (stacked) {
   separator = "";
   itemPanel = new GridFormPanel();
   add(itemPanel, BorderLayout.NORTH);
  } else {
   separator = " ";
   itemPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
   add(itemPanel, BorderLayout.WEST);
  }
  itemPanel.setBackground(getBackground());

  // Hidden placeholder, also in the ButtonGroup, so selecting it deselects every visible item; its
  // index becomes -1 because the list is empty when it is built.
  ChoiceItem dummy = new ChoiceItem(this, null, null);
  dummy.setVisible(false);
  items.add(dummy);
  group.add(dummy);

  if (title != null) {
   setBorder(new LabeledBorder());
  }
 }

 public ChoiceGroup(boolean stacked) {
  this(null, stacked);
 }

 /**
  * The title goes only into the border; the title field stays null, so no title label is placed
  * beside the items.
  */
 public ChoiceGroup(String title) {
  this(null,true);
  setBorder(new LabeledBorder(title));
 }

 @Override
 public void onToggle(boolean b) {
  enterToTransfer = b;
 }

 @Override
 public void onState(boolean b) {
  itemsEnabled = b;
  for (Object item : items) {
   ((ChoiceItem)item).onState(b);
  }
 }

 /**
  * A null component is taken as a request for a null-valued item labelled s; any other component
  * is added normally.
  */
 @Override
 public Component add(String s, Component c) {
  if (c == null) {
   addItem(s, c);
   return null;
  } else {
   return super.add(s, c);
  }
 }

 public void addItem(String s, Object value) {
  ChoiceItem item = new ChoiceItem(this, s, value);
  item.setFont(getFont());
  items.add(item);
  group.add(item);
  // In the stacked grid each item gets its own row, with the title label beside the first item and
  // empty labels beside the rest to keep the column.
  if (itemPanel instanceof GridFormPanel) {
   GridFormPanel pane = (GridFormPanel) itemPanel;
   if (title != null) {
    pane.addNext((items.size() == 2) ? createTitleLabel() : (new JLabel()));
   }
   pane.addNext(item);
   pane.nextRow();
  } else {
   if ((items.size() == 2) && (title != null)) {
    itemPanel.add(createTitleLabel());
   }
   itemPanel.add(item);
  }
  // A null-valued item added while nothing is chosen becomes the no-choice item and is selected;
  // if it is the first item added, items has size 2 and nullIndex becomes 0.
  if (get() == null) {
   if (value == null) {
    nullIndex = items.size() - 2;
    currentIndex = nullIndex;
    item.setSelected(true);
   } else {
    // Once autoSelect is off, set(null) moves an empty selection onto the first item when there is
    // no null item.
    if (!autoSelect) {
     set((Object) null);
    }
   }
  }
 }

 private JLabel createTitleLabel() {
  JLabel label = new JLabel(" " + title + "  ");
  label.setFont(getFont());
  return label;
 }

 public void addItem(String s) {
  addItem(s, s);
 }

 /**
  * Can run while the JPanel superclass is still being built, before itemPanel and items are
  * assigned, hence the null checks.
  */
 @Override
 public void setBackground(Color c) {
  super.setBackground(c);
  if (itemPanel != null) {
   itemPanel.setBackground(c);
  }
  if (items != null) {
   for (Object item : items) {
    ((ChoiceItem)item).setBackground(c);
   }
  }
 }

 /**
  * Applies the flag to each item, the hidden one included, and not to the panel itself.
  */
 @Override
 public void setEnabled(boolean b) {
  if (items != null) {
   for (Object item : items) {
    ((ChoiceItem)item).setEnabled(b);
   }
  }
 }

 /**
  * Re-applying the current value after turning off autoSelect makes an empty choice without a null
  * item settle on the first item.
  */
 public void finishInit() {
  autoSelect = false;
  set(get());
 }

 @Override
 public Dimension getPreferredSize() {
  // Grows the size to at least the spacing the labeled border asks for.
  if (getBorder() instanceof LabeledBorder) {
   Dimension size = super.getPreferredSize();
   Dimension minSize = ((LabeledBorder) getBorder()).getSpacing(this);
   return new Dimension(
     Math.max(size.width, minSize.width),
     Math.max(size.height, minSize.height)
     );
  } else {
   return super.getPreferredSize();
  }
 }

 /**
  * Counts visible items only, leaving out the hidden one.
  */
 public int itemCount() {
  return items.size() - 1;
 }

 public ToggleRadioButton getItem(int index) {
  return (ToggleRadioButton) items.get(index + 1);
 }

 public int getSelectedIndex() {
  return currentIndex;
 }

 /**
  * Returns null while the hidden item or a null-valued item is chosen.
  */
 @Override
 public Object get() {
  return ((ChoiceItem) items.get(currentIndex + 1)).value;
 }

 @Override
 public void set(Object value) {
  // With autoSelect off and no null item, clearing falls back to the first item's value.
  if (value == null && !autoSelect && nullIndex == -1 && items.size() > 1) {
   value = ((ChoiceItem) items.get(1)).value;
  }
  if (ValueEquality.equalValues(get(), value)) {
   return;
  }
  if (value != null) {
   String valueString = value.toString();
   // Matches by equals or by equal toString, so the String "3" finds an item holding Integer 3;
   // the first match wins, and its setSelected updates currentIndex.
   for (int i = 1; i < items.size(); i++) {
    Object item = ((ChoiceItem) items.get(i)).value;
    if (item != null) {
     if (item.equals(value) || item.toString().equals(valueString)) {
      ((ChoiceItem) items.get(i)).setSelected(true);
      fireChangeEvent();
      return;
     }
    }
   }
  }
  // No match, or a null value, selects the no-choice item, which is the hidden one when nullIndex
  // is -1.
  currentIndex = nullIndex;
  ((ChoiceItem) items.get(nullIndex + 1)).setSelected(true);
  fireChangeEvent();
 }

 @Override
 public void addKeyListener(KeyListener l) {
  addListener(l);
 }

 @Override
 public void addFocusListener(FocusListener l) {
  addListener(l);
 }

 /**
  * Key and focus listeners go to every item instead of the panel and are remembered for items
  * added later; any other listener type raises AssertionError.
  */
 private void addListener(EventListener l) {
  if (keyFocusListeners == null) {
   keyFocusListeners = new ArrayList();
  }
  keyFocusListeners.add(l);
  if (items != null) {
   for (Object item : items) {
    if (l instanceof KeyListener) {
     ((ChoiceItem)item).addKeyListener((KeyListener) l);
    } else if (l instanceof FocusListener) {
     ((ChoiceItem)item).addFocusListener((FocusListener) l);
    } else {
     throw new AssertionError();
    }
   }
  }
 }

 public void addActionListener(ActionListener l) {
  if (actionListeners == null) {
   actionListeners = new ArrayList();
  }
  actionListeners.add(l);
 }

 final void fireActionEvent() {
  if (actionListeners != null) {
   for (Object l : actionListeners) {
    ((ActionListener)l).actionPerformed(new ActionEvent(this, 0, ""));
   }
  }
 }

 public void addChangeListener(ChangeListener l) {
  if (changeListeners == null) {
   changeListeners = new ArrayList();
  }
  changeListeners.add(l);
 }

 /**
  * Posting with invokeLater makes listeners run after the current event handling finishes; nothing
  * is posted while no change listener has been added.
  */
 final void fireChangeEvent() {
  if (changeListeners != null) {
   EventQueue.invokeLater(new ChangeNotifier(this));
  }
 }

 /**
  * Focus goes to the first visible item, skipping the hidden one.
  */
 @Override
 public boolean requestFocusInWindow() {
  return ((ChoiceItem) items.get(1)).requestFocusInWindow();
 }

 /** Passes focus on from the last item of the group.
  */
 @Override
 public void transferFocus() {
  ((Component) items.get((items.size() - 1))).transferFocus();
 }

 /**
  * True when any item owns focus, since the panel itself does not take it.
  */
 @Override
 public boolean isFocusOwner() {
  for (Object item : items) {
   if (((ChoiceItem)item).isFocusOwner()) {
    return true;
   }
  }
  return false;
 }
}
