/*
 * Maintains user access rows in the ACCESOS table, keyed by company, year and user, as a child of
 * the list panel in DatabaseListFrame. A typed user is looked up as LOGIN in SYS.USERS and
 * SYSUSERS, which fills the group and name holders shown in the grid. The row is not written
 * directly: insert and deleteRow call the USER_ADMIN procedure with CREATE or DROP. That call
 * takes the user from the field and the year and company from the parent list panel. update lets
 * through only a row equal to the loaded one.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleHolder;

class AccessPanel extends TableLookupForm {
    private CodeTextField userField = new CodeTextField(15);
    /**
     * Group and name are filled only by the LOGIN lookup and are not ACCESOS columns; the grid
     * reaches them through columnNameOf.
     */
    private SimpleHolder groupField = new SimpleHolder();
    private SimpleHolder nameField = new SimpleHolder();
    /**
     * Parent frame; its listPanel supplies the year and company passed to USER_ADMIN.
     */
    final DatabaseListFrame module;

    AccessPanel(DatabaseListFrame module) {
        super(module, "ACCESOS", "Accesos");
        this.module = module;
        Row row = getRecord();
        // EMPRESA and ANYO have no editing field here; together with the parent link they tie each
        // access row to the selected list record.
        row.addColumn("EMPRESA");
        row.addColumn("ANYO");
        row.addColumn("USUARIO", userField);
        setKeyColumns("EMPRESA,ANYO,USUARIO");
        linkParent(module.listPanel);
        Row detailRow = new Row();
        // The same userField is bound to LOGIN, so what is typed as USUARIO is the key of the
        // lookup that fills group and name.
        detailRow.addColumn("LOGIN", userField);
        detailRow.addColumn("USERGROUP", groupField);
        detailRow.addColumn("NAME", nameField);
        showErrorWithOption("LOGIN", detailRow, "SYS.USERS", "Usuario");
        showWarning("LOGIN", detailRow, "SYSUSERS");
        BrowsePanel grid = createTable(7);
        grid.addChoiceField("USUARIO", "Usuario", 15, "EMPRESA,ANYO,USUARIO");
        grid.addChoiceField(columnNameOf(groupField), "Grupo", 10);
        grid.addWideField(columnNameOf(nameField), "Nombre", 25);
    }

    final JComponent buildPanel() {
        GridFormPanel formPanel = new GridFormPanel();
        formPanel.setBorder(new LabeledBorder());
        formPanel.addLabeledIcon("Usuario:", userField, Icons.saveIcon);
        // Registers the frame's key bindings on the user field, the only editable component of
        // this form.
        module.bindKeyListeners(new JComponent[] { userField });
        JPanel panel = new JPanel(new BorderLayout());
        // getTable returns the grid built by createTable in the constructor, so buildPanel must
        // run after construction.
        panel.add(getTable(), "Center");
        panel.add(formPanel, "South");
        return panel;
    }

    @Override
    public void insert() throws SQLException {
        runAdminProcedure("CREATE");
    }

    /**
     * Any edit that makes the row differ from the loaded row is refused; access changes only go
     * through insert and delete.
     */
    @Override
    public void update() throws SQLException {
        if (!getRecord().equals(getOriginalRecord())) {
            throw new SQLException();
        }
    }

    @Override
    public void deleteRow() throws SQLException {
        runAdminProcedure("DROP");
    }

    /**
     * Parameter order must match USER_ADMIN: action (CREATE or DROP), user, year, company. The
     * returned MESSAGE rows are only printed to standard output.
     */
    private void runAdminProcedure(String action) throws SQLException {
        PreparedStatement stmt = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?)");
        try {
            int paramIdx = 1;
            stmt.setObject(paramIdx++, action);
            stmt.setObject(paramIdx++, userField.get());
            stmt.setObject(paramIdx++, module.listPanel.yearField.get());
            stmt.setObject(paramIdx++, module.listPanel.companyField.get());
            // executeQuery is used because the procedure returns a result set with a MESSAGE
            // column.
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                System.out.println(rs.getString("MESSAGE"));
            }
        } finally {
            stmt.close();
        }
    }
}
