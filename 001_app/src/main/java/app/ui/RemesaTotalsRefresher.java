/*
 * Fills the derived fields of a RemesaPage from its holders and record: the type description, the
 * grand total and the journal-entry text with its alignment. It sets only the page's display
 * fields and writes nothing back to the record.
 */
package app.ui;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

class RemesaTotalsRefresher extends BackgroundTask {

	final RemittancesWindow owner;
	final RemesaPage remesaPage;

	RemesaTotalsRefresher(RemesaPage remesaPage, MessageHandler msgHandler, RemittancesWindow owner) {
		super (msgHandler);
		this.remesaPage = remesaPage;
		this.owner = owner;
	}

	@Override
	public void perform() {
		Object tipo = remesaPage.tipo.get();
		if (tipo == null) {
			remesaPage.tipoDescripcion.setText("");
		}
		else if (tipo.equals("C")) {
			remesaPage.tipoDescripcion.setText("Al Cobro");
		}
		else if (tipo.equals("D")) {
			remesaPage.tipoDescripcion.setText("Al Descuento");
		}
		else {
			// Any code other than null, C or D shows question marks.
			remesaPage.tipoDescripcion.setText("????????????");
		}

		BigDecimal a = remesaPage.totalCobro.getDecimal();
		BigDecimal b = remesaPage.totalPagado.getDecimal();
		BigDecimal c = remesaPage.totalImpagado.getDecimal();
		// The total stays blank unless all three parts are set. For example, 100.00, 40.00 and
		// 60.00 give 200.00.
		if (a == null || b == null || c == null) {
			remesaPage.total.set((Object) null);
		}
		else {
			remesaPage.total.setDecimal(a.add(b).add(c));
		}

		Object asiento = remesaPage.getRecord().getValueByName("ASIENTO");
		// ? means CONTABLE is set but ASIENTO is null. Text is left-aligned and entry numbers are
		// right-aligned.
		if (asiento == null) {
			remesaPage.asiento.setHorizontalAlignment(SwingConstants.LEFT);
			if (remesaPage.getRecord().getBooleanByName("CONTABLE")) {
				remesaPage.asiento.setText("?");
			} else {
				remesaPage.asiento.setText("");
			}
		} else {
			remesaPage.asiento.setHorizontalAlignment(SwingConstants.RIGHT);
			remesaPage.asiento.setText(asiento.toString());
		}
	}

}
