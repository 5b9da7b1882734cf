/*
 * Filters edits to a DecimalField. It rejects characters other than digits and separators, and
 * also operators outside calculator mode. It enforces the column limit and flags when the text
 * becomes an expression. Every insert or removal clears the field's cached value, so getDecimal
 * reparses the text.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class DecimalDocument extends PlainDocument {

    final DecimalField owner;

    DecimalDocument(DecimalField owner) {
        this.owner = owner;
    }

    @Override
    public void insertString(int offset, String string, AttributeSet set) throws BadLocationException {
        owner.cachedValue = null;
        // Program-set text skips the filter, but the cache was already cleared above, which is why
        // DecimalField stores its cache only after setText.
        if (owner.settingText) {
            super.insertString(offset, string, set);
            return;
        }
        int length = string.length();
        if (length == 0) {
            return;
        }
        // Only a lone '.' becomes the comma decimal separator; dots inside longer pasted strings
        // stay and are later read as grouping marks.
        if (string.equals(".")) {
            string = ",";
        }
        char singleChar = string.charAt(0);
        String text = owner.getText();
        int textLength = text.length();
        if (textLength == 0) {
            owner.pendingExpression = false;
        } else if (owner.calculatorMode && length == 1) {
            if (singleChar == '+' || singleChar == '-' || singleChar == '*' || singleChar == '/') {
                // Tests the last character of the whole text, not the one before the insertion
                // point, so on "12+" a second operator is refused.
                if (!Character.isDigit(text.charAt(textLength - 1))) {
                    return;
                }
                owner.pendingExpression = true;
            }
        }
        for (int i = 0; i < length; i++) {
            char ch = string.charAt(i);
            if (ch < '0' || ch > '9') {
                if (ch != ',' && ch != '.') {
                    if (ch != '+' && ch != '-' && ch != '*' && ch != '/') {
                        return;
                    }
                }
            }
            if (!owner.calculatorMode && (ch == '+' || ch == '-' || ch == '*' || ch == '/')) {
                return;
            }
            if (text.isEmpty()) {
                if (ch == '+' || ch == '*' || ch == '/') {
                    return;
                }
            }
        }
        if (!owner.pendingExpression) {
            // Expressions may exceed the width. Example: with 13 columns and 12 characters
            // present, inserting "5" is accepted but "56" is refused.
            if (owner.limitLength && (textLength + length) > owner.getColumns()) {
                return;
            }
        }
        super.insertString(offset, string, set);
    }

    @Override
    public void remove(int offset, int length) throws BadLocationException {
        owner.cachedValue = null;
        super.remove(offset, length);
    }
}
