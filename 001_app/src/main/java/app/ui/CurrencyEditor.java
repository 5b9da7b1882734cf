/*
 * Currency, exchange-date and exchange-rate panel for a form, plus a check box that shows amounts
 * converted into the accounting currency. configure binds the currency lookup, registers
 * CurrencyRefreshAction after changes to two external holders, and locks every control;
 * onCurrencyChange and onAfterLoad then enable or clear them, treating currency code 1 as needing
 * no rate. ForeignAmountField instances add themselves to amountFields, and toggling the check box
 * makes refreshAmountFields redraw each of them.
 */
package app.ui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.XDate;

public class CurrencyEditor extends DataForm {

    protected IntegerField currencyCode = new IntegerField(2);
    protected CodeTextField currencyName;
    protected DateField dateField;
    protected DecimalField rateField = new DecimalField(9, 6, false);
    protected BoundCheckBox showInCurrencyCheck = new BoundCheckBox("Ver Importes en Moneda Contable");

    /**
     * Last seen currency and date, compared in onCurrencyChange so a rate is reloaded only on a
     * real change.
     */
    private Integer lastCurrencyCode;
    private XDate lastDate;
    /**
     * The holder passed as configure's second argument, which onCurrencyChange reads as the
     * exchange date.
     */
    private Holder currencyLookup;
    
    ArrayList amountFields = new ArrayList();
    
    final CurrencyFrame parent;
    
    public CurrencyEditor(CurrencyFrame parent, final String editorId, final String title, int nameLen, boolean hasTimestamps) {
        super(parent, editorId, title);
        this.parent = parent;
        currencyName = new CodeTextField(nameLen);
        dateField = new DateField(hasTimestamps);
        showInCurrencyCheck.addItemListener(new CurrencySelectionListener(this, parent));
    }

    public void configure(Holder fxDate, Holder currency) {
        Row lookup = new Row();
        lookup.addColumn("CODIGO", currencyCode);
        lookup.addColumn("NOMBRE", currencyName);
        showError("CODIGO", lookup, "MONEDAS");

        // onCurrencyChange casts this holder's value to XDate, so it must hold a date or null.
        currencyLookup = currency;
        CurrencyRefreshAction updateTask = new CurrencyRefreshAction(this, this);

        addAfterAction(fxDate, updateTask);
        addAfterAction(currencyLookup, updateTask);
        
        addDefaultValue(currencyCode, Integer.valueOf(1));
        addRequiredCheck(rateField, "Cambio moneda");
        addDefaultValue(dateField, (Object) null);
        addDefaultValue(showInCurrencyCheck, Boolean.FALSE);

        setComponentEnabled(currencyCode, false);
        setComponentEnabled(currencyName, false);
        setComponentEnabled(dateField, false);
        setComponentEnabled(rateField, false);
        setComponentEnabled(showInCurrencyCheck, false);

        // dateField and rateField take part in the enabled states and defaults through the calls
        // above.
    }
    
    public JComponent buildPanel() {
        FormPanel form = new FormPanel();
        form.addRow("Moneda:", currencyCode, currencyName);
        form.addRow("Fecha:", dateField);
        form.addRow("Cambio:", rateField);

        JPanel checks = new JPanel(new BorderLayout());
        checks.add(showInCurrencyCheck, BorderLayout.NORTH);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new LabeledBorder());
        panel.add(form, BorderLayout.NORTH);
        panel.add(checks, BorderLayout.CENTER);
        return panel;
    }
    
    public void onCurrencyChange() throws SQLException {
        // Example: with code 3 and a date, on a new record where the previous code was 1, the rate
        // is reloaded; with code 1 or null the rate is forced to 1, the date is cleared and the
        // check box is cleared and disabled.
        Integer newCurrencyCode = currencyCode.getValue();
        Integer oldCurrencyCode = lastCurrencyCode;
        XDate newDate = (XDate) currencyLookup.get();
        XDate oldDate = lastDate;
        
        // reload the exchange rate only when currency or date really changed while editing
        if (newCurrencyCode != null
                && newDate != null
                && newCurrencyCode.intValue() != 1
                && (!newCurrencyCode.equals(oldCurrencyCode) || !newDate.equals(oldDate))
                && (isNewRecord() || isEditing())) {
            ExchangeRates.loadExchangeRate(getConnection(), newCurrencyCode, newDate, rateField, dateField);
        }
        
        if (newCurrencyCode == null || newCurrencyCode.intValue() == 1) {
            setComponentEnabled(showInCurrencyCheck, false);
            setComponentEnabled(rateField, false);
            dateField.set(null);
            rateField.set(BigDecimal.valueOf(1L));
            showInCurrencyCheck.setSelected(false);
        } else {
            setComponentEnabled(showInCurrencyCheck, true);
            setComponentEnabled(rateField, true);
        }
        
        // Stored after both branches, so the next call compares against what was just handled.
        lastCurrencyCode = newCurrencyCode;
        lastDate = newDate;
    }
    
    /**
     * setEnabled on ForeignAmountField also swaps the shown value between base and converted
     * amounts, so this call redraws every field.
     */
    public void refreshAmountFields() {
        for (Iterator fields = amountFields.iterator(); fields.hasNext();) {
            ForeignAmountField field = (ForeignAmountField) fields.next();
            field.setEnabled(isComponentEnabled(field));
        }
    }

    @Override
    public void onAfterLoad() throws SQLException {
        Integer code = (Integer) currencyCode.get();
        lastCurrencyCode = (Integer) currencyCode.get();

        boolean state;
        // Code 1 or null leaves the rate and check box disabled, matching the rule in
        // onCurrencyChange.
        state = (code != null && code.intValue() != 1);
        setComponentEnabled(showInCurrencyCheck, state);
        setComponentEnabled(rateField, state);
        if (!state) {
            showInCurrencyCheck.setSelected(false);
            dateField.set(null);
        }
    }
}
