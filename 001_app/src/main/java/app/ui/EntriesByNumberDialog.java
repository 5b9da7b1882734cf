/*
 * Builds the parameter dialog for the entries-by-number listing. syncBorder lays out the groups
 * for entry range, date range, diary type and options. applyLinks binds each field under the
 * column name EntriesByNumberPage reads, such as ASIENTOINI, FECHAINI, DIARIO and TOTALIZAR, and
 * attaches the lookup checks.
 */
package app.ui;

class EntriesByNumberDialog extends ReportFrame {
	private IntegerField entryStart=new IntegerField(6);
	private IntegerField entryEnd=new IntegerField(6);
	private DateField dateStart=new DateField();
	private DateField dateEnd=new DateField();
	/**
	 * The diary type field is numeric and two digits wide, though it is declared as a
	 * CodeTextField.
	 */
	private CodeTextField diaryType=new IntegerField(2);
	private CodeTextField diaryName=new CodeTextField(30);
	private BoundCheckBox totalizeOption=new BoundCheckBox(
		"Totalizar asientos");
	private BoundCheckBox includeNotesOption=new BoundCheckBox(
		"Incluir observaciones apuntes");
	private BoundCheckBox diaryTypeOption=new BoundCheckBox(
		"Indicar tipo de diario");
	private BoundCheckBox includeSelectionOption=new BoundCheckBox(
		"Incluir selecci\u00f3n en listado");
	final EntriesByNumberReport owner;

	EntriesByNumberDialog(EntriesByNumberReport report) {
		super(report);
		owner=report;
		// Layout is built before the bindings are attached; both use the same field instances.
		syncBorder();
		applyLinks();
	}

	private void syncBorder() {
		GridFormPanel innerPanel1=new GridFormPanel();
		innerPanel1.setBorder(new LabeledBorder());
		innerPanel1.addLabeledRow("Asiento Inicio:",entryStart);
		innerPanel1.addLabeledRow("Fin:",entryEnd);
		GridFormPanel innerPanel2=new GridFormPanel();
		innerPanel2.setBorder(new LabeledBorder());
		innerPanel2.addLabeledRow("Fecha Inicio:",dateStart);
		innerPanel2.addLabeledRow("Fin:",dateEnd);
		innerPanel2.nextRow();
		StackPanel panel1=new StackPanel(false);
		panel1.add(innerPanel1);
		panel1.add(innerPanel2,1);
		GridFormPanel innerPanel3=new GridFormPanel();
		innerPanel3.setBorder(new LabeledBorder());
		innerPanel3.addLabeledPair("Tipo Diario:",diaryType,diaryName);
		GridFormPanel optionsPanel=new GridFormPanel();
		optionsPanel.setBorder(new LabeledBorder());
		optionsPanel.addComponentRow(totalizeOption);
		optionsPanel.addComponentRow(includeNotesOption);
		optionsPanel.addComponentRow(diaryTypeOption);
		optionsPanel.addComponentRow(includeSelectionOption);
		StackPanel mainPanel=new StackPanel(true);
		mainPanel.add(panel1);
		mainPanel.add(innerPanel3);
		mainPanel.add(optionsPanel);
		getContentPane().add(mainPanel);
	}

	private void applyLinks() {
		Row params=getBindings();
		params.addColumn("ASIENTOINI",entryStart);
		params.addColumn("ASIENTOFIN",entryEnd);
		params.addColumn("FECHAINI",dateStart);
		params.addColumn("FECHAFIN",dateEnd);
		params.addColumn("DIARIO",diaryType);
		// NOMBRE holds the diary name, which the page prints in its selection summary; it is not
		// passed to the procedure.
		params.addColumn("NOMBRE",diaryName);
		// TOTALIZAR and SELECCION are read only by the page. OBSERV and INDICARIO are passed to
		// the procedure and also steer the page's layout.
		params.addColumn("TOTALIZAR",totalizeOption);
		params.addColumn("OBSERV",includeNotesOption);
		params.addColumn("INDICARIO",diaryTypeOption);
		params.addColumn("SELECCION",includeSelectionOption);
		// Each entry-number field gets its own one-column Row keyed CODIGO and is checked against
		// ASIENTOS through showWarning; a fresh Row is built for the second field.
		Row params2=new Row();
		params2.addColumn("CODIGO",entryStart);
		showWarning("CODIGO",params2,"ASIENTOS");
		params2=new Row();
		params2.addColumn("CODIGO",entryEnd);
		showWarning("CODIGO",params2,"ASIENTOS");
		// Pairs the diary type with its name field against TDIARIOS.
		addUniqueKey(diaryType,diaryName,"TDIARIOS","Tipo Diario");

	}
}
