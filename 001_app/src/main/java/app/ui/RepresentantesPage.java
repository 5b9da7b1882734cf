/*
 * Contact form for representatives. The code is an IntegerField sized by the entity's summary
 * level. The query adds a lookup over REPRESENTANTES and a detail row keyed by TIPO and CODIGO,
 * and buildExtraFields lays out the tabs in the parent window.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class RepresentantesPage extends ContactBaseForm {

	final RepresentantesWindow parent;

	protected RepresentantesPage(RepresentantesWindow parent, boolean addToWindow) {
		super (parent, "REPRESENTANTES", "Representantes");
		this.parent = parent;
		code = new IntegerField(parent.entity.getSummaryLevel());
		// With false, configureQuery is not run here. code is assigned first because addKeys binds
		// it when the query is configured.
		if (addToWindow) {
			configureQuery();
		}
	}

	@Override
	protected void configureQuery() {
		super.configureQuery();
		addLookupField("CODIGO,NOMBREF,NOMBREC,DNICIF", "REPRESENTANTES");
		// The REPRESENTANTES row (its TIPO and CODIGO) is written with the contact, as BANCOS is for
		// a bank: the searches of representatives join it.
		Row lk = new Row();
		addKeys(lk);
		addDetailTable("CODIGO", lk, "REPRESENTANTES");
	}

	protected void addKeys(Row record) {
		record.addColumn("TIPO", contactType);
		record.addColumn("CODIGO", code);
	}

	@Override
	protected void buildExtraFields() {
		tabs.addTab("General", buildAddressPanel());
		tabs.addTab("Observaciones", notes);
		tabs.addTab("Documentos", buildDetailTab());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildContactPanel(), BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		parent.getContentPane().add(panel);
	}

}
