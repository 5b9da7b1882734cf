/*
 * Listener given to the document by setDocument. If no page is shown yet it shows page 1, and it
 * always refreshes the page count in the title.
 */
package app.ui;

class RefreshRunnable implements Runnable {

  final ViewerFrame viewer;

  RefreshRunnable(ViewerFrame viewer) {
    super();
    this.viewer = viewer;
  } // RefreshRunnable

  @Override
  public void run() {
    if (viewer.currentPage == 0) {
      viewer.goToFirstPage();
    } // if
    viewer.updateTitle();
  } // run

} // RefreshRunnable
