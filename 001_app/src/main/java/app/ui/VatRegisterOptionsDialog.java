package app.ui;

import java.awt.BorderLayout;

import lib.util.XDate;

/// <remarks>
/// Options dialog for VAT register, with specific options about
/// the style of the register for printing purposes.
/// </remarks>
@SuppressWarnings ("serial")
class VatRegisterOptionsDialog extends ReportFrame
{	CodeTextField title= new CodeTextField (55);
	private DateField printDate= new DateField ();
	private IntegerField startPage= new IntegerField (5);
	private IntegerField margin= new IntegerField (3);
	
	private DateField fromDate= new DateField ();
	private DateField toDate= new DateField ();
	ChoiceGroup registerType= new ChoiceGroup (false);
	
	final VatRegisterReport owner;
	
	/*====================================================================
	 * 										constructor
	 *===================================================================*/
	VatRegisterOptionsDialog (VatRegisterReport master)
	{	super (master);
		this.owner= master;
	
		registerType.finishInit ();
		// These labels are the exact strings getRegisterType compares, and the listener builds the
		// title from them.
		registerType.addItem ("Facturas Expedidas");
		registerType.addItem ("Facturas Recibidas");
		registerType.addChangeListener (new RegisterTypeListener (this, master));

		// The layout is built before applyLinks binds the same widgets to the form.
		syncBorder ();
		applyLinks ();
	}
	
	private void syncBorder ()
	{	FormPanel interval= new FormPanel ();
	interval.setBorder (new LabeledBorder ());
		interval.addLabeledText ("Fecha Inicio:", fromDate, " Fin:");
		interval.addComponent (toDate);
		interval.addVerticalSpace (4);
		interval.addLabeledRow ("Registro:", registerType);
	
		FormPanel options= new FormPanel ();
		options.setBorder (new LabeledBorder ("Opciones Página"));
		options.addLabeledRow ("Título:", title);
		options.addLabeledText ("Fecha:", printDate, "  Página Inicio:");
		options.addComponent (startPage);
		options.addLabeledText ("Margen:", margin, "milímetros a la izquierda");
		
		getContentPane ().add (interval, BorderLayout.NORTH);
		getContentPane ().add (options, BorderLayout.CENTER);
		getContentPane ().add (owner.createDestinationPanel (true), BorderLayout.SOUTH);
	}
	
	// Connects widgets to form.
	private void applyLinks ()
	{	Row form= getBindings ();
	
		// These names are read back by VatRegisterReport: the dates and REGISTRO in
		// runRegisterQuery and getRegisterType, the rest in createTextPage.
		form.addColumn ("FECHAINI", fromDate);
		form.addColumn ("FECHAFIN", toDate);
		form.addColumn ("REGISTRO", registerType);
		form.addColumn ("TITULO", title);
		form.addColumn ("FECHAINF", printDate);
		form.addColumn ("PAGINI", startPage);
		form.addColumn ("MARGENIZQ", margin);
				
		// The default matches the title for the first register item.
		addDefault (title, "Registro de Facturas Expedidas");
	
		addDefault (printDate, new XDate ());
		addDefault (startPage, Integer.valueOf (1));
		addDefault (margin, Integer.valueOf (owner.config.getSelectedPeriod ()));

		addRequired (title, "Título");
		
		VatBookReport.setYearRange (this, fromDate, toDate);
	}
}
