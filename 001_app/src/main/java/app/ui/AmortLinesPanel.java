/*
 * Shows the AMORLIN lines of the current card in a grid tied to the owner's card table, with a
 * footer of method, start date, cost, residual value, coefficient and percent. The footer is bound
 * to AMORDAT by TIPO, CODIGO and FECHAINI. Insert, delete, key change and search are switched off,
 * so the lines change only through the menu: a dialog edits the current line's amount, and
 * UndoLastAmortization removes the last line.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleHolder;

class AmortLinesPanel extends TableLookupForm {

    private CodeTextField startDate;
    CodeTextField method;
    private CodeTextField methodDesc;
    private CodeTextField cost;
    private CodeTextField residual;
    /**
     * Shown under the "Coef:" label; BaseFactorResetListener fills it from the coef holder.
     */
    CodeTextField percentBase;
    private CodeTextField percentValue;
    /**
     * Holds COEF from the AMORDAT row and is not displayed itself.
     */
    SimpleHolder coef;
    private OptionDialog dialog;
    private LineAmountModifyDialog lineEditor;
    final AmortizationList owner;

    AmortLinesPanel(AmortizationList form) {
        super(form, "AMORLIN", "Líneas");
        this.startDate = new DateField();
        this.method = new IntegerField(1);
        this.methodDesc = new CodeTextField(40);
        this.cost = new DecimalField(9, 2);
        this.residual = new DecimalField(9, 2);
        this.percentBase = new DecimalField(5, 2);
        this.percentValue = new DecimalField(5, 2);
        this.coef = new SimpleHolder();
        this.owner = form;
        this.setInsertAction(false);
        this.setDeleteAction(false);
        this.setChangeKeyAction(false);
        this.setSearchEnabled(false);
        Row row = this.getRecord();
        row.addColumn("TIPO");
        row.addColumn("CODIGO");
        row.addColumn("FECHAINI", this.startDate);
        row.addColumn("FECHA");
        row.addColumn("IMPORTE");
        // Each line is keyed by the card's type and code, the start date of its data block and the
        // line date.
        this.setKeyColumns("TIPO,CODIGO,FECHAINI,FECHA");
        // Linking to the owner's card table makes the grid follow the selected card.
        this.linkParent(form.table);
        Row dataRow = new Row();
        // TIPO and CODIGO reuse the record's own holders, so the footer follows the line currently
        // selected.
        dataRow.addColumn("TIPO", this.getRecord().holderOf("TIPO"));
        dataRow.addColumn("CODIGO", this.getRecord().holderOf("CODIGO"));
        dataRow.addColumn("FECHAINI", this.startDate);
        dataRow.addColumn("METODO", this.method);
        dataRow.addColumn("COSTEINI", this.cost);
        dataRow.addColumn("RESIDUAL", this.residual);
        dataRow.addColumn("PORCENT", this.percentValue);
        dataRow.addColumn("COEF", this.coef);
        this.showError("TIPO,CODIGO,FECHAINI", dataRow, "AMORDAT");
        this.addKeyPair(this.method, this.methodDesc, "AMORMET");
        this.addAfterAction(new BaseFactorResetListener(this, this, form));
        BrowsePanel grid = this.getTable();
        grid.addBooleanField("FECHA", "Fecha", "TIPO,CODIGO,FECHAINI,FECHA");
        grid.addColumn("BASE");
        grid.addColumn("FACTOR");
        // Zero base and factor values display as empty cells through the converters.
        grid.addRangeLookupField("Base", 11, 2, new BaseValueConverter(this, form));
        grid.addRangeLookupField("Factor", 6, 2, new FactorValueConverter(this, form));
        grid.addField("DIAS", "Días", 7);
        grid.addRangeField("IMPORTE", "Importe", 11, 2);
        grid.addField("ASIENTO", "Asiento", 7);
        // The start date and coefficient in the footer are display-only.
        this.setComponentEnabled(this.startDate, false);
        this.setComponentEnabled(this.percentBase, false);
    }

    final JComponent buildPanel() {
        GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        form.addTextSpanned("Método Amortización:", 5);
        form.addComponent(this.method);
        form.addComponent(this.methodDesc);
        form.nextRow();
        form.addTextNext("F.P.Marcha:");
        form.addTextNext("Coste Inicial:");
        form.addTextNext("Valor Residual:");
        form.addTextNext("Coef:");
        form.addTextNext("%:");
        form.nextRow();
        form.addNext(this.startDate);
        form.addText(" ");
        form.addNext(this.cost);
        form.addText(" ");
        form.addNext(this.residual);
        form.addText(" ");
        form.addNext(this.percentBase);
        form.addText(" ");
        form.addNext(this.percentValue);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.getTable(), "Center");
        panel.add(form, "South");
        return panel;
    }

    @Override
    public void showMenu() throws SQLException {
        // With no lines there is nothing to edit or delete, so the menu is not offered.
        if (!this.getTable().hasRows())
            return;

        String modifyOption = "Modificar importe de la línea actual";
        String deleteOption = "Borrar última línea de la ficha";
        if (this.dialog == null) {
            this.dialog = new OptionDialog(this.getApplication(), this.owner.getTitle());
            this.dialog.addStringOption(modifyOption);
            this.dialog.addStringOption(deleteOption);
        }

        Object selection = this.dialog.showAndGetSelection();
        if (modifyOption.equals(selection)) {
            this.modifyAmount();
        } else if (deleteOption.equals(selection)) {
            this.deleteLastLine();
        }
    }

    private void modifyAmount() {
        if (this.lineEditor == null)
            this.lineEditor = new LineAmountModifyDialog(this.owner);

        this.lineEditor.showCentered();
    }

    private void deleteLastLine() throws SQLException {
        // Nothing runs unless the user confirms the deletion.
        if (!Dialogs.confirm(this.owner, "Fichas de Amortización - Líneas", "¿ Desea borrar la última línea de la ficha de amortización ?", "Sí", "No", Dialogs.QUESTION))
            return;

        (new UndoLastAmortization(this, this)).execute();
        // After the undo, the card table is requeried; if no lines remain, focus of the form
        // returns to the card table.
        this.owner.table.requery();
        if (!this.getTable().hasRows())
            this.owner.setCurrentTable(this.owner.table);
    }
}
