/*
 * Options panel for PaymentBalanceReport: contact type (P or A), contact code with its name, and
 * two check flags. Here syncBorder does the bindings and applyLinks does the layout; both run
 * after all fields are created.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class ContactSearchPanel extends ReportFrame {

	private CodeTextField codigo, nombre;
	private ChoiceGroup tipo;
	private BoundCheckBox pendientes, emitidos;

	final PaymentBalanceReport outer;


	ContactSearchPanel(PaymentBalanceReport parent) {
		super(parent);
		outer = parent;

		tipo = new ChoiceGroup(false);
		// The code width comes from the company summary level.
		codigo = new IntegerField(outer.company.getSummaryLevel());
		nombre = new CodeTextField(40);

		pendientes = new BoundCheckBox("Pendientes");
		emitidos = new BoundCheckBox("Emitidos");

		tipo.finishInit();
		tipo.addItem("Proveedor", "P");
		tipo.addItem("Acreedor", "A");

		syncBorder();
		applyLinks();
	}


	private void syncBorder() {

		Row rec = getBindings();

		rec.addColumn("CONTIP", tipo);
		rec.addColumn("CONCOD", codigo);
		rec.addColumn("PENDIENTES", pendientes);
		rec.addColumn("EMITIDOS", emitidos);

		// A separate row holds type, code and name, so the lookup can check the pair TIPO,CODIGO
		// against CONTACTOS and fill the name.
		Row prop = new Row();

		// The TIPO and CODIGO names here must match the key list given to addForeignKeyWithCheck.
		prop.addColumn("TIPO", tipo);
		prop.addColumn("CODIGO", codigo);
		prop.addColumn("NOMBREF", nombre);
		
		addForeignKeyWithCheck("TIPO,CODIGO", prop, "CONTACTOS", "Sujeto Pasivo");
		showWarning("CODIGO", prop, "ContactosPorTipo");
	}
	

	private void applyLinks() {

		FormPanel form = new FormPanel();

		form.setBorder(new EmptyBorder(4, 4, 4, 4));

		form.addLabeledRow("Tipo Sujeto:", tipo);
		form.addLabeledPair("Sujeto Pasivo:", codigo, nombre);
		
		form.addVerticalSpace(4);

		form.addLabeledRow("Comprobar:", pendientes);
		form.addComponent(emitidos);

		getContentPane().add(form);
	}
}
