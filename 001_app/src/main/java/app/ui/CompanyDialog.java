package app.ui;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.SimpleHolder;

class CompanyDialog extends EditDialog {

    TextField company = new NumberField(4);
    private TextField companyName = new TextField(40);

    NumberField level = new NumberField(2);
    NumberField year = new NumberField(4);

    DateField startDate = new DateField();
    DateField endDate = new DateField();
    private SimpleHolder dateRange = new SimpleHolder();
    final NewFiscalYearDialog owner;

    CompanyDialog(NewFiscalYearDialog xd) {
        super(xd);
        this.owner = xd;
        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        FieldMap sync = getRecord();
        sync.addColumn("EMPRESA", company);
        sync.addColumn("NIVMOV",  level);
        sync.addColumn("FECHAINI", startDate);
        sync.addColumn("FECHAFIN", endDate);

        FieldMap codSync = new FieldMap();
        codSync.addColumn("CODIGO", company);
        codSync.addColumn("NOMBRE", companyName);

        addForeignKeyWithCheck("CODIGO", codSync, "EMPRESAS", "Empresa");

        addRequired(company, "Empresa");
        addDefault(level, 10);

        if (owner.editable) {
            NewFiscalYearDialog.configureDates(this, startDate, endDate, dateRange);
            NewFiscalYearDialog.configureLevel(this, level);
        } else {
            GregorianCalendar gc = new GregorianCalendar();
            addDefault(year, gc.get(Calendar.YEAR), "Año");
        }
    }

    private void applyLinks() {
        FormPanel mainData = new FormPanel();
        mainData.setBorder(new LineBorder());
        mainData.addLabeledPair("Empresa:", company, companyName);
        getContentPane().add(mainData, BorderLayout.NORTH);

        if (owner.editable) {
            FormPanel movDetails = new FormPanel();
            movDetails.setBorder(new LineBorder());
            movDetails.addLabeledRow("Nivel de Movimiento:", level);
            FormPanel periodDetails = new FormPanel();
            periodDetails.setBorder(new LineBorder());
            periodDetails.addLabeledRow("Fecha de Apertura:", startDate);
            periodDetails.addLabeledRow("Fecha Máxima:", endDate);
            getContentPane().add(periodDetails, BorderLayout.CENTER);
            getContentPane().add(movDetails, BorderLayout.WEST);
        } else {
            mainData.addLabeledRow("Año:", year);
        }
    }

    @Override
    public void execute() {
        if (NewFiscalYearDialog.confirmFirstDayOfYear(this, startDate.getDate())) {
            new ReportQueryStatement(this);
            showReport();
        }
    }
}
