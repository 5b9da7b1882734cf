/*
 * Chooses the company and year to work in. selectCompany builds an empty Row of company columns,
 * optionally checks that a database is reachable, and lets CompanyYearLoader fill it. When
 * EBUSQUEDA stays null those values are returned without showing anything. Otherwise a dialog
 * opens with code and year fields, lookups that fill the company name and details, and required
 * checks on both. calculateTask then records a changed company in USUARIOS.ULTEMPRESA for the
 * current user.
 */
package app.ui;

import lib.util.DefaultFallbackHolder;
import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.MutableValue;
import lib.util.PlatformUtil;
import lib.util.UnwrappingHolder;

public class CompanySelectionDialog extends DbDialog {

    private IntegerField accountCode = new IntegerField(4);
    private CodeTextField nameField = new CodeTextField(40);
    private IntegerField yearField = new IntegerField(4);
    private Integer companyCode;

    /**
     * Returns null when the dialog is cancelled; otherwise it returns the snapshot, with the
     * initial Row stored in its EBUSQUEDA column.
     */
    public static Row selectCompany(Application app, Connection conn, boolean connect) throws SQLException {
        Row initialValues = initLayout();
        ensureDatabase(app, conn, connect, initialValues);
        if (initialValues.isNullByName("EBUSQUEDA")) {
            return initialValues;
        } else {
            CompanySelectionDialog selector = new CompanySelectionDialog(app, conn, initialValues);
            try {
                selector.showCentered();
                selector.dispose();
                Row resultValues = selector.snapshot();
                if (resultValues == null) {
                    app.printMessage("Se ha cancelado la conexión.");
                } else {
                    resultValues.setValueByName("EBUSQUEDA", initialValues);
                }
                return resultValues;
            } finally {
                selector.dispose();
            }
        }
    }

    private static Row initLayout() {
        return new Row(
                "CODIGO",
                "NOMBRE",
                "DNICIF",
                "CODPAIS",
                "DOMICILIO",
                "DOMICILIO2",
                "CPOSTAL",
                "POBLACION",
                "PROVINCIA",
                "TELEFONOS",
                "ANYO",
                "EBUSQUEDA");
    }

    private static void ensureDatabase(Application app, Connection conn, boolean connect, Row initialValues) throws SQLException {
        // This branch runs only with connect set and no reachable database: answering No closes
        // the connection and exits with status 0, while answering Yes continues.
        if (connect && !canConnect(app, conn)) {
            if (!Dialogs.confirm(
                    app,
                    "Crear Empresa",
                    "No se ha podido conectar con ninguna base de datos.\n\nPuede crear y modificar empresas mediante el programa de administración.\n\n¿Desea crear una empresa con datos de demostración?",
                    "Sí",
                    "No",
                    Dialogs.QUESTION)) {
                conn.close();
                PlatformUtil.exitWithCode(0);
            }
        }
        // Runs in every case, after the optional connection check, so initialValues are filled
        // before selectCompany tests EBUSQUEDA.
        new CompanyYearLoader(app, conn, connect, initialValues).execute();
    }

    private static boolean canConnect(Application app, Connection conn) throws SQLException {
        MutableValue connectable = new MutableValue();
        // Relies on DbaAccessCheck storing a Boolean in connectable before execute returns,
        // because the value is unboxed straight after.
        new DbaAccessCheck(app, conn, connectable).execute();
        return ((Boolean) connectable.getValue()).booleanValue();
    }

    private CompanySelectionDialog(Application app, Connection con, Row initialValues)
            throws SQLException {
        super(app, con, "¿ Empresa y Año ?");
        // The columns are registered before copyFrom so that the copied values reach the bound
        // fields.
        applyForeignKeys();
        // This flag picks between loadCompanies and loadCompanyWithoutList.
        boolean lookup = initialValues.getBooleanByName("EBUSQUEDA");
        Row recordValues = getValues();
        recordValues.copyFrom(initialValues);
        // The starting company code is kept so that calculateTask writes only on a change.
        companyCode = recordValues.getInteger("CODIGO");
        buildForm(con, lookup);
        addLayout();
    }

    private void applyForeignKeys() {
        Row valueColumns = getValues();
        valueColumns.addColumn("CODIGO", accountCode);
        valueColumns.addColumn("NOMBRE", nameField);
        valueColumns.addColumn("ANYO", yearField);
        // Plain columns with no field, so the address values and EBUSQUEDA can be held and copied.
        String[] data = {
                "DNICIF",
                "DOMICILIO",
                "DOMICILIO2",
                "CPOSTAL",
                "POBLACION",
                "PROVINCIA",
                "TELEFONOS",
                "EBUSQUEDA"};
        for (String field : data) {
            valueColumns.addColumn(field);
        }
    }

    private void buildForm(Connection conn, boolean lookup) throws SQLException {
        addRequiredCheck(accountCode, "Empresa");
        addRequiredCheck(yearField, "Año");
        addEnterKeyListener((JComponent) yearField);
        if (lookup) {
            loadCompanies(conn);
        } else {
            loadCompanyWithoutList();
        }
        loadYears(conn);
    }

