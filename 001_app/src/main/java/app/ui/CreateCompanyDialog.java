/*
 * Sets a read-only flag and company name, then constructs a NewCompanyDialog with this action; the
 * fields are assigned first so they already hold their values when it receives this.
 */
package app.ui;

public class CreateCompanyDialog extends DbAction {
	boolean readOnly;
    String  companyName;
    
    public CreateCompanyDialog(Application app, boolean readOnly, String companyName) {
        super(app, "Crear Empresa");
        this.readOnly   = readOnly;
        this.companyName = companyName;
        new NewCompanyDialog(this);
    }
}
