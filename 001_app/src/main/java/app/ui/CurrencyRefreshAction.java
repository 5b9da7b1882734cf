/*
 * Background task that reruns CurrencyEditor.onCurrencyChange; configure registers it after the
 * date and currency holders change, and any SQLException propagates from perform.
 */
package app.ui;

import java.sql.SQLException;

class CurrencyRefreshAction extends BackgroundTask {

    final CurrencyEditor panel;
    
    CurrencyRefreshAction(CurrencyEditor panel, MessageHandler context) {
        super(context);
        this.panel = panel;
    }

    @Override
    public void perform() throws SQLException {
        panel.onCurrencyChange();
    }

}
