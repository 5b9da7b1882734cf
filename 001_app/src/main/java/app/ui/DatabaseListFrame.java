/*
 * Opens a resizable window holding a DatabaseForm list and an AccessPanel, and builds a lookup
 * dialog over BDDATOS keyed by ANYO and EMPRESA, with the company name joined from EMPRESAS.
 */
package app.ui;

// Lista de todas las bases de datos de la aplicación.
public class DatabaseListFrame
        extends FormWindow {

    DatabaseForm listPanel;
    AccessPanel formPanel;

    public DatabaseListFrame(Application application) {
        super(application);
        setResizable(true);
        listPanel = new DatabaseForm(this);
        formPanel = new AccessPanel(this);
        // The list panel is built only once both panels exist.
        listPanel.buildPanel();
    }

    public static LookupDialog createDatabaseQuery(Application application) {
        final LookupDialog query = new LookupDialog(application,
                "Bases de Datos",
                application.getConnection(),
                "BDDATOS",
                "ANYO,EMPRESA"
        );
        // Both columns sort by company, then newest year first.
        query.addColumn("EMPRESA", "", 4, "EMPRESA,ANYO DESC");
        query.addRelatedColumn("EMPRESA", "CODIGO", "EMPRESAS E");
        query.addLookupNumericColumn("E.NOMBRE", "Empresa", 40);
        query.addColumn("ANYO", "Año", 4, "EMPRESA,ANYO DESC");
        query.addAdvancedSearch("EMPRESA,E.NOMBRE",
                "CODIGO,NOMBRE",
                application.getSearchDialog("EMPRESAS"),
                new Object[0]
        );
        return query;
    }
}
