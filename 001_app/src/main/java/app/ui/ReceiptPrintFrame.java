/*
 * Collects the receipt-print parameters: format, invoice document, year, series and number, client
 * and copy count. Each field is bound to a named report parameter. Format and receipt lookups fill
 * the format name and the receipt code and due date through shared holders. ClearEmptyFieldsTask
 * empties those holders when any identifying field is null. showMenu, also called from canClose,
 * asks whether the printed receipts should stop being pending. Sí runs MarkPrintedTask, which
 * deletes them through markPrinted, and No only forgets the list.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.DefaultFallbackHolder;
import lib.util.SimpleHolder;

class ReceiptPrintFrame extends ReportFrame {
	final ReceiptPrintReport app;
	private CodeTextField formatField = new IntegerField (2);
	private CodeTextField formatNameField = new CodeTextField (40);
	CodeTextField documentField = new CodeTextField (20, true);
	CodeTextField yearField = new IntegerField (4);
	CodeTextField seriesField = new CodeTextField (2, true);
	CodeTextField numberField = new IntegerField (6);
	CodeTextField clientField;
	private CodeTextField clientNameField;
	CodeTextField copiesField;


	ReceiptPrintFrame (final ReceiptPrintReport app) {
		super (app);
		this.app = app;
		// The client field's width comes from the context's summary level rather than a fixed
		// size.
		this.clientField = new IntegerField (this.app.context.getSummaryLevel ());
		this.clientNameField = new CodeTextField (40);
		this.copiesField = new IntegerField (2);

		setConfirmEnabled (true);
		app.setDestination ("Impresora");
		syncBorder ();
		applyLinks ();
	}


	private void syncBorder () {
		SimpleHolder codeHolder, expiryHolder;
		Row params, params2;
		DefaultFallbackHolder documentHolder, clientHolder, yearHolder, seriesHolder, numberHolder;
		Row params3;

		// codeHolder and expiryHolder are the same objects in the bindings, the receipt lookup,
		// the CODIGO check and ClearEmptyFieldsTask, so a value set through one is seen by all.
		codeHolder = new SimpleHolder ();
		expiryHolder = new SimpleHolder ();
		// Controles y parámetros
		params = getBindings ();
		params.addColumn ("FORMATO", this.formatField);
		params.addColumn ("DOCUMENTO", this.documentField);
		params.addColumn ("ANYO", this.yearField);
		params.addColumn ("SERIE", this.seriesField);
		params.addColumn ("NUMERO", this.numberField);
		params.addColumn ("CLIENTE", this.clientField);
		params.addColumn ("NUMCOPIAS", this.copiesField);
		params.addColumn ("CODIGO", codeHolder);
		params.addColumn ("FECHAVEN", expiryHolder);
		// Selección de formatos
		params2 = new Row ();
		params2.addColumn ("CODIGO", this.formatField);
		params2.addColumn ("NOMBRE", this.formatNameField);
		params2.addColumn ("IMPRESORA", this.app.getTitleHolder ());
		addForeignKeyWithCheck ("CODIGO", params2, "FORRECIBOS", "Formato");
		// Selección de recibos
		params2 = new Row ();
		params2.addColumn ("DOCUMENTO", this.documentField);
		params2.addColumn ("CLIENTE", this.clientField);
		params2.addColumn ("ANYO", this.yearField);
		params2.addColumn ("SERIE", this.seriesField);
		params2.addColumn ("NUMERO", this.numberField);
		params2.addColumn ("CODIGO", codeHolder);
		params2.addColumn ("FECHAVEN", expiryHolder);
		showWarning ("DOCUMENTO,ANYO,SERIE,NUMERO", params2, "RECIBOS");
		// Indicación de número de recibo
		documentHolder = new DefaultFallbackHolder (this.documentField, null);
		clientHolder = new DefaultFallbackHolder (this.clientField, null);
		yearHolder = new DefaultFallbackHolder (this.yearField, null);
		seriesHolder = new DefaultFallbackHolder (this.seriesField, null);
		numberHolder = new DefaultFallbackHolder (this.numberField, null);
		params3 = new Row ();
		params3.addColumn ("DOCUMENTO", documentHolder);
		params3.addColumn ("CLIENTE", clientHolder);
		params3.addColumn ("ANYO", yearHolder);
		params3.addColumn ("SERIE", seriesHolder);
		params3.addColumn ("NUMERO", numberHolder);
		params3.addColumn ("CODIGO", codeHolder);
		params3.addColumn ("FECHAVEN", expiryHolder);
		showError ("CODIGO", params3, "RECIBOS");
		// Blanks the code and due date whenever any of the five identifying fields is null, so the
		// code of a previous receipt is not kept.
		showResult (new ClearEmptyFieldsTask (this, this, codeHolder, expiryHolder));

		ContactFormWindow.addContactsByType (this, this.clientField, this.clientNameField,
			"CLIENTES", "Cliente");

		addRequired (this.formatField, "Formato");
		// Copies default to 0, meaning only the original; ReceiptPrintSettings adds one to get the
		// slots per receipt, and CopiesValidator rejects negatives.
		addDefault (this.copiesField, Integer.valueOf (0));
		showResultFor (this.copiesField, new CopiesValidator (this, this));
	}


	private void applyLinks () {
		FormPanel panel = new FormPanel ();
		panel.addLabeledPair ("Formato:", this.formatField, this.formatNameField);
		panel.addLabeledRow ("Documento:", this.documentField);
		panel.addText (" Factura:");
		panel.addComponent (this.yearField);
		panel.addComponent (this.seriesField);
		panel.addComponent (this.numberField);
		panel.addLabeledPair ("Cliente:", this.clientField, this.clientNameField);
		panel.addLabeledRow ("Nº Copias:", this.copiesField);
		panel.addLabeledRow ("Destino:", this.app.buildDestinationChooser (false));
		getContentPane ().add (panel);
	}


	final void markPrinted () throws SQLException {
		PreparedStatement statement;

		System.out.println ("Actualizando...");
		// MULTI_DELETE removes every receipt in the app's printed list by CODIGO. The commit runs
		// only after the statement succeeds, and the list is cleared last, so a failure leaves it
		// intact.
		statement = getConnection ().prepareStatement ("CALL MULTI_DELETE ('RECIBOS','CODIGO',?)");
		try {
			statement.setObject (1, this.app.getReceipts ());
			statement.executeUpdate ();
		}
		finally {
			statement.close ();
		}
		getConnection ().commit ();
		this.app.clearReceipts ();
	}


	public @Override
	void showMenu () throws SQLException {
		String yesButton = "Sí", noButton = "No", choice;
		String [] buttons = {yesButton, noButton, "Cancelar"};

		if (!this.app.hasReceipts ()) {
			Dialogs.showMessage (this, getTitle (), "No se han impreso recibos pendientes de imprimir.",
				"Aceptar", Dialogs.INFORMATION);
			return;
		}
		int index = Dialogs.showOptions (this, getTitle (),
			"¿ Desea que los recibos impresos ya no estén pendientes de imprimir ?",
			buttons, Dialogs.QUESTION);
		// A negative index maps to null, which, like Cancelar, matches neither Sí nor No and
		// leaves the list untouched.
		choice = index < 0 ? null : buttons [index];
		if (yesButton.equals (choice))
			(new MarkPrintedTask (this, this)).execute ();
		else if (noButton.equals (choice))
			this.app.clearReceipts ();
	}


	public @Override
	boolean canClose () {
		boolean returnValue;

		returnValue = this.app.hasReceipts ();
		if (returnValue) {
			try {
				showMenu ();
			}
			catch (final Throwable e) {
				printError (e);
			}
			returnValue = this.app.hasReceipts ();
		}
		return !returnValue;
	}


}
