/*
 * Formats BigDecimal values rounded half up to a fixed number of decimals, with a separator
 * between groups of three integer digits and another before the fraction. Results longer than a
 * maximum derived from the digit counts are shortened. The constructor takes total digits and
 * decimal digits, and toString formats an all-fours value of that size as a sample.
 */
package app.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalFormatter extends Formatter
{
    private boolean showZero;
    private int integerDigits;
    private int decimalDigits;
    private int maxDecimals;
    /**
     * 44 and 46 are the chars ',' and '.'. format puts decimalSeparator between thousands groups
     * and groupSeparator before the fraction, so by default the output looks like 12.345,67;
     * setEuropeanFormat(false) swaps them.
     */
    private char groupSeparator = 44;
    private char decimalSeparator = 46;

    public DecimalFormatter(int i, int j)
    {
        this(i, j, true);
    }

    public DecimalFormatter(int i, int j, boolean zeroShown)
    {
        showZero = zeroShown;
        // Total digits minus decimals, e.g. (7, 2) gives 5 integer digits; at least one is
        // required.
        integerDigits = i - j;
        maxDecimals = j;
        decimalDigits = j;
        if(integerDigits < 1)
            throw new AssertionError();
    }

    public void setEuropeanFormat(boolean flag)
    {
        groupSeparator = flag ? ','  : '.';
        decimalSeparator = flag ? '.'  : ',' ;
    }

    /**
     * Digits, plus one for the fraction separator, plus one per thousands separator; e.g. 5
     * integer and 2 decimal digits give 5 + 2 + 1 + 1 = 9, the length of 12.345,67.
     */
    private int maxLength()
    {
        int i = integerDigits + decimalDigits;
        if(decimalDigits > 0)
            i++;
        i += integerDigits / 3;
        if(integerDigits % 3 == 0)
            i--;
        return i;
    }

    @Override
    public String format(Object obj)
    {
        BigDecimal bigdecimal = (BigDecimal)obj;
        if(bigdecimal == null || !showZero && bigdecimal.signum() == 0)
            return "";
        obj = bigdecimal.setScale(decimalDigits, RoundingMode.HALF_UP).toString();
        int i = ((String) (obj)).indexOf('.');
        String s = null;
        String s1 = null;
        if(i == -1)
        {
            s = ((String) (obj));
            s1 = null;
        } else
        {
            s = ((String) (obj)).substring(0, i);
            s1 = ((String) (obj)).substring(i + 1);
            if(s1.length() != decimalDigits)
                throw new AssertionError();
        }
        obj = new StringBuilder();

        for(int j = 0; j < s.length(); j++)
        {
            char c = s.charAt((s.length() - j) - 1);
            // Walks the integer part from its last digit and adds a separator before every third
            // digit unless the character is the minus sign, so -123456 becomes -123.456.
            if(j > 0 && j % 3 == 0 && c != '-')
                ((StringBuilder) (obj)).insert(0, decimalSeparator);
            ((StringBuilder) (obj)).insert(0, c);
        }

        if(s1 != null)
        {
            while(s1.length() > maxDecimals && s1.endsWith("0"))
                s1 = s1.substring(0, s1.length() - 1);
            if(s1.length() > 0)
            {
                ((StringBuilder) (obj)).append(groupSeparator);
                ((StringBuilder) (obj)).append(s1);
            }
        }
        int k = maxLength();
        // Thousands separators are dropped first, e.g. -12.345,67 (10 chars, limit 9) becomes
        // -12345,67. If it is still too long, the text is cut from the fraction separator or from
        // the limit, whichever comes later.
        if(((StringBuilder) (obj)).length() > k)
        {
            for(int l = ((StringBuilder) (obj)).length() - 1; l >= 0; l--)
                if(((StringBuilder) (obj)).charAt(l) == decimalSeparator)
                    ((StringBuilder) (obj)).deleteCharAt(l);

            if(((StringBuilder) (obj)).length() > k)
            {
                int i1 = ((StringBuilder) (obj)).toString().indexOf(groupSeparator);
                if(i1 != -1)
                    ((StringBuilder) (obj)).delete(Math.max(i1, k), ((StringBuilder) (obj)).length());
            }
        }
        return Formatter.fit(((StringBuilder) (obj)).toString(), k, 0);
    }

    @Override
    public String toString()
    {
        StringBuilder stringbuilder = new StringBuilder(maxLength());
        for(int i = 0; i < integerDigits; i++)
            stringbuilder.append('4');

        if(decimalDigits > 0)
        {
            stringbuilder.append('.');
            for(int j = 0; j < decimalDigits; j++)
                stringbuilder.append('4');

        }
        // With 5 integer and 2 decimal digits the sample is 44444.44, shown as 44.444,44.
        return format(new BigDecimal(stringbuilder.toString()));
    }

}
