/*
 * Base frame for invoice tax screens, holding a tab pane and the code, exchange and amount fields.
 * Its static helpers round converted amounts and percentages to cents and add a computed
 * invoice-total column to a lookup. Closing from any tab but the first returns to the first tab
 * instead.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvoiceTaxForm extends CurrencyFrame
{
    protected AccountingParams company;
    protected DerivedInternalFrame taxForm;
    protected TabbedPanel tabs = new TabbedPanel();
    int currentIndex;
    protected IntegerField codeField = new IntegerField(4);
    protected CodeTextField exchangeField = new CodeTextField(2);
    protected IntegerField amountField = new IntegerField(6);

    protected InvoiceTaxForm(Application application, AccountingParams company)
    {
	super(application);
	this.company = company;
	setResizable(true);
    }

    /**
     * Registers the keys the lookup must load, including CAMBIO and the three VAT and surcharge
     * sets, then adds a column whose value comes from VatTotalCalculator.
     */
    protected static void addTaxColumns(LookupDialog catalogReport,
				     boolean withSurcharge)
    {
	catalogReport.setKey("CAMBIO");
	catalogReport.setKey("BASERET");
	catalogReport.setKey("PORRET");
	for (int i = 1; i <= 3; i++) {
	    catalogReport.setKey("IVABIM" + i);
	    catalogReport.setKey("IVAPOR" + i);
	    catalogReport.setKey("RECBIM" + i);
	    catalogReport.setKey("RECPOR" + i);
	}
	catalogReport.setKey("BASEEX");
	catalogReport.setKey("GASTOSF");
	catalogReport.
	    addSizedColumnWithFormat("Total Factura", 9, 2, new
				     VatTotalCalculator(withSurcharge));
    }

    /**
     * Multiplies by the CAMBIO exchange rate and rounds half-up to cents: 10.003 × 1.5 = 15.0045,
     * which becomes 15.00.
     */
    static BigDecimal convertToCurrency(Row record, String key)
    {
	return record.getDecimal(key).multiply(record.getDecimal("CAMBIO")).
	    setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Computes base times rate divided by 100, to two decimals half-up: a base of 150.00 at 21
     * gives 3150.00 / 100 = 31.50.
     */
    static BigDecimal calcPercentage(Row record, BigDecimal percent,
				     String percentKey)
    {
	return percent.multiply(record.getDecimal(percentKey)).
	    divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * The first close from another tab only switches to tab 0, focuses the exchange field and
     * refuses. A second close, now from tab 0, goes ahead.
     */
    @Override public boolean canClose()
    {
	if (!super.canClose())
	    return false;
	if (tabs.getSelectedIndex() == 0)
	    return true;
	tabs.setSelectedIndex(0);
	UiHelper.requestFocus(exchangeField);
	return false;
    }
}
