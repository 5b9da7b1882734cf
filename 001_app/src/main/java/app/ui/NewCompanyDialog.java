/*
 * Dialog that collects a new company's general data, a fiscal year and a choice on demonstration
 * data, and registers each field under a column name of the dialog's row. When the owner's
 * readOnly flag is set, it asks for the movement level and the opening and maximum dates.
 * Otherwise it asks only for a year, which defaults to the current one. load confirms the demo
 * option and the opening date, then creates a ProcedureQuery and closes.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.SimpleHolder;

class NewCompanyDialog extends DbActionDialog
{
	// Datos generales.

	CodeTextField companyName = new CodeTextField(40);
	CodeTextField taxId = new CodeTextField(15, true);
	CodeTextField countryCode = new CodeTextField(2, true);
	CodeTextField address = new CodeTextField(40);
	CodeTextField address2 = new CodeTextField(40);
	CodeTextField postalCode = new CodeTextField(8, true);
	CodeTextField city = new CodeTextField(40);
	CodeTextField province = new CodeTextField(40);
	MultiLineTextPanel phones = new MultiLineTextPanel(2,2);

	// Ejercicio pendiente.

	IntegerField year = new IntegerField(4);
	IntegerField level = new IntegerField(2);
	DateField openDate = new DateField(), maxDate = new DateField();
	/**
	 * Helper handed to NewFiscalYearDialog.configureDates together with the two date fields.
	 */
	private SimpleHolder dateHelper = new SimpleHolder();

	// Datos de demostración.

	String pendingText;
	BoundCheckBox demoCheckbox = new BoundCheckBox("Crear empresa con datos de demostración.");

	final CreateCompanyDialog owner;
	
	NewCompanyDialog(CreateCompanyDialog owner)
	{
		super(owner);

		this.owner = owner;
		setResizable(true);

		syncBorder();
		applyLinks();
	}

	private void syncBorder()
	{
		// Each field is registered under its column name in the row returned by getBindings.
		Row row = getBindings();
		row.addColumn("EMPRESA", companyName);
		row.addColumn("DNICIF", taxId);
		row.addColumn("CODPAIS", countryCode);
		row.addColumn("DOMICILIO", address);
		row.addColumn("DOMICILIO2", address2);
		row.addColumn("CPOSTAL", postalCode);
		row.addColumn("POBLACION", city);
		row.addColumn("PROVINCIA", province);
		row.addColumn("TELEFONOS", phones);
		row.addColumn("NIVMOV", level);
		row.addColumn("FECHAINI", openDate);
		row.addColumn("FECHAFIN", maxDate);
		row.addColumn("ANYO", year);
		// The company name is required; the country defaults to "ES" and the movement level to 10.
		addRequired(companyName, "Empresa");
		addDefault(countryCode, "ES");
		addDefault(level, 10);

		// This is the same readOnly test that applyLinks uses, so only the fields that are laid
		// out get date setup or a year default.
		if(owner.readOnly) {
			NewFiscalYearDialog.configureDates(this, openDate, maxDate, dateHelper);
			NewFiscalYearDialog.bindCloseAction(this, level);
		}
		else { // Año, no nivel.
			// The year default is taken from the system clock when the dialog is built.
			GregorianCalendar gc = new GregorianCalendar();
			addDefault(year, gc.get(Calendar.YEAR), "Año");
		}

		// Demo data starts selected, so load asks for confirmation unless the user unticks the
		// box.
		demoCheckbox.setSelected(true);
	}

	private void applyLinks()
	{
		// Layout: general data across the top, year or level and dates on the left, the letterhead
		// phone text in the centre and the demo option at the bottom.
		FormPanel westPanel1 = new FormPanel();
		westPanel1.setBorder(new LabeledBorder());
		westPanel1.addLabeledRow("Empresa:", companyName);
		westPanel1.addLabeledRow("DNI o CIF:", taxId);
		westPanel1.addText(" País:"); westPanel1.addComponent(countryCode);
		westPanel1.addText(" C.Postal:"); westPanel1.addComponent(postalCode);
		westPanel1.addLabeledRow("Domicilio:", address);
		westPanel1.addLabeledRow("'' :", address2);
		westPanel1.addLabeledRow("Población:", city);
		westPanel1.addLabeledRow("Provincia:", province);

		FormPanel westPanel2 = new FormPanel();
		westPanel2.setBorder(new LabeledBorder());
		if(owner.readOnly) {
			westPanel2.addLabeledRow("Nivel de Movimiento:", level);
			westPanel2.addLabeledRow("Fecha de Apertura:", openDate);
			westPanel2.addLabeledRow("Fecha Máxima:", maxDate);
		}
		else westPanel2.addLabeledRow("Año:", year);

		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.add(new JLabel("Texto Teléfonos Membrete:"), BorderLayout.NORTH);
		eastPanel.add(phones, BorderLayout.CENTER);

		FormPanel southPanel1 = new FormPanel();
		southPanel1.setBorder(new LabeledBorder());
		southPanel1.addComponentRow(demoCheckbox);

		getContentPane().add(westPanel1, BorderLayout.NORTH);
		getContentPane().add(westPanel2, BorderLayout.WEST);
		getContentPane().add(eastPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel1, BorderLayout.SOUTH);
	}

	/**
	 * Pide confirmación si se crean datos de demostración y, validada la
	 * fecha de apertura, lanza la creación de la empresa.
	 */

	@Override
	public void load()
	{
		// Declining the confirmation leaves the dialog open with nothing created.
		if(demoCheckbox.isSelected() &&
		    !Dialogs.confirm(this, "Datos de Demostración",
		      "Ha seleccionado la opción de crear la nueva empresa con datos de demostración.\n\n¿Desea continuar?",
		      "Sí", "No", Dialogs.QUESTION))
			return;

		// Creation and closing both depend on NewFiscalYearDialog accepting the opening date. The
		// ProcedureQuery is built with this dialog before requestClose.
		if(NewFiscalYearDialog.confirmFirstDayOfYear(this, openDate.getDate()))
		{
			new ProcedureQuery(this);
			requestClose();
		}
	}

}
