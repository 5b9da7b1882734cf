/*
 * Runs the VAT receivable print. The constructor creates one VatPrintDialog, and each print call
 * shows it and, on acceptance, starts a VatReportGenerator carrying the given values plus the
 * dialog's format and copy count.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.XDate;

/**
 * Printing of the VAT/Surcharge Receivable
 *
 */
public class VatPrintJob extends ReportBase {

    private VatPrintDialog printDialog;

    public VatPrintJob(Application owner) {
        super(owner, "Impresión IVA Repercutido");
        clearMargins();
        // The dialog is created once and reused by every print call, so its fields keep the last
        // values entered.
        printDialog = new VatPrintDialog(this, owner);
    }

    public void print(Integer number, String user, Integer year, XDate period,
    		String date, Integer pv, BigDecimal baseImp, BigDecimal taxAmount, BigDecimal baseRecargoAmount, 
    		BigDecimal taxRecargoAmount, BigDecimal baseRetencionAmount, BigDecimal taxRetencionAmount,
    		BigDecimal totalAmount, BigDecimal pendienteAmount, BigDecimal baseImponibleAmount, BigDecimal descuentofin, 
    		BigDecimal arrastreRemesa, BigDecimal remesadoArrastreRemesa, BigDecimal totalFactura,
    		BigDecimal numFactura, BigDecimal facturoperacion, BigDecimal baseRFicdeducible, BigDecimal taxRFicdeducible, 
    		BigDecimal basedeterminrecargo, BigDecimal dficpeducinreqruidad,
    		BigDecimal baseRficreqruidad, BigDecimal taxRficreqruidad, BigDecimal totalRficreqruidad,
    		Integer afinalref, Integer mesfact, Integer devimpag, String inicial, String cdesglose,
    		String cMoneda) {
        printDialog.showCentered();
        // If the dialog is not accepted, nothing else happens and no thread is created.
        if (printDialog.isAccepted()) {

	        // Arguments are passed by position. The last two come from the dialog: the format
	        // number first, then the number of copies.
	        VatReportGenerator thread = new VatReportGenerator(this, number, user, year, period, date, pv, baseImp, taxAmount, baseRecargoAmount, 
	    		    taxRecargoAmount, baseRetencionAmount, taxRetencionAmount,
	    		    totalAmount, pendienteAmount, baseImponibleAmount, descuentofin, 
	    		    arrastreRemesa, remesadoArrastreRemesa, totalFactura,
	    		    numFactura, facturoperacion, baseRFicdeducible, taxRFicdeducible, 
	    		    basedeterminrecargo, dficpeducinreqruidad,
	    		    baseRficreqruidad, taxRficreqruidad, totalRficreqruidad,
	    		    afinalref, mesfact, devimpag, inicial, cdesglose,
	    		    cMoneda ,printDialog.format.getValue(), printDialog.copies.getValue());
	        // print returns right after start and does not wait for the report.
	        thread.start();
        }
    }

}
