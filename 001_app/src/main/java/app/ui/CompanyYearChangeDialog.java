/*
 * Company/year change action whose constructor only creates its content dialog.
 */
package app.ui;

public class CompanyYearChangeDialog extends DbAction {

    public CompanyYearChangeDialog(Application application) {
        super(application,"Cambio de Empresa / Año");
        new CompanyYearChangeContent(this);
    }

}
