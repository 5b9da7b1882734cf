/*
 * Builds the options window for the deferred VAT report: a single-choice type selector and the
 * report's destination chooser in one form panel. The selector is bound to the form column TIPO,
 * which is how the chosen type reaches the report's pages.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

/// <remarks>
/// Options dialog for deferred vat reports; just type and destination
/// </remarks>
@SuppressWarnings ("serial")
class DeferredVatOptionsDialog extends ReportFrame
{	private static final String IVA_REPERCUTIDO= "Repercutido";
	private static final String IVA_SOPORTADO= "Soportado";
	
	// Controls in the dialog
	private ChoiceGroup type= new ChoiceGroup (false);
	
	final DeferredVatReport master;

	/*====================================================================
	 * 										constructor
	 *===================================================================*/
	DeferredVatOptionsDialog (DeferredVatReport master)
	{	super (master);
		this.master= master;
		
		type.finishInit ();
		// These second arguments are the only two codes DeferredVatReport.createTextPage accepts
		// in TIPO; any other value makes it throw AssertionError.
		type.addItem (IVA_REPERCUTIDO, "IVAREP");
		type.addItem (IVA_SOPORTADO, "IVASOP");
		
		FormPanel pane= new FormPanel ();
		pane.setBorder (new EmptyBorder (4, 4, 4, 4));
			pane.addLabeledRow ("Tipo:", type);
			pane.addLabeledRow ("Destino:", master.newDestinationChooser ());

		getContentPane ().add (pane);
		getBindings ().addColumn ("TIPO", type);
	}	// constructor
}
