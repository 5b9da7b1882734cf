/*
 * Returns "X" for a remittance row whose TOTALC is non-zero and an empty string when it is zero.
 */
package app.ui;

final class RemittanceMarkFunction implements lib.util.Converter
{
	@Override
	public Object convert(Object raw)
	{
		Row record = (Row) raw;
		return record.getDecimal("TOTALC").signum() == 0 ? "" : "X";
	}

}
