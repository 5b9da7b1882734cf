/*
 * Options window for the entry selection report, arranged in two tabs. "Informe" holds the
 * account, counterpart, imputation, date, amount and concept filters plus the output flags.
 * "Selección Cuentas" holds eleven individual account fields. The selectAccounts box switches
 * between the account range and the individual list through SelectAccountsToggleListener, which
 * reads the package-private fields. syncBorder must run before applyLinks because it creates the
 * account field elements that applyLinks binds. The bound column names are those
 * EntrySelectionReport.buildQuery and EntrySelectionPage read.
 */
package app.ui;

import javax.swing.JComponent;

class EntrySelectionOptions extends ReportFrame {
	
	/**
	 * Package-private so SelectAccountsToggleListener can enable and disable it; the same applies
	 * to toAccount, selectAccounts and tabs.
	 */
	CodeTextField fromAccount;
	private CodeTextField fromAccountName, toAccountName, conceptCode, conceptName;
	CodeTextField toAccount;
	private CodeTextField importeIni, importeFin;
	private CodeTextField contraparte, contraparteName; 
	private CodeTextField imputacion, imputacionName; 
	private CodeTextField[] cuentaFields, cuentaNames;
	private DateField fechaIni, fechaFin;
	private BoundCheckBox includeImputaciones;
	BoundCheckBox selectAccounts;
	private BoundCheckBox separatePages, includeObservations, includeSelection;
	private ChoiceGroup repaso, tipoApunte;
	TabbedPanel tabs;
	
	final EntrySelectionReport outer;

	
	EntrySelectionOptions(EntrySelectionReport parent) {
		super(parent);
		outer = parent;
		
		fromAccount = new ZeroPaddedField(outer.settings.getMovementLevel());
		fromAccountName = new CodeTextField(40);
		toAccount = new ZeroPaddedField(outer.settings.getMovementLevel());
		toAccountName = new CodeTextField(40);
		conceptCode = new IntegerField(4);
		conceptName = new CodeTextField(15);
		importeIni = new DecimalField(12,2);
		importeFin = new DecimalField(12,2);
		contraparte = new ZeroPaddedField(outer.settings.getMovementLevel());
		contraparteName = new CodeTextField(40);
		imputacion = new CodeTextField(4);
		imputacionName = new CodeTextField(30);
		// Eleven slots, bound as CUENTA0 to CUENTA10. Only the arrays exist here; syncBorder
		// creates the elements.
		cuentaFields = new CodeTextField[11];
		cuentaNames = new CodeTextField[cuentaFields.length];
		fechaIni = new DateField();
		fechaFin = new DateField();
		
		includeImputaciones = new BoundCheckBox("Incluir Imputaciones");
		selectAccounts = new BoundCheckBox("Seleccionar cuentas individuales");
		separatePages = new BoundCheckBox("Separar páginas por cuenta");
		includeObservations = new BoundCheckBox("Incluir observaciones apuntes");
		includeSelection = new BoundCheckBox("Incluir selección en listado");
		
		tabs = new TabbedPanel();
		
		repaso = new ChoiceGroup("Marca de Repaso");
		// The chosen value (true or false) is what gets bound under REPASO; tipoApunte works the
		// same way for ESDEBE.
		repaso.addItem("Sí", true);
		repaso.addItem("No", false);
		
		tipoApunte = new ChoiceGroup("Tipo de Apunte");
		tipoApunte.addItem("Debe", true);
		tipoApunte.addItem("Haber", false);
		
		syncBorder();
		applyLinks();
	}
	

