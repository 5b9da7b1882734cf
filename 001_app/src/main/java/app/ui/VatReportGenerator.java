/*
 * Holds the values of one VAT print run and supplies its two page sources: createLayout returns a
 * VatInvoicePage for the main pages, and createHeaderLayout returns a VatSecondaryPage. The
 * constructor copies its arguments into fields by position. VatSecondaryPage reads layout,
 * skipPages and breakRow from this object while paging, so those fields are state shared between
 * the generator and its page sources.
 */
package app.ui;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import lib.util.XDate;

/**
 * Report thread of the VAT printout.
 *
 */
class VatReportGenerator extends ReportThread {

		/**
		 * Most fields here are set only by the constructor, each from the argument at its
		 * position. Field and parameter names differ, so check the assignments to see which
		 * parameter feeds a field.
		 */
		Integer number;

	    String name;

	    Integer code; 
	    
	    XDate date;

	    String reference;
	    
	    Integer offset;

	    BigDecimal baseAmount;

	    BigDecimal taxAmount;

	    BigDecimal surchargeAmount;

	    BigDecimal surchargeTaxAmount;

	    BigDecimal retentionAmount;

	    BigDecimal pendingAmount;

	    BigDecimal discountAmount;

	    BigDecimal expenseAmount;

	    BigDecimal paidAmount;

	    BigDecimal dueAmount;

	    BigDecimal ivaBase;

	    BigDecimal ivaTax;

	    BigDecimal surchargeBase;

	    BigDecimal surchargeTax;

	    BigDecimal retentionBase;

	    BigDecimal retentionTax;

	    BigDecimal grossTotal;

	    BigDecimal netTotal;

	    BigDecimal rectifiedBase;

	    BigDecimal rectifiedTax;

	    BigDecimal rectifiedSurcharge;

	    BigDecimal rectifiedTotal;

	    Integer copies2;
	    
	    Integer pages;
	    
	    Integer lines;
	    
	    /**
	     * header and footer are not assigned in the constructor and start null. The same holds for
	     * reference2 and every String field declared after it.
	     */
	    String header;
	    
	    String footer;
	    
	    String observation;
	    
	    String observationNote;
	    
	    String footnote;
	    
	    String reference2;
	    
	    String language;
	    
	    String paymentCode;
	    
	    String paymentText;
	    
	    String bank;

	    String city;
	    
	    String title;
	    
	    String text;
	    
	    String tag;
	    
	    String version;
	    
	    String label;
	    
	    String subtitle;
	    
	    /**
	     * Starts empty, and this class never adds to it.
	     */
	    ArrayList columnNames = new ArrayList();

	    /**
	     * Text styles of the report.
	     */
	    Row styles = new Row(
	            "NEGRITA", "TITULO", "TEXTO",
	            "FECHA", "IMPORTE"
	    );

	    /**
	     * rowCount takes the constructor's lines argument, which VatPrintJob fills from the
	     * dialog's format field.
	     */
	    Integer rowCount;

	    /**
	     * Appearance of the invoice.
	     */
	    InvoiceLayout layout;

	    /**
	     * maxRows takes the copies2 argument, which VatPrintJob fills from the dialog's copies
	     * field.
	     */
	    int maxRows;

	    /**
	     * Page from which the color of the copy is used.
	     */
	    int breakRow = Integer.MAX_VALUE;

	    /**
	     * Pages to be skipped.
	     */
	    HashSet skipPages = new HashSet();

	    /**
	     * Print job that started the report.
	     */
	    final VatPrintJob owner;
	    
	    // Constructor -----------------------------------------------------------

	    /**
	     * Creates the report thread.
	     */
	    VatReportGenerator(VatPrintJob owner, Integer number, String name, Integer year, XDate period, String date, Integer pv, BigDecimal baseImp, BigDecimal taxAmount, BigDecimal baseRecargoAmount,
	    					BigDecimal taxRecargoAmount, BigDecimal baseRetencionAmount, BigDecimal taxRetencionAmount,
	    					BigDecimal totalAmount, BigDecimal pendienteAmount, BigDecimal baseImponibleAmount, BigDecimal descuentofin,
	    					BigDecimal arrastreRemesa, BigDecimal remesadoArrastreRemesa, BigDecimal totalFactura,
	    					BigDecimal numFactura, BigDecimal facturoperacion, BigDecimal baseRFicdeducible, BigDecimal taxRFicdeducible,
	    					BigDecimal basedeterminrecargo, BigDecimal dficpeducinreqruidad,
	    					BigDecimal baseRficreqruidad, BigDecimal taxRficreqruidad, BigDecimal totalRficreqruidad,
	    					Integer afinalref, Integer mesfact, Integer devimpag, String inicial, String cdesglose,
	    					String cMoneda, Integer lines, Integer copies2) {
	        super(owner, null);
	        this.owner = owner;
			this.number = number;
	        this.name = name; 
	        this.code = year; 
			this.date = period;
			this.reference = date;
			this.offset = pv;
			this.baseAmount = baseImp;
	        this.taxAmount = taxAmount; 
			this.surchargeAmount = baseRecargoAmount;
			this.surchargeTaxAmount = taxRecargoAmount;
			this.retentionAmount = baseRetencionAmount;
			this.pendingAmount = taxRetencionAmount;
			this.discountAmount = totalAmount;
			this.expenseAmount = pendienteAmount;
			this.paidAmount = baseImponibleAmount;
			this.dueAmount = descuentofin;
			this.ivaBase = arrastreRemesa;
			this.ivaTax = remesadoArrastreRemesa;
			this.surchargeBase =  totalFactura;
			this.surchargeTax = numFactura;
			this.retentionBase = facturoperacion;
			this.retentionTax = baseRFicdeducible;
			this.grossTotal = taxRFicdeducible;
			this.netTotal = basedeterminrecargo;
			this.rectifiedBase = dficpeducinreqruidad;
			this.rectifiedTax = baseRficreqruidad;
			this.rectifiedSurcharge = taxRficreqruidad;
			this.rectifiedTotal = totalRficreqruidad;
			this.copies2 = afinalref;
			this.pages = mesfact; 
			this.lines =  devimpag;
			this.observation = inicial;
			this.observationNote = cdesglose;
			this.footnote = cMoneda;
			this.rowCount = lines;
			this.maxRows = copies2;
	    }

	    // ReportThread.createLayout( Rectangle , Connection , Row ) interface ---

	    @Override
	    public PageSource createLayout(Rectangle rect, Connection connect, Row values) throws SQLException {
	        // A new page source is made on each call from this generator, the page rectangle and
	        // the connection; values is not passed on.
	        return new VatInvoicePage(this, rect, connect);
	    }

	    // @end ReportThread
	    
	    // ReportThread.createHeaderLayout( Rectangle , Connection , Row ) interface ---

	    @Override
	    public PageSource createHeaderLayout(Rectangle rect, Connection connect, Row values)  {
	        // The secondary pages need no connection. Their pageAt dereferences layout, so layout
	        // must hold an InvoiceLayout before paging. With skipPages left empty no page is
	        // skipped, and with breakRow left at Integer.MAX_VALUE every page number below that
	        // value takes colorOriginal.
	        return new VatSecondaryPage(this, rect);
	    }

	    // @end ReportThread
	
}
