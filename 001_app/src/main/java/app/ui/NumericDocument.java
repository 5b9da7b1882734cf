/*
 * Limits typing into a DateField to digits and '.', '/' or '-', ten characters at most, and clears
 * the field's date on every edit. Both checks are skipped while the program sets text or when
 * limitLength is off.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument extends PlainDocument {

    final DateField owner;

    NumericDocument(DateField owner) {
        this.owner = owner;
    }

    @Override
    public void insertString(int offset, String string, AttributeSet set) throws BadLocationException {
        owner.date = null;
        if (!owner.settingText && owner.limitLength) {
            int length = string.length();
            for (int i = 0; i < length; i++) {
                char ch = string.charAt(i);
                if (ch < '0' || ch > '9') {
                    if (ch != '.' && ch != '/' && ch != '-') {
                        return;
                    }
                }
            }
            // The end position's offset is the length plus one, so this sums current and inserted
            // lengths; 9 present plus 2 inserted makes 11 and is refused.
            if ((getEndPosition().getOffset() + length - 1) > 10) {
                return;
            }
        }
        super.insertString(offset, string, set);
    }

    @Override
    public void remove(int offset, int length) throws BadLocationException {
        owner.date = null;
        super.remove(offset, length);
    }
}
