/*
 * Options dialog for VatBookReport: it builds a selection tab with date range, series and subject
 * fields, a page options form and a classification tab, then binds every field into the report's
 * row by column name. The report type decides the subject: IVAREP fixes it to clients, and any
 * other type lets the user choose between two subject kinds. The constructor must set
 * subjectSelector before calling syncBorder and applyLinks, since both use it.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.Holder;
import lib.util.UnwrappingHolder;
import lib.util.XDate;

class VatReportDialog extends ReportFrame {
	
    private CodeTextField titleField = new CodeTextField(40);
    private DateField dateField = new DateField();
    private IntegerField pageStartField = new IntegerField(5);
    private IntegerField marginField = new IntegerField(3);
    private DateField startDate = new DateField(), endDate = new DateField();
    private CodeTextField serieField = new CodeTextField(2), serieDescField = new CodeTextField(30);
    /**
     * Either a fixed holder or the ChoiceGroup; it is bound as CONTIP and as TIPO in the contact
     * lookup.
     */
    Holder subjectSelector;
    CodeTextField contactCode;
    CodeTextField contactName;
    TabbedPanel tabs;
    
    final VatBookReport report;
    
	VatReportDialog(VatBookReport vatBookReport) {
		super(vatBookReport);
		this.report = vatBookReport;
		// The code field is sized by the company's summary level.
		contactCode = new IntegerField(report.company.getSummaryLevel());
		contactName = new CodeTextField(40);
		tabs = new TabbedPanel();
		setResizable(true);
		// For IVAREP the subject type is always C and the class filter starts on TIPOSCLI.
		if (report.type.equals("IVAREP")) {
			report.classFilter.setValue("TIPOSCLI");
			subjectSelector = new UnwrappingHolder("C");
		} else {
			// For other types the tabs and the code field start disabled, and
			// VatReportSubjectTypeListener receives the later choice changes.
			tabs.setEnabled(false);
			ChoiceGroup subjectType = new ChoiceGroup(false);
			subjectType.addItem( "Proveedor", "P");
			subjectType.addItem("Acreedor", "A");
			subjectSelector = subjectType;
			subjectType.addChangeListener(new VatReportSubjectTypeListener(this, vatBookReport));
			contactCode.setEnabled(false);
		}
		syncBorder();
		applyLinks();
	}
	private void syncBorder() {
		FormPanel selPanel = new FormPanel();
		selPanel.setBorder(new LabeledBorder());
        selPanel.addLabeledText("Fecha Inicio:", startDate, " Fin:");
        selPanel.addComponent(endDate);
        selPanel.addLabeledPair("Serie:", serieField, serieDescField);
        // A selector shown as a component gets its own row and the Sujeto Pasivo label, while a
        // fixed holder leaves only the Cliente pair.
        if (subjectSelector instanceof JComponent) {
        		selPanel.addVerticalSpace(4);
        		selPanel.addLabeledRow("Tipo Sujeto:", (JComponent) subjectSelector);
        		selPanel.addLabeledPair("Sujeto Pasivo:", contactCode, contactName);
        } else {
        		selPanel.addLabeledPair("Cliente:", contactCode, contactName);
        }
        FormPanel formPanel = new FormPanel();
        formPanel.setBorder(new LabeledBorder("Opciones Página"));
        formPanel.addLabeledRow( "Título:", titleField);
        formPanel.addLabeledText("Fecha:", dateField, "  Página Inicio:");
        formPanel.addComponent(pageStartField);
        formPanel.addLabeledText("Margen:", marginField, "milímetros a la izquierda");
        StackPanel split = new StackPanel(true);
        split.add(selPanel);
        split.add(formPanel, 1);
        tabs.addTab("Selección", split);
        if (subjectSelector instanceof JComponent)
	        	tabs.addTab("Clasificación Sujetos", report.classFilter);
        else
	        	tabs.addTab("Clasificación Clientes", report.classFilter);
	    getContentPane().add(tabs);
	}
	private void applyLinks() {
		// The column names here are the ones read back through the selection row, for example by
		// createTextPage.
		Row main = getBindings();
        main.addColumn("FECHAINI", startDate);
        main.addColumn("FECHAFIN", endDate);
        main.addColumn("SERIE", serieField);
        main.addColumn("CONTIP", subjectSelector);
        main.addColumn("CONCOD",contactCode);
        main.addColumn("TITULO", titleField);
        main.addColumn("FECHAINF", dateField);
        main.addColumn("PAGINI", pageStartField);
        main.addColumn("MARGENIZQ", marginField);
        // Links the series code to its description, checked against the sumTable derived in
        // VatBookReport.
        addUniqueKey(serieField, serieDescField, report.sumTable, "Serie");
        String contactDesc = report.type.equals("IVAREP") ? "Cliente" : "Sujeto Pasivo";
        // The lookup row keys contacts by TIPO and CODIGO, so the subject type changes which
        // contact a code resolves to, and NOMBREF fills the name field.
        Row cp = new Row();
        cp.addColumn("TIPO", subjectSelector);
        cp.addColumn("CODIGO", contactCode);
        cp.addColumn("NOMBREF", contactName);
        showErrorWithOption( "TIPO,CODIGO", cp, "CONTACTOS", contactDesc);
        addField("CODIGO", cp, "ContactosPorTipo", true);
        addDefault((Holder) titleField, (Object) ("IVA " + report.period));
        addDefault(dateField, new XDate());
        addDefault(pageStartField, 1);
        addDefault(marginField, report.company.getSelectedPeriod());
        addRequired(titleField, "Título");
        // Called through the instance although it is static; it adds the current-year defaults and
        // the range check.
        report.setYearRange(this, startDate, endDate);
    }
	@Override
	public void clearForm() throws SQLException {
		super.clearForm();
		report.classFilter.clear();
	}
}
