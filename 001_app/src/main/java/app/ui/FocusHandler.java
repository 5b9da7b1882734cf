/*
 * Switches the help window's four navigation buttons as its content pane gains or loses focus. On
 * loss it shows first and last icons and tooltips and detaches all four listeners at once. On gain
 * it queues a FocusGainedTask that restores them.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHandler implements FocusListener
{
	final HelpWindow helpWindow;

	FocusHandler(HelpWindow helpWindow) { this.helpWindow = helpWindow; }

	/**
	 * The restore is deferred with invokeLater, so it runs after the current focus event has been
	 * dispatched.
	 */
	@Override
	public void focusGained(FocusEvent e) { EventQueue.invokeLater(new FocusGainedTask(this)); }

	@Override
	public void focusLost(FocusEvent e)
	{
		helpWindow.backButton.setIcon(Icons.firstIcon);
		helpWindow.backButton.setToolTipText("Primero    Ctrl+Inicio");

		helpWindow.forwardButton.setIcon(Icons.lastIcon);
		helpWindow.forwardButton.setToolTipText("Último    Ctrl+Fin");

		helpWindow.backButton.clearActionListener(helpWindow.backListener);
		helpWindow.previousButton.clearActionListener(helpWindow.previousListener);
		helpWindow.nextButton.clearActionListener(helpWindow.nextListener);
		helpWindow.forwardButton.clearActionListener(helpWindow.forwardListener);
	}
}
