/*
 * Checks one function-key field of the preferences dialog. An empty field is reset to the key
 * number this validator was built with and passes; a number outside 1 to 9 logs a message and
 * fails.
 */
package app.ui;

class FunctionKeyValidator extends FieldVerifier {
    final IntegerField keyField;
    final int keyIndex;
    final PreferencesDialog owner;

    FunctionKeyValidator(PreferencesDialog owner, IntegerField keyField, int keyIndex) {
        this.owner = owner;
        this.keyField = keyField;
        this.keyIndex = keyIndex;
    }

    public boolean verifyInput() {
        Integer value = keyField.getValue();
        if (value == null) {
            keyField.set(keyIndex);
            return true;
        }
        if (value < 1 || value > 9)  {
            owner.log("Sólo se pueden configurar las teclas de función desde 1 hasta 9.");
            return false;
        }
        return true;
    }
}
