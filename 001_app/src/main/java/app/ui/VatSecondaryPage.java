package app.ui;

import java.awt.Rectangle;

class VatSecondaryPage extends PageSource {

	    /**
	     * Generator of the report.
	     */
	    final VatReportGenerator report;   

	    // Constructor -----------------------------------------------------------

	    /**
	     * Creates the page source.
	     *
	     * @param report Generator of the report.
	     * @param rect Size of the page.
	     */
	    VatSecondaryPage(VatReportGenerator report, Rectangle rect) {
	        super(rect);
	        this.report = report;
	    }

	    // PageSource Interface --------------------------------------------------

	    @Override
	    public PageFrame pageAt(int pageno) {

	        // Listed page numbers get no page. Integer equality is by value, so the boxed number
	        // matches the stored entries.
	        if (report.skipPages.contains(new Integer(pageno))) {
	            return null;
	        }

	        PageFrame result = report.layout.createDuplexPage();
	        result.addChild(report.layout.firstPage);
	        // Pages before breakRow use the original color flag; from breakRow on, the copy flag.
	        result.setColorOrigin(pageno < report.breakRow ? report.layout.colorOriginal : report.layout.colorCopy);
	        return result;
	    }

	    // @end PageSource.
	}
