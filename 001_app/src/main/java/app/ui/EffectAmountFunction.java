/*
 * Computes an effect's shown amount as COBROS.IMPORTE times COBROS.CAMBIO from the grid row,
 * rounded half-up to two decimals; for example 10.005 × 1 gives 10.01.
 */
package app.ui;

import java.math.RoundingMode;

class EffectAmountFunction implements lib.util.Converter
{

	final RemittancesWindow owner;
	final RemittanceEffectsEditor editor;

	EffectAmountFunction(RemittanceEffectsEditor effectsEditor,
		RemittancesWindow remittancesWindow)	 {
		editor = effectsEditor;
		owner = remittancesWindow;
	}

	@Override
	public Object convert(Object raw)
	{
		Row row = (Row) raw;
		return row.getDecimal("COBROS.IMPORTE")
		.multiply(row.getDecimal("COBROS.CAMBIO"))
		.setScale(2, RoundingMode.HALF_UP); //2 posiciones decimales
	}
}
