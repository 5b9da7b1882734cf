package app.ui;

public class VatOutputConfig extends FormWindow {
	DataModel model;

	public VatOutputConfig(Application application, DataModel dataModel) {
		super(application);
		// This must be assigned before the panel is built, because its constructor reads it.
		model = dataModel;
		new RepercutidoVatPanel(this);
	}
}