    private void loadCompanies(Connection conn) {
        LookupDialog companyList =
                new LookupDialog(this, "Empresas", conn, "EMPRESAS", "CODIGO");
        companyList.addColumn("CODIGO", "", 4, "CODIGO");
        companyList.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
        // The list reads from ACCESOS_ULTIMO(CODIGO) aliased P1, and its name column sorts by
        // NOMBRE then CODIGO.
        companyList.setSource("ACCESOS_ULTIMO(CODIGO) P1");
        companyList.setWhereClause("P1.ANYO<>NULL");
        // Maps CODIGO to the code field and each address column to the value row's holder, so the
        // EMPRESAS lookup on CODIGO fills them.
        Row filtro = new Row();
        filtro.addColumn("CODIGO", accountCode);
        for (String campo : new String[] {
                "DNICIF",
                "DOMICILIO",
                "DOMICILIO2",
                "CPOSTAL",
                "POBLACION",
                "PROVINCIA",
                "TELEFONOS"}) {
            filtro.addColumn(campo, getValues().holderOf(campo));
        }
        showError("CODIGO", filtro, "EMPRESAS");
        // ANYO goes through a DefaultFallbackHolder around the year field, and NOMBRE is the
        // disabled name field; both are fed by the ACCESOS_ULTIMO procedure keyed on CODIGO.
        Row companyRef = new Row();
        companyRef.addColumn("CODIGO", accountCode);
        companyRef.addColumn("ANYO", new lib.util.DefaultFallbackHolder(yearField));
        companyRef.addColumn("NOMBRE", nameField);
        addProcedure("CODIGO", companyRef, "ACCESOS_ULTIMO");
        nameField.setEnabled(false);
        addLinkedField("CODIGO", companyRef, companyList);
    }

    /**
     * Same wiring as loadCompanies, but without the company list. Its own name, unlike DbDialog's
     * clickAccept and rollbackPending, which the accept action calls.
     */
    private void loadCompanyWithoutList() {
        nameField.setEnabled(false);
        Row filtro = new Row();
        filtro.addColumn("CODIGO", accountCode);
        for (String campo : new String[] {
                "DNICIF",
                "DOMICILIO",
                "DOMICILIO2",
                "CPOSTAL",
                "POBLACION",
                "PROVINCIA",
                "TELEFONOS"}) {
            filtro.addColumn(campo, getValues().holderOf(campo));
        }
        showError("CODIGO", filtro, "EMPRESAS");
        Row companyRef = new Row();
        companyRef.addColumn("CODIGO", accountCode);
        companyRef.addColumn("ANYO", new lib.util.DefaultFallbackHolder(yearField));
        companyRef.addColumn("NOMBRE", nameField);
        addProcedure("CODIGO", companyRef, "ACCESOS_ULTIMO");
    }

    private void loadYears(Connection conn) throws SQLException {
        String userName = conn.getMetaData().getUserName();
        // Offers the years in ACCESOS for the connection's user and the company currently in the
        // code field, newest first.
        LookupDialog yearList =
                new LookupDialog(
                        this, "Años", conn, "ACCESOS", "USUARIO,EMPRESA,ANYO", 2);
        yearList.addColumn("ANYO", "", 7, "USUARIO,EMPRESA,ANYO DESC");
        Row filtro = new Row();
        filtro.addColumn("USUARIO", new UnwrappingHolder(userName));
        filtro.addColumn("EMPRESA", accountCode);
        filtro.addColumn("ANYO", yearField);
        addLinkedField("ANYO", filtro, yearList);
    }

    private void addLayout() {
        GridFormPanel layout = new GridFormPanel();
        layout.setBorder(new LabeledBorder());
        layout.addLabeledPair("Empresa:", accountCode, nameField);
        layout.addLabeledIcon("Año:", yearField, Icons.acceptIcon);
        getContentPane().add(layout, BorderLayout.CENTER);
    }

    @Override
    public void init() {
        try {
            super.init();
        } catch (SQLException err) {
            // ignore
        }
    }

    @Override
    public void calculateTask() throws SQLException {
        Integer value = accountCode.getValue();
        // If the dialog starts at company 3 and the user chooses 5, the UPDATE runs with 5 and 5
        // is stored, so a later call with 5 writes nothing.
        if (!lib.util.ValueEquality.equalValues(value, companyCode)) {
            PreparedStatement stmt =
                    getConnection()
                            .prepareStatement("UPDATE USUARIOS SET ULTEMPRESA=? WHERE USUARIO=?");
            stmt.setObject(1, value);
            // The user comes from the application's credentials, not from the connection metadata
            // used in loadYears.
            stmt.setObject(2, getApp().getCredentials().getUser());
            stmt.executeUpdate();
            stmt.close();
            // Updated only after executeUpdate succeeds, so a failed update is tried again on the
            // next call.
            companyCode = value;
        }
    }

    /**
     * Clears nothing; the only write is the ULTEMPRESA update in calculateTask.
     */
    @Override
    public void clearToDefaults() {}

}
