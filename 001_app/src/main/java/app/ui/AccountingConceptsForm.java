/*
 * Edits rows of CONCONT, accounting concepts with a numeric code and a required name. It stops
 * concepts whose code is below 100 from being changed or deleted through this form.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;

class AccountingConceptsForm extends DataForm {
    private IntegerField codeField;
    private CodeTextField nameField;

    final AccountConceptsFrame parentForm;

    AccountingConceptsForm(AccountConceptsFrame parent) {
        super(parent, "CONCONT", "Conceptos Contables");
        parentForm = parent;
        codeField = new IntegerField(3);
        nameField = new CodeTextField(15);
        getRecord().addColumn("CODIGO", codeField);
        getRecord().addColumn("NOMBRE", nameField);
        setKeyColumns("CODIGO");
        addTableLookup("CODIGO");
        addTableLookup("NOMBRE");
        addRequiredCheck("NOMBRE", "Nombre");

        JComponent tmpFocus;
        GridFormPanel mainPanel = new GridFormPanel();
        mainPanel.addLabeledRow("  Código:", codeField);
        tmpFocus = nameField;
        mainPanel.addLabeledIcon("  Nombre:", nameField,
            Icons.saveIcon);
        mainPanel.addText("  ");
        parent.bindKeyListeners(new JComponent[] { tmpFocus });
        parent.getContentPane().add(mainPanel);
    }

    @Override
    public void clearTable() throws SQLException {
        super.clearTable();

        // Codes below 100 are reserved, new concepts start at 100
        Integer accountingCode = codeField.getValue();
        // The original record gets the same 100 as the field, so the record and the original stay
        // equal on CODIGO.
        if (accountingCode != null && accountingCode.intValue() < 100) {
            codeField.setValue(Integer.valueOf(100));
            getOriginalRecord().setValueByName("CODIGO", Integer.valueOf(100));
        }
    }

    @Override
    public boolean validateForm() throws SQLException {
        // An unchanged row with a low code passes; only a row that differs from its loaded state
        // and has a code under 100 is rejected, so renaming code 5 fails.
        Integer code = codeField.getValue();
        if (!getRecord().equals(getOriginalRecord()) &&
            code != null && code.intValue() < 100) {
            throw new SQLException("No se puede modificar los conceptos contables cuyo código sea menor que 100.");
        }
        return super.validateForm();
    }

    @Override
    public void deleteRow() throws SQLException {
        // The shown code is checked before the base delete runs.
        if (codeField.getValue().intValue() < 100) {
            throw new SQLException("No se puede borrar los conceptos contables cuyo código sea menor que 100.");
        }
        super.deleteRow();
    }
}
