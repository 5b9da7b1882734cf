/*
 * Returns a remittance's total as TOTALC plus TOTPAG plus TOTIMP; for example 100, 20 and 5 give
 * 125.
 */
package app.ui;

final class RemittanceTotalFunction implements lib.util.Converter {

	@Override
	public Object convert(Object raw) {
		Row record = (Row) raw;
		return record.getDecimal("TOTALC")
			.add(record.getDecimal("TOTPAG")).add(record.getDecimal("TOTIMP"));
	}
}
