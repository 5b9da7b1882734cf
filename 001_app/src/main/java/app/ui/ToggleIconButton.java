/*
 * Unfocusable icon button that shows its selected state by switching between the given icon and
 * its disabled icon, with margins that depend on the look and feel. It keeps its one action
 * listener so doClick can call it directly.
 */
package app.ui;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import lib.util.PlatformUtil;

class ToggleIconButton extends DebouncedButton
{
	private boolean selected = true;
	private Icon selectedIcon, unselectedIcon;
	private ActionListener actionListener;
	final BrowsePanel owner;

	/* Constructor */

	ToggleIconButton(BrowsePanel owner, ImageIcon icon)
	{
		super(icon);
		this.owner = owner;
		selectedIcon = icon;
		// Taken once here, so the unselected icon is always the disabled form of the icon given at
		// construction.
		unselectedIcon = getDisabledIcon();
		setFocusable(false);
		if (UiHelper.isCrossPlatformLookAndFeel())
			setMargin(new Insets(-1, -1, 0, 0));
		else if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel())
			setMargin(new Insets(0, -2, 0, -2));
		else
			setMargin(new Insets(0, -1, 0, -1));
	}

	/* Public methods */

	final void setSelectedState(boolean state)
	{
		// The icon is set only on a real change, so repeated calls with the same state do nothing.
		if (selected != state)
		{
			selected = state;
			setIcon(state ? selectedIcon : unselectedIcon);
		}
	}

	@Override
	public void addActionListener(ActionListener listener)
	{
		// Only one listener may be added, and doClick depends on it being set.
		assert(actionListener == null);
		actionListener = listener;
		super.addActionListener(actionListener);
	}

	@Override
	public void doClick()
	{
		// Calls that listener with a null event and skips the button's own click handling; a
		// disabled button ignores the call.
		if (isEnabled())
			actionListener.actionPerformed(null);
	}
}
