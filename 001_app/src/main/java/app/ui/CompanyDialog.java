/*
 * Builds a dialog, opened from a NewFiscalYearDialog, that binds a company code, a movement level
 * and either a date range or a year to column names, and lays them out in bordered panels. The
 * owner's editable flag picks the mode in both setup steps. When it is set, the level and the two
 * dates are shown and wired through the owner's static helpers. Otherwise only a year field
 * appears, defaulted to the current calendar year. Loading runs only after the start date passes
 * the owner's first-day check, and then the dialog closes.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.SimpleHolder;

class CompanyDialog extends DbActionDialog {

    CodeTextField company = new IntegerField(4);
    private CodeTextField companyName = new CodeTextField(40);

    IntegerField level = new IntegerField(2);
    IntegerField year = new IntegerField(4);

    DateField startDate = new DateField();
    DateField endDate = new DateField();
    private SimpleHolder dateRange = new SimpleHolder();
    final NewFiscalYearDialog owner;

    CompanyDialog(NewFiscalYearDialog xd) {
        super(xd);
        // The owner must be stored before the two setup calls, because both of them read
        // owner.editable.
        this.owner = xd;
        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        Row sync = getBindings();
        sync.addColumn("EMPRESA", company);
        sync.addColumn("NIVMOV",  level);
        sync.addColumn("FECHAINI", startDate);
        sync.addColumn("FECHAFIN", endDate);

        // A second binding row pairs the same company field with companyName under CODIGO and
        // NOMBRE. It is passed with the EMPRESAS table to the foreign-key check, so one field
        // takes part in two bindings.
        Row codSync = new Row();
        codSync.addColumn("CODIGO", company);
        codSync.addColumn("NOMBRE", companyName);

        addForeignKeyWithCheck("CODIGO", codSync, "EMPRESAS", "Empresa");

        addRequired(company, "Empresa");
        addDefault(level, 10);

        if (owner.editable) {
            NewFiscalYearDialog.configureDates(this, startDate, endDate, dateRange);
            NewFiscalYearDialog.bindCloseAction(this, level);
        } else {
            GregorianCalendar gc = new GregorianCalendar();
            addDefault(year, gc.get(Calendar.YEAR), "Año");
        }
    }

    private void applyLinks() {
        FormPanel mainData = new FormPanel();
        mainData.setBorder(new LabeledBorder());
        mainData.addLabeledPair("Empresa:", company, companyName);
        getContentPane().add(mainData, BorderLayout.NORTH);

        if (owner.editable) {
            FormPanel movDetails = new FormPanel();
            movDetails.setBorder(new LabeledBorder());
            movDetails.addLabeledRow("Nivel de Movimiento:", level);
            FormPanel periodDetails = new FormPanel();
            periodDetails.setBorder(new LabeledBorder());
            periodDetails.addLabeledRow("Fecha de Apertura:", startDate);
            periodDetails.addLabeledRow("Fecha Máxima:", endDate);
            getContentPane().add(periodDetails, BorderLayout.CENTER);
            getContentPane().add(movDetails, BorderLayout.WEST);
        } else {
            mainData.addLabeledRow("Año:", year);
        }
    }

    @Override
    public void load() {
        if (NewFiscalYearDialog.confirmFirstDayOfYear(this, startDate.getDate())) {
            new ReportQueryStatement(this);
            requestClose();
        }
    }
}
