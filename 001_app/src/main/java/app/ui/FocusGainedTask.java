/*
 * Runs on the event queue after the help window's content pane gains focus, and undoes
 * FocusHandler.focusLost. The back and forward buttons get their back and forward icons and
 * tooltips again, and the previous and next buttons get their listeners again.
 */
package app.ui;

class FocusGainedTask implements Runnable
{
	final FocusHandler focusHandler;

	FocusGainedTask(FocusHandler focusHandler) { this.focusHandler = focusHandler; }

	@Override
	public void run()
	{
		focusHandler.helpWindow.backButton.setIcon(Icons.backIcon);
		focusHandler.helpWindow.backButton.setToolTipText("Atrás    Ctrl+Inicio");

		focusHandler.helpWindow.forwardButton.setIcon(Icons.forwardIcon);
		focusHandler.helpWindow.forwardButton.setToolTipText("Adelante    Ctrl+Fin");

		focusHandler.helpWindow.previousButton.setActionListener(focusHandler.helpWindow.previousListener);
		focusHandler.helpWindow.nextButton.setActionListener(focusHandler.helpWindow.nextListener);

		// Back and forward are reattached only when their history has entries, matching what
		// recordHistory sets.
		if(!focusHandler.helpWindow.backHistory.isEmpty())
			focusHandler.helpWindow.backButton.setActionListener(focusHandler.helpWindow.backListener);

		if(!focusHandler.helpWindow.forwardHistory.isEmpty())
			focusHandler.helpWindow.forwardButton.setActionListener(focusHandler.helpWindow.forwardListener);
	}
}
