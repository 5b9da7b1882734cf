package app.ui;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import lib.util.PlatformUtil;

/**
 * Botón de navegación de la grilla; muestra su icono deshabilitado cuando no hay más registros en esa dirección.
 */
class PagerButton extends DebouncedButton
{
	private boolean iconShown = true;
	private Icon normalIcon, disabledIcon;
	private ActionListener clickListener;

	final GridPanel owner;

	PagerButton(GridPanel owner, ImageIcon icon)
	{
		super(icon);
		this.owner = owner;

		normalIcon = icon;
		// Taken once from the initial icon and reused on each switch.
		disabledIcon = getDisabledIcon();

		// Not focusable, so paging leaves keyboard focus in the grid cell.
		setFocusable(false);
		if (UiHelper.isCrossPlatformLookAndFeel())
		{
			setMargin(new Insets(-1, -1, 0, 0));
		}
		else
		if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel())
		{
			setMargin(new Insets(0, -2, 0, -2));
		}
		else
		{
			setMargin(new Insets(0, -1, 0, -1));
		}
	}

	final void setShownIcon(boolean shown)
	{
		// setIcon is called only when the state changes; the button is never disabled here.
		if (iconShown != shown) setIcon((iconShown = shown)? normalIcon: disabledIcon);
	}

	@Override
	public void addActionListener(ActionListener l)
	{
		// Only one listener, because doClick calls it directly.
		assert clickListener == null; // Admite un único listener.

		clickListener = l;
		super.addActionListener(l);
	}

	/**
	 * Ejecuta la acción del botón sólo si está habilitado.
	 */
	@Override
	public void doClick()
	{
		if (isEnabled())
		{
			// Called with a null event and without a visual press, so the listener must not read
			// the event.
			clickListener.actionPerformed(null);
		}
	}
}
