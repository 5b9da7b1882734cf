/*
 * Row initializer bound to the breakdown grid. For each row's holders it adds select-all-on-focus
 * to the account field, account lookups keyed on that field's width, and an IMPUTACIONES code and
 * name binding. It also adds the two validators that fill amounts from the remainder.
 */
package app.ui;

import lib.util.Converter;

class BreakdownRowHandler implements Converter {
    final BaseBreakdownPanel owner;

    BreakdownRowHandler(BaseBreakdownPanel owner) {
        this.owner = owner;
    }

    @Override
    public Object convert(Object input) {
        Row values = (Row) input;
        // These casts rely on the grid having built CodeTextFields for CUENTA and NOMBRE and a
        // DecimalField for IMPORTE.
        final CodeTextField acc = (CodeTextField) values.holderOf("CUENTA");
        CodeTextField nom = (CodeTextField) values.holderOf("NOMBRE");
        final DecimalField imp = (DecimalField) values.holderOf("IMPORTE");
        TextFieldEnhancer.addSelectAllOnFocus(acc);
        AccountSupport.replaceAccountInGrid(owner.entryGrid, acc, nom, "Cuenta de DesgloseIva");
        owner.entryGrid.addCodeNameBinding(
                values.holderOf("IMPUTACION"),
                values.holderOf("I.NOMBRE"),
                "IMPUTACIONES",
                "Imputación",
                true);
        acc.addValidator(new BaseAutoFillRule(this, acc, imp));
        imp.addValidator(new ZeroBaseRule(this, imp, acc));
        return null;
    }
}
