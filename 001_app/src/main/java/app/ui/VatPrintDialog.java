package app.ui;

/**
 * Window that allows print the VAT billed.
 *
 */
class VatPrintDialog extends DbDialog {

	/**
	 * Number of copies to print
	 */
	IntegerField copies = new IntegerField(2);

	/**
	 * Number of the format to use.
	 */
	IntegerField format = new IntegerField(2);

	/**
	 * Name of the format 
	 */
	private CodeTextField formatName = new CodeTextField(40);

	/**
	 * Print job that owns the dialog.
	 */
	final VatPrintJob owner;

	// Constructor -----------------------------------------------------------

	/**
	 * Creates the print dialog.
	 *
	 * @param owner VatPrintJob
	 * @param mainFrame Main window of the application.
	 */
	VatPrintDialog(final VatPrintJob owner, Application mainFrame) {
		super(mainFrame, "Impresión IVA Repercutido");
		this.owner = owner;
		// The default destination is set before the form builds its destination chooser.
		owner.setDestination("Impresora");
		initLayout();
		applyForeignKeys();
	}

	// Internals -------------------------------------------------------------

	/**
	 * Binds the fields, the format lookup and the default values.
	 */
	private void initLayout() {
		Row values = getValues();
		// The copies and format fields are exposed in the values row under NUMCOPIAS and FORMATO.
		values.addColumn("NUMCOPIAS", copies);
		values.addColumn("FORMATO", format);

		Row target1 = new Row();
		target1.addColumn("CODIGO", format);
		target1.addColumn("NOMBRE", formatName);
		target1.addColumn("IMPRESORA", owner.getTitleHolder());

		// Looking up the format code in FORIVAREP fills formatName and, under IMPRESORA, the job's
		// title holder.
		addLinkedForeignKey(
			"CODIGO", target1,
			"FORIVAREP", "Formato"
		);

		// Both format and copies default to 1.
		addDefaultValue(format, Integer.valueOf(1));
		addDefaultValue(copies, Integer.valueOf(1));

	}
	
	/**
	 * Builds the form of the window.
	 */
	private void applyForeignKeys() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		// Layout.
		form.addLabeledRow("Nº Copias:", copies);
		form.addLabeledPair("Formato:", format, formatName);
		form.addLabeledRow("Destino:", owner.newDestinationChooser());

		getContentPane().add(form);
	}
}
