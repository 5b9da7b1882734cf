/*
 * Base for value-to-text formatters: subclasses implement format, and fit is a shared helper that
 * pads or shortens text to a width.
 */
package app.ui;

public abstract class Formatter
{
    public abstract String format(Object obj);

    /**
     * j is the alignment: 0 returns the text as is, 1 pads with spaces on the right, 2 on the
     * left. Longer text is cut to i characters ending in "..", e.g. fit("abcdef", 4, 1) gives
     * "ab..". Null counts as empty.
     */
    public static String fit(String s, int i, int j)
    {
        int k = s != null ? s.length() : 0;
        if(s == null)
            s = "";
        if(k == i || j == 0)
            return s;
        if(k < i)
        {
            assert i <= 1000;
            StringBuilder stringbuilder = new StringBuilder(i - k);
            int l = k;
            while(l < i) 
            {
                stringbuilder.append(' ');
                l++;
            }
            if(j == 1)
                return s + stringbuilder.toString();
            if(j == 2)
                return stringbuilder.toString() + s;
        } else
        if(k > i)
            if(i > 2)
                return s.substring(0, i - 2) + "..";
            else
            if(i == 2)
                return s.substring(0,i - 1) + '.';
            else
                return s.substring(0, i);
        // Reached when shorter text comes with an alignment other than 0, 1 or 2.
        throw new AssertionError();
    }

}
