package app.ui;

import java.sql.SQLException;

class LoadTask2 extends ActionBase2 {
	LoadTask2(DataForm form, AppContext context) {
		super(context);
		this.form = form;
	}

	@Override
	public void close3() throws SQLException {
		System.out.println("Buscando...");
		// prepareSearch must run before showResults; an SQLException propagates.
		form.prepareSearch();
		form.showResults();
	}

	final DataForm form;
}