	private void syncBorder() {
		
		FormPanel form1 = new FormPanel();
		form1.setBorder(new LabeledBorder());
		form1.addLabeledPair("Cuenta Inicio:", fromAccount, fromAccountName);
		form1.addLabeledPair("Fin:", toAccount, toAccountName);
		form1.addLabeledPair("Contrapartida:", contraparte, contraparteName);
		form1.addLabeledPair("Imputación:", imputacion, imputacionName);
		form1.addText(" ");
		form1.addComponent(includeImputaciones);		

		FormPanel form2 = new FormPanel();
		form2.setBorder(new LabeledBorder());
		form2.addLabeledRow("Fecha Inicio:", fechaIni);
		form2.addLabeledRow("Fin:", fechaFin);
		form2.addLabeledRow("Importe Inicio:", importeIni);
		form2.addLabeledRow("Fin:", importeFin);
		form2.addLabeledPair("Concepto:", conceptCode, conceptName);
		
		FormPanel form3 = new FormPanel();
		form3.setBorder(new LabeledBorder());
		form3.addComponentRow(separatePages);
		form3.addComponentRow(includeObservations);
		form3.addComponentRow(includeSelection);
				
		StackPanel form4 = new StackPanel(false);
		form4.add(repaso, 1);
		form4.add(tipoApunte, 1);
		
		StackPanel right = new StackPanel(true);
		right.add(form3);
		right.add(form4, 1);
		
		StackPanel top = new StackPanel(false);
		top.add(form2);
		top.add(right, 1);
		
		StackPanel form = new StackPanel(true);
		form.add(form1); 
		form.add(top); 		
		form.add(outer.createDestinationPanel(true), 1);
		
		FormPanel form5 = new FormPanel();
		form5.setBorder(new LabeledBorder());
		
		for (int i = 0; i < cuentaFields.length; i++) {
			// Each account slot uses a TextFieldEnhancer built from the accounting settings,
			// paired with a 40-wide name field.
			cuentaFields[i] = new TextFieldEnhancer(outer.settings);
			cuentaNames[i] = new CodeTextField(40);
			form5.addLabeledPair("  >>  ", cuentaFields[i], cuentaNames[i]);
		}
						
		tabs.addTab("Informe", form);
		tabs.addTab("Selección Cuentas", form5);
		
		// Tab 1 (the account list) starts disabled; the listener enables and selects it when
		// selectAccounts is ticked.
		tabs.setEnabledAt(1, false);
		
		StackPanel exterior = new StackPanel(true);
		exterior.add(selectAccounts);
		exterior.add(tabs);
	
		getContentPane().add(exterior);
		
		selectAccounts.addChangeListener(new SelectAccountsToggleListener(this));
		
		// The last account field and contraparte are handed to addEnterFocusHandler, linking the
		// end of the account list back to the Informe form.
		UiHelper.addEnterFocusHandler(cuentaFields[cuentaFields.length - 1], new JComponent[] { contraparte });
	}
	

	private void applyLinks() {
		
		Row rec = getBindings();
		
		// buildQuery reads SELCUENTAS to choose between the CUENTAINI/CUENTAFIN range and the
		// individual CUENTAn values.
		rec.addColumn("SELCUENTAS", selectAccounts);
		rec.addColumn("CUENTAINI", fromAccount);
		rec.addColumn("CUENTAFIN", toAccount);
		rec.addColumn("CONTRAP", contraparte);
		rec.addColumn("IMPUTACION", imputacion);
		rec.addColumn("IMPUTACIONES", includeImputaciones);
		rec.addColumn("FECHAINI", fechaIni);		
		rec.addColumn("FECHAFIN", fechaFin);
		rec.addColumn("SPAGCUE", separatePages);
		rec.addColumn("OBSERV", includeObservations);
		rec.addColumn("CONCEP", conceptCode);
		rec.addColumn("IMPORTEINI", importeIni);		
		rec.addColumn("IMPORTEFIN", importeFin);
		rec.addColumn("REPASO", repaso);
		rec.addColumn("ESDEBE", tipoApunte);
		rec.addColumn("SELECCION", includeSelection);
		
		// The account columns are added last; buildQuery scans from CUENTA0 to the end of the row
		// and relies on this order.
		for (int i = 0; i < cuentaFields.length; i++) {
			rec.addColumn("CUENTA" + i, cuentaFields[i]);
		}
		
		addUniqueKey(fromAccount, fromAccountName, "CUENTAS");
		addUniqueKey(toAccount, toAccountName, "CUENTAS");
		addUniqueKey(contraparte, contraparteName, "CUENTAS");
		// Concept and imputation lookups also pass a caption, unlike the plain account lookups
		// above.
		addUniqueKey(conceptCode, conceptName, "CONCONT", "Concepto");
		addUniqueKey(imputacion, imputacionName, "IMPUTACIONES", "Imputación");
		
		for (int i = 0; i < cuentaFields.length; i++) {
			// The individual account fields are linked to their names through
			// AccountSupport.replaceAccountRemote, not addUniqueKey.
			AccountSupport.replaceAccountRemote(this, cuentaFields[i], cuentaNames[i], null);

		}
	}
}
