package app.ui;

public class VatInputConfig extends FormWindow {
	DataModel model;

	public VatInputConfig(Application application, DataModel dataModel) {
		super(application);
		model = dataModel;
		new SoportadoVatPanel(this);
	}
}
