/*
 * A CodeTextField that checks its text as a NIF or a CIF and shows the text in red while the check
 * fails. Both set and runValidators recolour the field, and the static checks can also be run on
 * any string.
 */
package app.ui;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.text.Document;

public class ValidatedTextField extends CodeTextField {

    boolean validating;

    public ValidatedTextField() {
        // Defaults to 15 columns with validation on.
        this(15, true);
    }

    public ValidatedTextField(int columns, boolean validating) {
        super(columns, true);

        this.validating = validating;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(Object value) {
        // Colours are updated after the value is stored, so they reflect the new text.
        super.set(value);
        updateColors();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean runValidators(boolean set) {
        updateColors();
        return super.runValidators(set);
    }

    private void updateColors() {
        // Valid text takes the look-and-feel text colours, and invalid text is red whether the
        // field is enabled or disabled.
        if (isValidDocument(getStringValue())) {
            setForeground((Color)UIManager.get("TextField.foreground"));
            setDisabledTextColor((Color)UIManager.get("TextField.inactiveForeground"));
        } else {
            setForeground(Color.red);
            setDisabledTextColor(Color.red);
        }
    }

    private static final char[] NIF_LETTERS = {
        'T', 'R', 'W', 'A', 'G', 'M',
        'Y', 'F', 'P', 'D', 'X', 'B',
        'N', 'J', 'Z', 'S', 'Q', 'V',
        'H', 'L', 'C', 'K', 'E'
    };

    /**
     * Returns {@code true} if string is a valid Identificación Fiscal Number, aka either a DNI or a CIF.
     */
    public static boolean isValidDocument(String text) {
        return isValidNif(text) || isValidCif(text);
    }

    /**
     * Collects the digits in order, where a leading X, Y or Z counts as digit 0, 1 or 2, and takes
     * one letter after the digits as the check letter. A digit after that letter, a second letter,
     * or a leading letter other than those three rejects the text, and other characters are
     * skipped.
     */
    public static boolean isValidNif(String text) {
        if (null == text) return false;

        char letter = 0;

        int             length = text.length();
        StringBuilder  digits = new StringBuilder(length);
        boolean         valid  = true;

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);

            if (Character.isDigit(c)) {
                if (0 != letter) {
                    return false;
                }

                digits.append(c);
            } else if (Character.isLetter(c)) {
                if (0 == digits.length()) {
                    int n = "XYZ".indexOf(c);

                    if (n < 0) {
                        return false;
                    }

                    digits.append(n);
                } else if (0 == letter) {
                    letter = c;
                } else {
                    return false;
                }
            }
        }

        if (text.length() > 0) {
            int n;

            try {
                n = digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
                // The number modulo 23 picks the expected letter, so 12345678 % 23 is 14, giving
                // 'Z'; with no letter the comparison against 0 fails.
                valid = NIF_LETTERS[n % 23] == letter;
            } catch (NumberFormatException e) {
                // Too many digits for an int ends up here.
                valid = false;
            }
        }

        return valid;
    }

    private static final char[] CIF_LETTERS = {'J', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'};

    public static boolean isValidCif(String text) {
        if (null == text) return false;

        // Normalize to strip out nonalphanumerics.
        int length = text.length();
        StringBuilder digits = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);

            if (Character.isLetterOrDigit(c)) {
                digits.append(c);
            }
        }

        text = digits.toString();

        if ((9 != text.length()) ||
                "ABCDEFGHJKLMNPRQSUVW".indexOf(text.charAt(0)) < 0)
        {
            // Wrong length, or one of the disallowed letters?
            return false;
        }

        // Check for nondigits in positions 1-7, these cannot contain letters.
        for (int i = 1; i < 8; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        // Computes a checksum over positions 1 to 7: s1 sums the even positions and s2 sums the
        // digit sums of the doubled odd positions. For A1234567 that gives 12 and 14, so p = 26
        // and c = 4.
        int s1 = 0;

        for (int i = 2; i < 8; i += 2) {
            s1 += text.charAt(i) - '0';
        }

        int s2 = 0;

        for (int i = 1; i < 8; i += 2) {
            int t = 2 * (text.charAt(i) - '0');

            s2 += (t / 10) + (t % 10);
        }

        int     p = s1 + s2;
        int     c = (10 - (p - (10 * (p / 10)))) % 10;
        char    x = text.charAt(8);

        // The last character may be the letter at index c or the digit c itself, so for c = 4
        // either D or 4 passes.
        return (x == CIF_LETTERS[c]) || (x - '0' == c);
    }

    @Override
    protected Document createDefaultModel() {
        return new UpperCaseDocument(this);
    }

    public static String stripNonAlnum(String s) {
        if (null == s) return null;

        int             i;
        StringBuilder  b = new StringBuilder(15);
        
        for (i = 0; i < s.length(); i++) {
            char    c = s.charAt(i);

            // Keeps only ASCII digits and uppercase letters and returns null when none are found,
            // so b-12 gives 12.
            if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z')) {
                b.append(c);
            }
        }
        
        return b.length() == 0 ? null : b.toString();
    }
}
