/*
 * Formats a value's toString text through Formatter.fit with a fixed width and alignment. Its
 * sample text is either the given string or a run of width fours.
 */
package app.ui;

public class TextFormatter extends Formatter
{
    private String text;
    private int alignment;
    private int width;

    public TextFormatter(String s)
    {
        width = s.length();
        text = s;
        alignment = 0;
    }

    public TextFormatter()
    {
        this("");
        // The largest int as width means fit never shortens the text; with alignment 0 the text is
        // returned unchanged.
        width = 0x7fffffff;
    }

    public TextFormatter(int i)
    {
        this(i, 0);
    }

    public TextFormatter(int i, int j)
    {
        // Alignment values follow fit: 0 as is, 1 pad on the right, 2 pad on the left.
        this(i, '4', j);
    }

    private TextFormatter(int i, char c, int j)
    {
        alignment = j;
        width = i;
        StringBuilder stringbuilder = new StringBuilder(i);
        for(int k = 0; k < i; k++)
            stringbuilder.append(c);

        text = stringbuilder.toString();
    }

    @Override
    public String format(Object obj)
    {
        String s;
        if(obj == null)
            s = "";
        else
            s = obj.toString();
        return Formatter.fit(s, width, alignment);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
