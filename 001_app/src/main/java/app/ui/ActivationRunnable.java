/*
 * Runs on the event queue when a viewer frame is activated, and points the six shared toolbar
 * buttons at that frame's navigation, zoom and search listeners. Before it puts tooltip text built
 * by PreferencesDialog on the zoom and search buttons, it saves their current tooltips in the
 * viewer so ViewerFrameListener can restore them on deactivation.
 */
package app.ui;

class ActivationRunnable implements Runnable{

  final ViewerFrameListener frameListener;

  ActivationRunnable(ViewerFrameListener frameListener) {
    super();
    this.frameListener = frameListener;
  } // ActivationRunnable

  @Override
  public void run() {
    frameListener.viewer.firstButton.setActionListener(frameListener.viewer.firstListener);
    frameListener.viewer.previousButton.setActionListener(frameListener.viewer.previousListener);
    frameListener.viewer.nextButton.setActionListener(frameListener.viewer.nextListener);
    frameListener.viewer.lastButton.setActionListener(frameListener.viewer.lastListener);
    frameListener.viewer.zoomButton.setActionListener(frameListener.viewer.zoomListener);
    frameListener.viewer.searchButton.setActionListener(frameListener.viewer.searchListener);
    // The old tooltip has to be read before it is overwritten on the next line.
    frameListener.viewer.zoomTooltip = frameListener.viewer.zoomButton.getToolTipText();
    frameListener.viewer.zoomButton.setToolTipText(PreferencesDialog.appendFindKey("Zoom"));
    frameListener.viewer.searchTooltip = frameListener.viewer.searchButton.getToolTipText();
    frameListener.viewer.searchButton.setToolTipText(PreferencesDialog.appendSearchAgainKey("Buscar Página"));
  } // run

} // ActivationRunnable
