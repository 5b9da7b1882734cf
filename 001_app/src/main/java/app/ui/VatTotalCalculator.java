/*
 * Converter for the Total Factura column that addTaxColumns adds. It rounds each amount to cents
 * after the exchange rate and before any percentage is applied, so taxes are computed on the
 * rounded converted bases.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

/**
 * Computes an invoice total from a {@link Record}: the three VAT bases,
 * the exempt base and the financial expenses, each converted with CAMBIO,
 * plus the VAT and surcharge amounts from their percentages. The surcharge
 * bases are added too when requested.
 */

final class VatTotalCalculator implements Converter
{
    final boolean withSurcharge;

    VatTotalCalculator(boolean withSurcharge)
    {
	this.withSurcharge = withSurcharge;
    }

    @Override public Object convert(Object obj)
    {
	// The input must be a row, or the cast fails.
	Row record = (Row) obj;
	BigDecimal baseAmount1 = InvoiceTaxForm.convertToCurrency(record, "IVABIM1");
	BigDecimal baseAmount2 = InvoiceTaxForm.convertToCurrency(record, "IVABIM2");
	BigDecimal baseAmount3 = InvoiceTaxForm.convertToCurrency(record, "IVABIM3");
	BigDecimal recoveryAmount1 = InvoiceTaxForm.convertToCurrency(record, "RECBIM1");
	BigDecimal recoveryAmount2 = InvoiceTaxForm.convertToCurrency(record, "RECBIM2");
	BigDecimal recoveryAmount3 = InvoiceTaxForm.convertToCurrency(record, "RECBIM3");
	BigDecimal exemptAmount = InvoiceTaxForm.convertToCurrency(record, "BASEEX");
	BigDecimal costAmount = InvoiceTaxForm.convertToCurrency(record, "GASTOSF");
	// Each tax comes from its rounded converted base, not from the raw column value.
	BigDecimal incomeTax1 = InvoiceTaxForm.calcPercentage(record, baseAmount1, "IVAPOR1");
	BigDecimal incomeTax2 = InvoiceTaxForm.calcPercentage(record, baseAmount2, "IVAPOR2");
	BigDecimal incomeTax3 = InvoiceTaxForm.calcPercentage(record, baseAmount3, "IVAPOR3");
	BigDecimal recoveryTax1 =
	    InvoiceTaxForm.calcPercentage(record, recoveryAmount1, "RECPOR1");
	BigDecimal recoveryTax2 =
	    InvoiceTaxForm.calcPercentage(record, recoveryAmount2, "RECPOR2");
	BigDecimal recoveryTax3 =
	    InvoiceTaxForm.calcPercentage(record, recoveryAmount3, "RECPOR3");
	BigDecimal totalBaseAmount =
	    baseAmount1.add(baseAmount2).add(baseAmount3).add(exemptAmount).
	    add(costAmount);
	BigDecimal totalIncomeTax =
	    incomeTax1.add(incomeTax2).add(incomeTax3);
	BigDecimal totalRecoveryAmount =
	    recoveryTax1.add(recoveryTax2).add(recoveryTax3);
	// Without the surcharge, the RECBIM bases are left out of the sum, but the surcharge amounts
	// computed from them are still added below.
	if (withSurcharge)
	    totalBaseAmount =
		totalBaseAmount.add(recoveryAmount1).add(recoveryAmount2).
		add(recoveryAmount3);
	// For example, with CAMBIO 1, a base of 100.00 at 21 and every other column zero, the total is
	// 100.00 + 21.00 = 121.00.
	totalBaseAmount =
	    totalBaseAmount.add(totalIncomeTax).add(totalRecoveryAmount);
	return totalBaseAmount;
    }
}
