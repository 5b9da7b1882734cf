package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Focus traversal inside a BrowsePanel: focus stays on the line under the cursor and moves from
 * cell to cell of that line, wrapping at both ends. Cells that are disabled or not focusable are
 * skipped.
 */
class FocusPolicy extends FocusTraversalPolicy
{
	final BrowsePanel owner;

	/* Constructor */

	FocusPolicy(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public Component getComponentAfter(Container root, Component component)
	{
		return step(component, 1);
	}

	@Override
	public Component getComponentBefore(Container root, Component component)
	{
		return step(component, -1);
	}

	@Override
	public Component getFirstComponent(Container root)
	{
		return step(null, 1);
	}

	@Override
	public Component getLastComponent(Container root)
	{
		return step(null, -1);
	}

	/**
	 * The cell of the current field on the current line, or the first usable cell when that one
	 * cannot take the focus.
	 */
	@Override
	public Component getDefaultComponent(Container root)
	{
		Row row = owner.getCurrentRow();
		if (row == null)
			return null;
		Component current = cellAt(row, owner.fieldIndex + 1);
		if (current != null && current.isEnabled() && current.isFocusable())
			return current;
		return step(null, 1);
	}

	/* Private methods */

	private static Component cellAt(Row row, int index)
	{
		if (index < 1 || index > row.getColumnCount())
			return null;
		Object holder = row.holderAt(index);
		return holder instanceof FieldCell ? ((FieldCell) holder).getComponent() : null;
	}

	/**
	 * Walks the current line from the cell of component (or from the edge when it is not one of
	 * the cells) in the direction of delta.
	 */
	private Component step(Component component, int delta)
	{
		Row row = owner.getCurrentRow();
		if (row == null)
			return null;
		int count = row.getColumnCount();
		int pos = 0;
		for (int i = 1; i <= count; i++)
		{
			if (component != null && cellAt(row, i) == component)
				pos = i;
		}
		if (pos == 0)
			pos = delta > 0 ? count : 1;
		for (int n = 0; n < count; n++)
		{
			pos = (pos - 1 + delta + count) % count + 1;
			Component c = cellAt(row, pos);
			if (c != null && c.isEnabled() && c.isFocusable())
				return c;
		}
		return null;
	}
}
