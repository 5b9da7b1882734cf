/*
 * A code text field that, after storing each value, writes the same value into the panel's title
 * field, so clearing this field also clears the title.
 */
package app.ui;

class TitleForwardingField extends CodeTextField {

    final OfficialBalancesReport module;
    final BalanceParamsPanel panel;

    TitleForwardingField(BalanceParamsPanel owner, int width, OfficialBalancesReport module) {
        super(width);
        this.panel = owner;
        this.module = module;
    }

    // Mirrors the selected balance into the title field.
    @Override
    public void set(Object value) {
        super.set(value);
        panel.titleField.set(value);
    }
}
