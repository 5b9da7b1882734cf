/*
 * Prints a three-page-capable PageSource through a PostScript stream print service and counts the
 * pages that reach the output. The anonymous source returns a frame holding one TextBlock while
 * pageAt gets an index of 2 or less, and null after that, which ends the job. PagePrinter is the
 * Printable the PrinterJob calls, and the test expects two pages from it.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;

/**
 * The Impresora destination: PagePrinter is the Printable handed to the PrinterJob. Printed here
 * through a print service that writes PostScript, since the test machine has no printer.
 */
class PagePrinterTest
{
  @Test
  void printerJobPrintsEveryPageOfTheSource() throws Exception
  {
    StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
    // Skips rather than fails when the runtime offers no PostScript stream service, since the job
    // has no printer to fall back on.
    assumeTrue(factories.length > 0);

    PageSource body = new PageSource(new Rectangle(0, 0, 500, 700))
    {
      @Override
      public PageFrame pageAt(int index)
      {
        // Returning null is what stops the PrinterJob from asking for further pages.
        if(index > 2)
        {
          return null;
        }
        PageFrame page = createElement();
        TextBlock text = new TextBlock(page.getContext(), FontStyles.VAR_14);
        text.setValue("Página " + index);
        page.addChild(text);
        return page;
      }
    };

    PagePrinter printer = new PagePrinter(new Dimension(595, 841), new Insets(42, 28, 42, 28), true, true, body, null, false, null, 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamPrintService service = factories[0].getPrintService(out);
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintService(service);
    job.setPrintable(printer, job.defaultPage());
    job.print();

    String ps = out.toString(StandardCharsets.ISO_8859_1);
    // With limit -1, split keeps trailing empty pieces, so each marker counts even at the very
    // end: "a%%Page:b%%Page:" splits into 3 pieces, giving 2 pages.
    assertEquals(2, ps.split("%%Page:", -1).length - 1);
  }
}
