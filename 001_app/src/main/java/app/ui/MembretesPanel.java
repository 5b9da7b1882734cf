/*
 * Edits MEMBRETES records, each with a code, a name and two multi-line text blocks stored in
 * MEMBRETN and MEMBRETR. The constructor binds these to the record, keys it on CODIGO, allows
 * lookup by code or by name and turns printing off. It then adds the code and name form, with both
 * text blocks below it, to the frame's content pane.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class MembretesPanel extends DataForm {
	private CodeTextField codigo = new IntegerField(2);
	private CodeTextField nombre = new CodeTextField(40);
	/**
	 * Labelled Nombre Resaltado in the layout and stored in MEMBRETN.
	 */
	private MultiLineTextPanel membreteResaltado = new MultiLineTextPanel(3, 3);
	/**
	 * Labelled Resto de Datos in the layout and stored in MEMBRETR.
	 */
	private MultiLineTextPanel membreteResto = new MultiLineTextPanel(5, 5);

	final MembretesFrame owner;

	MembretesPanel(MembretesFrame frame) {
		super(frame, "MEMBRETES", "Membretes");
		this.owner = frame;
		setPrintEnabled(false);

		Row record = getRecord();
		record.addColumn("CODIGO", codigo);
		record.addColumn("NOMBRE", nombre);
		record.addColumn("MEMBRETN", membreteResaltado);
		record.addColumn("MEMBRETR", membreteResto);
		setKeyColumns("CODIGO");
		addTableLookup("CODIGO");
		addTableLookup("NOMBRE");

		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledText("Código:", codigo, "  Nombre:");
		form.addComponent(nombre);

		JPanel highlightPanel = new JPanel(new BorderLayout());
		highlightPanel.setBorder(new LabeledBorder());
		highlightPanel.add(new JLabel("Nombre Resaltado:"), BorderLayout.NORTH);
		highlightPanel.add(membreteResaltado, BorderLayout.CENTER);

		JPanel restPanel = new JPanel(new BorderLayout());
		restPanel.setBorder(new LabeledBorder());
		restPanel.add(new JLabel("Resto de Datos:"), BorderLayout.NORTH);
		restPanel.add(membreteResto, BorderLayout.CENTER);

		// Both text areas share a SplitPane below the code and name form.
		SplitPane splitBox = new SplitPane(true, highlightPanel, restPanel);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(form, BorderLayout.NORTH);
		mainPanel.add(splitBox, BorderLayout.CENTER);
		frame.getContentPane().add(mainPanel);
	}
}
