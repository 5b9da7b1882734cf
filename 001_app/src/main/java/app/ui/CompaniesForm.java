/*
 * Company window holding a company form and its fiscal year form, both created at field
 * initialization with this window as owner; the company form has no master. Also builds the
 * EMPRESAS lookup.
 */
package app.ui;

public class CompaniesForm extends FormWindow {
    CodeTextField codeField = new IntegerField(4);
    CodeTextField nameField = new CodeTextField(40);

    CompanyForm dataPanel = new CompanyForm(this);
    FiscalYearForm detailPanel = new FiscalYearForm(this);

    public CompaniesForm(Application mainFrame) {
        super(mainFrame);
        dataPanel.setMaster((DataForm) null);
        dataPanel.createLayout();
    }

    public static LookupDialog createCompaniesTable(Application mainFrame) {
        return new LookupDialog(
                mainFrame, "Empresas", "EMPRESAS", 4, 40
        );
    }
}
