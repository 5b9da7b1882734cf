package app.ui;

class SituationLabelFunction implements lib.util.Converter
{
	final RemittancesWindow owner;
	final RemittanceEffectsEditor editor;

	SituationLabelFunction(RemittanceEffectsEditor effectsEditor,
		RemittancesWindow remittancesWindow) {
		editor = effectsEditor;
		owner = remittancesWindow;
	}

	@Override
	public Object convert(Object raw)
	{
		Object value = ((Row) raw).getValueByName("COBROS.SITUACION");
		if (value.equals("1"))
			return "";
		if (value.equals("2"))
			return "P";
		if (value.equals("3")) {		 
			return "I";
		}

		return "?";
	}
}
