/*
 * Prints pages from a primary source as a java.awt.print job, each optionally drawn over a
 * backdrop page with the same index from a second source. The constructor picks the print service,
 * runs the optional dialog and fixes the printable area; startPrint then starts the job, which
 * calls print once or more per page. A page that fits exactly or fills half the page height is
 * drawn as is, otherwise it is scaled and possibly rotated, or just rotated when not upright.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import lib.util.PlatformUtil;

public class PagePrinter implements Printable
{
  private int originX;
  private int originY;
  private int pageWidth;
  private int pageHeight;
  private boolean upright;
  private boolean shrinkToFit;
  private volatile PageFrame currentPage;
  private volatile PageFrame backdrop;
  private volatile int lastPage = 0;

  protected PageSource primarySource;
  protected PageSource secondarySource;

  private PrinterJob job;
  private PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();

  private static HashMap jobCache = new HashMap();

  public PagePrinter(Dimension renderOffset, Insets insets, boolean upright, boolean shrinkToFit, PageSource primarySource, PageSource secondarySource, boolean pageSetup, String printerName, int nCopies)
      throws PrinterException
  {
    this.upright = upright;
    this.shrinkToFit = shrinkToFit;
    this.primarySource = primarySource;
    this.secondarySource = secondarySource;

    if(printerName == null)
    {
      job = PrinterJob.getPrinterJob();
    }

    else
    {
      if(!pageSetup)
      {
        // Without page setup a job stored under this printer name is reused; if there is none, a
        // new job is matched by name below.
        job = (PrinterJob)jobCache.get(printerName);
      }

      if(job == null)
      {
        job = PrinterJob.getPrinterJob();
        boolean found = false;
        // Matching ignores case and takes the first service whose name contains the given text
        // anywhere.
        printerName = printerName.toUpperCase();
        PrintService[] services = PrinterJob.lookupPrintServices();
        for(int i = 0;  i < services.length;  i++)
        {
          if(services[i].getName().toUpperCase().indexOf(printerName) != -1)
          {
            found = true;
            job.setPrintService(services[i]);
            break;
          }
        }

        // no matching printer: let the user choose one
        if(!found)
        {
          pageSetup = true;
        }
      }
    }

    if(PlatformUtil.isWindows  &&  pageSetup  &&  shrinkToFit)
    {
      job.print(attrs);
      job.setPrintable(null);
    }

    job.setCopies(nCopies);

    // Copies are set before the dialog, which may change them; leaving the dialog without
    // confirming aborts construction with PrinterAbortException.
    if(pageSetup  &&  !job.printDialog())
    {
      throw new PrinterAbortException();
    }

    PageFormat pf = job.defaultPage();
    // For a fixed-size print the paper takes the render size, swapped when the page is not
    // upright; validatePage may then adjust it to what the printer supports.
    if(!shrinkToFit)
    {
      Paper dim = pf.getPaper();
      if(upright)
      {
        dim.setSize(renderOffset.width, renderOffset.height);
      }

      else
      {
        dim.setSize(renderOffset.height, renderOffset.width);
      }

      pf.setPaper(dim);
    }

    pf = job.validatePage(pf);

    Paper paper = pf.getPaper();
    // The imageable area starts one pixel before the insets and is three pixels larger, and the
    // fields below take those pixels back off: for a portrait format on 612-wide paper with 36 px
    // side insets this gives x 35 and width 543, so originX 36 and pageWidth 540.
    paper.setImageableArea(insets.left - 1, insets.top - 1, (int)paper.getWidth() - insets.left - insets.right + 3, (int)paper.getHeight() - insets.top - insets.bottom + 3);
    pf.setPaper(paper);

    originX = (int) pf.getImageableX() + 1;
    originY = (int) pf.getImageableY() + 1;
    pageWidth = (int) pf.getImageableWidth() - 3;
    pageHeight = (int) pf.getImageableHeight() - 3;

    job.setPrintable(this, pf);
  }

  public void startPrint() throws PrinterException
  {
    attrs.add(new MediaPrintableArea(PrintLayout.toMillimetres(originX), PrintLayout.toMillimetres(originY), PrintLayout.toMillimetres(pageWidth), PrintLayout.toMillimetres(pageHeight), 1000));
    job.print(attrs);
  }

  public void cancel()
  {
    job.cancel();
  }

  @Override
  public int print(Graphics g, PageFormat pageFormat, int pageIndex)
  {
    try
    {
      // page sources count from 1
      pageIndex++;
      // The printing system can call print more than once for one index, so pages are fetched only
      // when the index changes.
      if(lastPage != pageIndex)
      {
        currentPage = primarySource.pageAt(pageIndex);
        if(currentPage == null)
        {
          return NO_SUCH_PAGE;
        }

        if(secondarySource != null)
        {
          backdrop = secondarySource.pageAt(pageIndex);
        }

        lastPage = pageIndex;
      }
    }

    catch(Throwable e)
    {
      PlatformUtil.reportError(e);
      return NO_SUCH_PAGE;
    }

    RenderContext rc = RenderContext.create();
    Graphics2D g2 = (Graphics2D)g;
    g2.setStroke(new BasicStroke(1));
    // The clip reaches one pixel past the printable area on each side, matching the margin
    // paintElement adds around each element.
    g2.setClip(originX - 1, originY - 1, pageWidth + 2, pageHeight + 2);

    g2.translate(originX, originY);

    Rectangle bounds = backdrop == null ? currentPage.getBounds() : backdrop.getBounds();
    Insets insets = backdrop == null ? currentPage.getInsets() : backdrop.getInsets();
    // The backdrop, when present, decides the layout; content size is the frame's far edge plus
    // its right and bottom insets, so a frame at (10, 10, 580, 780) with 10 px insets measures 600
    // by 800.
    int contentWidth = bounds.x + bounds.width + insets.right;
    int contentHeight = bounds.y + bounds.height + insets.bottom;
    // halfFit holds when the content is page-wide and exactly half the page tall, fitFrontBack
    // when it matches the page exactly, compared rotated when not upright; either one skips
    // scaling.
    boolean halfFit = pageWidth == contentWidth  &&  pageHeight / 2 == contentHeight;
    boolean fitFrontBack = upright ?
        pageWidth == contentWidth  &&  pageHeight == contentHeight :
        pageWidth == contentHeight  &&  pageHeight == contentWidth;

    if(shrinkToFit  &&  !halfFit  &&  !fitFrontBack)
    {
      // scale to the better of the straight and the rotated fit, centred on the page
      double fitAcross = Math.min(pageWidth / (double)contentWidth, pageHeight / (double)contentHeight);
      double fitRotated = Math.min(pageWidth / (double)contentHeight, pageHeight / (double)contentWidth);

      // With a 540 by 720 page and 600 by 800 content, fitAcross is 0.9 and fitRotated 0.675, so
      // the scale is 0.9, there is no rotation and both centring offsets are 0.
      double scale = Math.max(fitAcross, fitRotated);
      g2.scale(scale, scale);

      g2.translate((pageWidth / scale - contentWidth) / 2, (pageHeight / scale - contentHeight) / 2);
      if(fitAcross < fitRotated)
      {
        g2.rotate(Math.PI / 2, contentWidth / 2.0, contentHeight / 2.0);
      }
    }

    else if(!upright)
    {
      g2.translate((pageWidth - contentWidth) / 2.0, (pageHeight - contentHeight) / 2.0);
      g2.rotate(Math.PI / 2, contentWidth / 2.0, contentHeight / 2.0);
    }

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    if(backdrop != null)
    {
      Element.paintElement(rc, g2, backdrop);
    }

    Element.paintElement(rc, g2, currentPage);

    return PAGE_EXISTS;
  }
}
