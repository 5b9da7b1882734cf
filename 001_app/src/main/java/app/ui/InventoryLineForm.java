/*
 * Maintains the item lines of the current inventory account, keyed by account and line number.
 * Each line's amount is quantity times price, rounded to two decimals. After every successful
 * insert, update or delete, the change in that amount is added to INVENCAB.TOTAL in the database
 * and to the account form's total field, which keeps the header total equal to the sum of its
 * lines.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class InventoryLineForm extends TableLookupForm
{
    private CodeTextField lineName = new CodeTextField(50);
    private DecimalField quantityField = new DecimalField(9, 2);
    private DecimalField priceField = new DecimalField(9, 2);
    final InventoryWindow inventoryWindow;

    InventoryLineForm(InventoryWindow window)
    {
	super(window, "INVENLIN", "Líneas");

	inventoryWindow = window;
	Row record = getRecord();

	record.addColumn("CUENTA");
	record.addColumn("LINEA");
	record.addColumn("NOMBRE", lineName);
	record.addColumn("CANTIDAD", quantityField);
	record.addColumn("PRECIO", priceField);
	setKeyColumns("CUENTA,LINEA");
	// Linking to the account form scopes the lines to the account shown in the header.
	linkParent(window.accountForm);

	BrowsePanel gridModel = createTable(7);
	gridModel.addWideField("NOMBRE", "Nombre", 32, "CUENTA,NOMBRE,LINEA");
	gridModel.addRangeField("CANTIDAD", "Cantidad", 9, 2);
	gridModel.addRangeField("PRECIO", "Precio", 9, 2);

	// Quantity and price start at zero and are required, so the amount products below have both
	// factors set.
	addDefaultValue(quantityField, BigDecimal.valueOf(0));
	addDefaultValue(priceField, BigDecimal.valueOf(0));
	addRequiredCheck(lineName, "Nombre");
	addRequiredCheck(quantityField, "Cantidad");
	addRequiredCheck(priceField, "Precio");
    }

    final JComponent buildPanel()
    {
	FormPanel panel = new FormPanel();
	panel.setBorder(new LabeledBorder());
	panel.addRow("Nombre:", lineName);
	panel.addLabeledField("Cantidad:", quantityField);
	panel.addText("  Precio:");
	panel.addComponent(priceField);
	panel.addComponent(new JLabel(Icons.saveIcon));

	inventoryWindow.bindKeyListeners(new JComponent[] { priceField });

	JPanel result = new JPanel(new BorderLayout());
	result.add(getTable(), BorderLayout.CENTER);
	result.add(panel, BorderLayout.SOUTH);
	return result;
    }

    /**
     * The delta is added in SQL with TOTAL=TOTAL+? instead of writing an absolute value, and the
     * same delta is then added to the on-screen total. If no header row matches the account, zero
     * rows are updated, SQLException is thrown, and the screen total is left unchanged.
     */
    private void updateAccountTotal(BigDecimal amount) throws SQLException
    {
	PreparedStatement statement =
	    getConnection().prepareStatement("UPDATE INVENCAB SET " +
					     "TOTAL=TOTAL+? WHERE CUENTA=?");
	try
	{
	    statement.setObject(1, amount);
	    statement.setObject(2, inventoryWindow.accountForm.accountCode.get());
	    if (statement.executeUpdate() == 0)
		throw new SQLException("No se ha podido actualizar el total");
	}
	finally
	{
	    statement.close();
	}
	
	inventoryWindow.accountForm.totalField.
	    set(inventoryWindow.accountForm.totalField.getDecimal().
		add(amount));
    }

    /**
     * Adds the new amount minus the old one, each rounded before subtracting. For example, an old
     * line of 3 × 2.50 = 7.50 changed to 4 × 2.50 = 10.00 adds 2.50.
     */
    @Override public void update() throws SQLException
    {
        // The row is written first, so if the write throws, the total is not touched.
        super.update();
	Row currentRecord = getRecord();
	Row previousRecord = getOriginalRecord();
	updateAccountTotal(currentRecord.getDecimal("CANTIDAD").
			   multiply(currentRecord.getDecimal("PRECIO")).
			   setScale(2, RoundingMode.HALF_UP).
			   subtract(previousRecord.getDecimal("CANTIDAD").
				    multiply(previousRecord.getDecimal("PRECIO")).
				    setScale(2, RoundingMode.HALF_UP)));
    }

    /**
     * A new line adds its whole rounded amount, for example 2 × 1.255 = 2.51.
     */
    @Override public void insert() throws SQLException
    {
        super.insert();
	Row record = getRecord();
	updateAccountTotal(record.getDecimal("CANTIDAD").
			   multiply(record.getDecimal("PRECIO")).
			   setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * The amount is read from the record after the row delete and negated, so the total drops by
     * the line's amount.
     */
    @Override public void deleteRow() throws SQLException
    {
        super.deleteRow();
	Row record = getRecord();
	updateAccountTotal(record.getDecimal("CANTIDAD").
			   multiply(record.getDecimal("PRECIO")).
			   setScale(2, RoundingMode.HALF_UP).negate());
    }
}
