/*
 * Internal frame that shows one page at a time from a page source. When a second source,
 * blindIndex, is present, its page with the same number is passed to the page view together with
 * the main one. The navigation, zoom and search buttons are shared and owned outside this frame;
 * ViewerFrameListener attaches this frame's listeners while it is active and clears them when it
 * is not. currentPage counts from 1 and is 0 while nothing is shown. Every move is bounded by
 * document.getIndex, which the code uses as the page count, and a ProgressTimer runs on the title
 * until the document reports it is finished.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;

public class ViewerFrame extends BaseInternalFrame {

  private String title;

  String zoomTooltip;
  String searchTooltip;

  private AbstractPageSource document;
  private PageSource blindIndex;
  PageView pageView;
  /**
   * Counts from 1; it stays 0 until a page is shown, and RefreshRunnable and restoreFrame use that
   * 0 to call goToFirstPage.
   */
  int currentPage = 0;
  /**
   * True until PaintRunnable has run once. It makes the first paint apply the fit zoom, and it
   * makes ResizeListener skip refits until then.
   */
  volatile boolean firstPaint = true;

  private ZoomDialog zoomDialog;
  private PageSearchDialog searchDialog;

  /**
   * true fits the width, false fits the height, and null keeps the fixed percentage chosen in
   * ZoomDialog. ResizeListener and PaintRunnable read it.
   */
  Boolean zoomMode = true;

  private ProgressTimer loader;

  ScaledIconButton firstButton;
  ScaledIconButton previousButton;
  ScaledIconButton nextButton;
  ScaledIconButton lastButton;
  ScaledIconButton zoomButton;
  ScaledIconButton searchButton;

  /**
   * Each listener is created once per frame, so the same instances are passed when the buttons are
   * attached on activation and cleared on deactivation.
   */
  ActionListener firstListener = new FirstPageListener(this);
  ActionListener previousListener = new PreviousPageListener(this);
  ActionListener nextListener = new NextPageListener(this);
  ActionListener lastListener = new LastPageListener(this);
  ActionListener zoomListener = new ZoomListener(this);
  ActionListener searchListener = new SearchListener(this);

  public ViewerFrame(String title, ScaledIconButton firstButton,
      ScaledIconButton previousButton, ScaledIconButton nextButton,
      ScaledIconButton lastButton, ScaledIconButton zoomButton,
      ScaledIconButton searchButton) {
    super(title);
    addComponentListener(new ResizeListener(this));
    setSize(600, 400);
    setClosable(true);
    setResizable(true);
    setMaximizable(true);
    setFrameIcon(Icons.reportIcon);
    this.title = title;
    this.firstButton = firstButton;
    this.previousButton = previousButton;
    this.nextButton = nextButton;
    this.lastButton = lastButton;
    this.zoomButton = zoomButton;
    this.searchButton = searchButton;
    pageView = new PageView(new Dimension(1,1));
    ((JComponent) getContentPane()).add(pageView);
    addInternalFrameListener(new ViewerFrameListener(this));
    // The timer starts at once; updateTitle stops it and drops it when the document is finished.
    loader = new ProgressTimer(this,this.title);
    loader.start();
  } // ViewerFrame

  @Override
  public boolean canClose() {
    // Closing always succeeds, and dispose also releases both dialogs.
    dispose();
    return true;
  }

  public void setDocument(AbstractPageSource document, PageSource blindIndex) {
    this.document = document;
    this.blindIndex = blindIndex;
    // The document calls back through RefreshRunnable, so the frame can show page 1 and update its
    // title when the document notifies its listeners.
    this.document.addListener(new RefreshRunnable(this));
  } // setDocument

  final void updateTitle() {
    if (document == null) {
      return;
    }
    // For example, a title of Report with page 3 of 12 gives "Report  :  3  /  12".
    StringBuilder buffer = new StringBuilder(title + "  :  ");
    buffer.append(currentPage + "  /  " + document.getIndex());
    String baseTitle = buffer.toString();
    // While the document is still loading, only the timer receives the new title.
    if (loader != null) {
      loader.setBaseTitle(baseTitle);
    }
    // Once the document is finished, the second source gets the final page count and the timer is
    // stopped and set to null, so stop runs only once; after that the title is set directly.
    if (document.isFinished()) {
      if (blindIndex != null) {
        blindIndex.setIndex(document.getIndex());
      }
      if (loader != null) {
        loader.stop();
        loader = null;
      }
      setTitle(baseTitle);
    }
  } // updateTitle

  private void showCurrentPage() {
    try {
      PageFrame frame = document.getPage(currentPage);
      PageFrame blindFrame = null;
      if (blindIndex != null) {
        blindFrame = blindIndex.pageAt(currentPage);
      }
      pageView.setPages(frame, blindFrame);
      Runnable doPaint = new PaintRunnable(this);
      // The first paint is queued with invokeLater, while later page changes paint at once.
      if (firstPaint) {
        EventQueue.invokeLater(doPaint);
      } else {
        doPaint.run();
      }
    } catch (Throwable thr) {
      // Any failure while fetching or showing the page goes to printError and is not thrown to the
      // caller.
      printError(thr);
    }
  } // showCurrentPage

  final void goToFirstPage() {
    if (document != null) {
      int retained = document.getIndex();
      // While the document has no pages yet, currentPage stays where it is.
      if (retained > 0) {
        currentPage = 1;
        showCurrentPage();
      } // if
    } // if
  } // goToFirstPage

  final void goToPreviousPage() {
    if (document != null) {
      if (currentPage > 1) {
        currentPage -= 1;
        showCurrentPage();
      }
    }
  } // goToPreviousPage

  final void goToNextPage() {
    if (document != null) {
      // Stops at the last page: with getIndex 5 and currentPage 5, nothing happens.
      if (currentPage < document.getIndex()) {
        currentPage += 1;
        showCurrentPage();
      } // if
    } // if
  } // goToNextPage

  final void goToLastPage() {
    if (document != null) {
      int retained = document.getIndex();
      if (retained > 0) {
        currentPage = retained;
        showCurrentPage();
      } // if
    } // if
  } // goToLastPage

  final void openZoomDialog() {
    // The dialog is created on first use and reused after that; dispose releases it.
    if (zoomDialog == null) {
      zoomDialog = new ZoomDialog(this, UiHelper.findFrame(zoomButton));
    } // if
    zoomDialog.showCentered();
  } // openZoomDialog()

  final void openSearchDialog() {
    if (document == null) {
      return;
    }
    int retained = document.getIndex();
    // No search is offered while the document has no pages.
    if (retained == 0) {
      return;
    }
    if (searchDialog == null) {
      searchDialog = new PageSearchDialog(this,
        UiHelper.findFrame(searchButton));
    }
    // The field starts at the current page, and init tells whether the dialog was accepted.
    searchDialog.notifyModal(currentPage);
    searchDialog.showCentered();
    if (searchDialog.init()) {
      currentPage = searchDialog.getPageNumber();
      // For example, with 10 pages an entry of 0 becomes page 1 and an entry of 25 becomes page
      // 10.
      if (currentPage < 1) {
        currentPage = 1;
      } else if (currentPage > retained) {
        currentPage = retained;
      } // if
      showCurrentPage();
    } // if
  } // openSearchDialog()

  @Override
  public void dispose() {
    super.dispose();
    if (zoomDialog != null) {
      zoomDialog.dispose();
      zoomDialog = null;
    }
    if (searchDialog != null) {
      searchDialog.dispose();
      searchDialog = null;
    } // if
  } // dispose

  @Override
  public void restoreFrame() {
    super.restoreFrame();
    // Shows page 1 if nothing has been shown yet when the frame is restored.
    if (currentPage == 0) {
      goToFirstPage();
    } // if
  } // restoreFrame

  /**
   * Returns the zoom percentage that fits the page to the view: true compares widths, false
   * compares heights, and null returns null so callers keep the current zoom. For example, a view
   * width of 600 and a page width of 800 give 0.7500, which becomes 75.00. The quotient keeps four
   * decimals, so the percentage keeps two. A page size of zero makes divide throw
   * ArithmeticException.
   */
  BigDecimal computeZoom(Boolean status) {
    if (status == null) {
      return null;
    }
    BigDecimal clientSize;
    BigDecimal pageSize;
    if (status) {
      clientSize = BigDecimal.valueOf(pageView.getViewWidth());
      pageSize = BigDecimal.valueOf(pageView.getPageWidth());
    } else {
      clientSize = BigDecimal.valueOf(pageView.getViewHeight());
      pageSize = BigDecimal.valueOf(pageView.getPageHeight());
    } // if
    return clientSize.divide(pageSize, 4, RoundingMode.HALF_UP)
      .multiply(BigDecimal.valueOf(100l)).setScale(2, RoundingMode.HALF_UP);
  } // computeZoom()

} // ViewerFrame
