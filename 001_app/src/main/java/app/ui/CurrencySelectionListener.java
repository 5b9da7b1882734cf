/*
 * Item listener on the show-in-accounting-currency check box: each toggle makes the editor redo
 * setEnabled on every registered ForeignAmountField, which swaps the shown values.
 */
package app.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CurrencySelectionListener implements ItemListener {
    
    final CurrencyFrame window;
    final CurrencyEditor panel;
    
    CurrencySelectionListener(CurrencyEditor panel, CurrencyFrame window) {
        this.panel = panel;
        this.window = window;
    }

    @Override
    public void itemStateChanged(ItemEvent ev) {
        panel.refreshAmountFields();
    }
    
}
