/*
 * A radio item of a ChoiceGroup that holds its value and index, keeps the group's currentIndex in
 * step when selected, and turns Enter into a move out of the group.
 */
package app.ui;

import java.awt.Font;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.UIManager;

class ChoiceItem extends ToggleRadioButton
{
	int index;
	Object value;
	final ChoiceGroup group;

	ChoiceItem(ChoiceGroup group, Object label, Object value)
	{
		// A null label shows as the text null, and the group's separator adds a trailing space to
		// labels in a flowing row.
		super((label == null) ? "null " : label.toString() + group.separator);

		this.group = group;
		onToggle(false);
		onState(group.itemsEnabled);

		// Taken before the group appends this item, so index equals list position minus one and
		// the hidden item gets -1.
		this.index = group.items.size() - 1;
		this.value = value;

		setBackground(group.getBackground());

		// "+" and "-" labels use the text field font
		if (label instanceof String) {
			String nameString = ((String) label).trim();
			if (nameString.equals("+") || nameString.equals("-")) {
				setFont((Font) UIManager.get("TextField.font"));
			}
		}

		addActionListener(new ChoiceActionListener(this,group));
		addKeyListener(new ChoiceArrowKeyNavigator(this,group));

		// Picks up listeners registered on the group before this item existed.
		if (group.keyFocusListeners != null) {
			for (Object l : group.keyFocusListeners) {
				if (l instanceof KeyListener) {
					addKeyListener((KeyListener) l);
				} else if (l instanceof FocusListener) {
					addFocusListener((FocusListener) l);
				} else {
					throw new AssertionError();
				}
			}
		}
	}

	@Override
	protected void processKeyEvent(KeyEvent evt)
	{
		if (evt.getID() == evt.KEY_PRESSED) {
			UiHelper.recordFocus(null);
		}

		// Enter with no modifiers moves focus past the whole group; the press, typed and release
		// events are all consumed, so the button does not act on Enter.
		if (evt.getKeyCode() == evt.VK_ENTER && group.enterToTransfer
				&& evt.getModifiers() == 0) { 
			if (evt.getID() == evt.KEY_PRESSED) {
				UiHelper.recordFocus(this);
				group.transferFocus();
			}
			evt.consume();
		} else {
			super.processKeyEvent(evt);
		}
	}

	@Override
	public void setSelected(boolean b)
	{
		// currentIndex is updated before the ButtonGroup deselects the other items.
		if (b) group.currentIndex = index;
		super.setSelected(b);
	}
}
