/*
 * A right-aligned text field holding a BigDecimal with a fixed number of fraction digits, shown
 * with comma decimals and optional dot grouping. DecimalDocument filters typing and clears
 * cachedValue on each edit. getDecimal parses lazily, while setDecimal reformats the text and
 * refills the cache. In calculator mode the document sets pendingExpression when an operator
 * follows a digit, and runValidators then evaluates the text instead of validating it.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.StringTokenizer;

import javax.swing.text.Document;

public class DecimalField extends CodeTextField {

    private final int integerDigits;
    private final int decimalDigits;
    private final boolean grouped;
    boolean calculatorMode;
    /**
     * Value matching the current text, or null when the text changed since the last setDecimal or
     * could not be parsed.
     */
    BigDecimal cachedValue;
    /**
     * Set once an operator is typed after a digit; cleared when the text is empty or setDecimal
     * runs.
     */
    boolean pendingExpression;

    public DecimalField(int integerDigits, int decimalDigits) {
        this(integerDigits, decimalDigits, true);
    }

    public DecimalField(int integerDigits, int decimalDigits, boolean calculator) {
        this(integerDigits, decimalDigits, true, calculator);
    }

    public DecimalField(int integerDigits, int decimalDigits, boolean grouped, boolean calculator) {
        super(computeColumns(integerDigits, decimalDigits, grouped));
        setHorizontalAlignment(RIGHT);
        this.integerDigits = integerDigits;
        this.decimalDigits = decimalDigits;
        this.grouped = grouped;
        this.calculatorMode = calculator;
    }

    /**
     * Digits, one column for the comma when there are fractions, and grouping dots counted from
     * integerDigits minus decimalDigits. Example: 10 and 2 grouped gives 10 + 1 + 8/3 = 13; 9 and
     * 0 gives 9 + 3 - 1 = 11, since 9 % 3 is zero.
     */
    private static int computeColumns(int integerDigits, int decimalDigits, boolean grouped) {
        int columns = integerDigits;
        if (decimalDigits > 0) {
            columns++;
        }
        if (grouped) {
            int digits = integerDigits - decimalDigits;
            columns += digits / 3;
            if ((digits % 3) == 0) {
                columns--;
            }
        }
        return columns;
    }

    /**
     * Drops grouping dots and turns the comma into a point, so "1.234,5" becomes "1234.5".
     */
    private String toPlainDecimal(String text) {
        int length = text.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '.') {
                continue;
            }
            if (ch == ',') {
                ch = '.';
            }
            result.append(ch);
        }
        return result.toString();
    }

    public void setDecimal(BigDecimal value) {
        pendingExpression = false;
        if (value == null) {
            cachedValue = null;
            setText("");
            return;
        }
        // Rounding makes the fraction exactly decimalDigits long, which the assertion below relies
        // on.
        value = value.setScale(decimalDigits, RoundingMode.HALF_UP);
        String plain = value.toString();
        String integer, fraction;
        int dotIndex = plain.indexOf('.');
        if (dotIndex == -1) {
            integer = plain;
            fraction = null;
        } else {
            integer = plain.substring(0, dotIndex);
            fraction = plain.substring(dotIndex + 1);
            if (fraction.length() != decimalDigits) {
                throw new AssertionError();
            }
        }
        StringBuilder text;
        if (!grouped) {
            if (fraction == null) {
                text = new StringBuilder(integer);
            } else {
                text = new StringBuilder(integer + ',' + fraction);
            }
        } else {
            text = new StringBuilder();
            int length = integer.length();
            // Walks the integer part from the right and puts a dot before every third digit,
            // skipping a leading minus, so "-123456" becomes "-123.456".
            for (int i = 0; i < length; i++) {
                char ch = integer.charAt(length - i - 1);
                if (i > 0 && (i % 3) == 0) {
                    if (ch != '-') {
                        text.insert(0, '.');
                    }
                }
                text.insert(0, ch);
            }
            if (fraction != null) {
                text.append(',');
                text.append(fraction);
            }
            int columns = getColumns();
            // When the text is too wide, the grouping dots go first. If it is still too wide,
            // fraction digits past the limit are cut, or everything from the comma when the
            // integer part alone is too long.
            if (text.length() > columns) {
                for (int i = text.length() - 1; i >= 0; i--) {
                    if (text.charAt(i) == '.') {
                        text.deleteCharAt(i);
                    }
                }
                if (text.length() > columns) {
                    int index = text.toString().indexOf(',');
                    if (index != -1) {
                        text.delete(Math.max(index, columns), text.length());
                    }
                }
            }
        }
        setText(text.toString());
        // Must follow setText, because the document's insert clears cachedValue.
        cachedValue = value;
    }

    public BigDecimal getDecimal() {
        // Empty or unparsable text, such as an unevaluated "1+2", leaves the cache null and
        // returns null. Otherwise setDecimal also rewrites the text in its formatted form.
        if (cachedValue == null) {
            try {
                String text = getText();
                if (text.length() > 0) {
                    text = toPlainDecimal(text);
                    setDecimal(new BigDecimal(text));
                }
            } catch (NumberFormatException e) {
            }
        }
        return cachedValue;
    }

    @Override
    public Object get() {
        return getDecimal();
    }

    @Override
    public void set(Object value) {
        // A value that is not a BigDecimal fails with ClassCastException.
        setDecimal((BigDecimal) value);
    }

    @Override
    protected Document createDefaultModel() {
        return new DecimalDocument(this);
    }

    /**
     * Evaluates strictly left to right with no operator precedence, so "2+3*4" gives 20. A leading
     * minus subtracts the first number from zero. Products and quotients are rounded to
     * decimalDigits at each step. Any failure, such as a trailing operator, division by zero or a
     * bad number, clears the field.
     */
    private void evaluate() {
        try {
            BigDecimal result = BigDecimal.valueOf(0);
            StringTokenizer st = new StringTokenizer(toPlainDecimal(getText()), "+-*/", true);
            boolean first = true;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (first) {
                    first = false;
                    if (!"-".equals(token)) {
                        result = new BigDecimal(token);
                        continue;
                    }
                }
                BigDecimal num = new BigDecimal(st.nextToken());
                if ("+".equals(token)) {
                    result = result.add(num);
                } else if ("-".equals(token)) {
                    result = result.subtract(num);
                } else if ("*".equals(token)) {
                    result = result.multiply(num).setScale(decimalDigits, RoundingMode.HALF_UP);
                } else if ("/".equals(token)) {
                    result = result.divide(num, decimalDigits, RoundingMode.HALF_UP);
                }
            }
            setDecimal(result);
        } catch (Exception e) {
            setDecimal((BigDecimal) null);
        }
    }

    @Override
    public boolean runValidators(boolean force) {
        // An expression is evaluated, the caret moved to its end, and false returned, so this call
        // never passes validation.
        if (pendingExpression) {
            evaluate();
            UiHelper.clearFocusRecord();
            setCaretPosition(getText().length());
            return false;
        }
        if (cachedValue != null) {
            return super.runValidators(force);
        }
        String text = getText();
        if (text.length() == 0) {
            setText("");
            saveSnapshot(true);
            return super.runValidators(force);
        }
        try {
            text = toPlainDecimal(text);
            BigDecimal value = new BigDecimal(text);
            value = value.setScale(decimalDigits, RoundingMode.HALF_UP);
            boolean dropped;
            int columns;
            columns = integerDigits;
            if (decimalDigits > 0) {
                columns++;
            }
            // The rounded value's string, sign and point included, must fit in integerDigits plus
            // one when there are fractions. Example: with 5 and 2, "123.45" passes, but "1234.56"
            // clears the field and returns false.
            dropped = value.toString().length() > columns;
            setDecimal(dropped ? null : value);
            if (!dropped) {
                saveSnapshot(true);
                return super.runValidators(force);
            }
            return false;
        } catch (NumberFormatException e) {
            // Unparsable text clears the field; a forced run fails, otherwise the base validators
            // run unforced.
            setDecimal((BigDecimal) null);
            return force ? false : super.runValidators(false);
        }
    }
}
