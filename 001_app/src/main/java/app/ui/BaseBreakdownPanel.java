/*
 * Edits how a base total is split across accounts, with a grid of account, imputation and amount
 * rows above read-only base total and remainder fields. The remainder is the base total minus
 * every non-null IMPORTE cell. It is recomputed by setEntries, setBaseTotal and a grid reload
 * task, and the row validators copy it into empty amounts. collectEntries turns the grid into
 * [account, imputation, amount] triples for the caller.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.XArray;

/**
 * Panel to break down a base over several accounts.
 */
public class BaseBreakdownPanel {
    private Holder counterpartAccount;
    private DecimalField baseTotal = new DecimalField(11, 2);
    /**
     * Package-visible so that BaseAutoFillRule and ZeroBaseRule can read it through
     * BreakdownRowHandler.
     */
    DecimalField remainder = new DecimalField(11, 2);
    GridPanel entryGrid;

    public BaseBreakdownPanel(Application app, AccountingParams desc, Holder counterpart) {
        counterpartAccount = counterpart;
        baseTotal.setEnabled(false);
        remainder.setEnabled(false);
        entryGrid = new GridPanel(app);
        entryGrid.addTextColumn("CUENTA", "Cuenta", desc.getMovementLevel());
        entryGrid.addWideColumn("NOMBRE", "Nombre", 29);
        entryGrid.addTextColumn("IMPUTACION", "", 4);
        entryGrid.addWideColumn("I.NOMBRE", "Imputación", 17);
        entryGrid.addLookupColumn("IMPORTE", "Importe", 9, 2);
        entryGrid.addReloadTask(new BreakdownRecalcTask(this, app));
        // The handler is called for each row to attach lookups and validators to its fields.
        entryGrid.bind(new BreakdownRowHandler(this));
    }

    public JComponent buildPanel() {
        GridFormPanel tablePanel = new GridFormPanel(GridFormPanel.anchorNorthEast);
        tablePanel.setBorder(new LabeledBorder());
        tablePanel.addLabeledField("Total Base a Desglosar:", baseTotal);
        tablePanel.addLabeledField("  Resto:", remainder);
        final JPanel basePanel = new JPanel(new BorderLayout());
        basePanel.add(entryGrid, BorderLayout.CENTER);
        basePanel.add(tablePanel, BorderLayout.SOUTH);
        return basePanel;
    }

    public ArrayList collectEntries(boolean required) throws SQLException {
        int count = entryGrid.getDataCount();
        // The capacity falls back to 1 when the grid is empty.
        XArray value = new XArray(count == 0 ? 1 : count);
        for (int row = 0; row < count; row++) {
            Object acc = entryGrid.getCellByName(row, "CUENTA");
            Object imp = entryGrid.getCellByName(row, "IMPORTE");
            // Rows missing either the account or the amount are skipped, while the imputation may
            // be null.
            if (acc != null && imp != null) {
                XArray subvalue = new XArray(3);
                subvalue.add(acc);
                subvalue.add(entryGrid.getCellByName(row, "IMPUTACION"));
                subvalue.add(imp);
                value.add(subvalue);
            }
        }
        // With no complete rows, the whole base goes to the counterpart account as one triple with
        // no imputation. With no counterpart either, a required call throws and an optional one
        // returns an empty list.
        if (value.size() == 0) {
            Object defaultAccount = counterpartAccount.get();
            if (defaultAccount != null) {
                XArray subvalue = new XArray(3);
                subvalue.add(defaultAccount);
                subvalue.add(null);
                subvalue.add(baseTotal.get());
                value.add(subvalue);
            } else if (required) {
                throw new SQLException("No se ha indicado la contrapartida o no se ha definido el desglose de bases.");
            }
        }
        return value;
    }

    public void updateRemainder() {
        BigDecimal newValue = baseTotal.getDecimal();
        int dataCount = entryGrid.getDataCount();
        for (int i = 0; i < dataCount; i++) {
            BigDecimal importe = (BigDecimal) entryGrid.getCellByName(i, "IMPORTE");
            if (importe != null) {
                // For example, a base of 100 with amounts 30 and 50 leaves 20.
                newValue = newValue.subtract(importe);
            }
        }
        remainder.setDecimal(newValue);
    }

    public void reset() {
        entryGrid.refresh();
        // After a refresh the whole base is shown as the remainder, without subtracting any rows.
        remainder.setDecimal(baseTotal.getDecimal());
    }

    public Row getData() {
        return entryGrid.createRow();
    }

    public void setEntries(ArrayList entries) {
        entryGrid.setDataRows(entries);
        updateRemainder();
    }

    public void setBaseTotal(BigDecimal baseTotal) {
        // The cast binds the call to set(Object).
        this.baseTotal.set((Object) baseTotal);
        updateRemainder();
    }
}
