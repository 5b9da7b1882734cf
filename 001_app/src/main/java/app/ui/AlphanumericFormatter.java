/*
 * Formats a value as its toString text with every character that is not a letter or digit removed,
 * and uses a run of zeros as its sample text.
 */
package app.ui;

public class AlphanumericFormatter extends Formatter
{
    private int width;

    public AlphanumericFormatter(int i)
    {
        width = i;
    }

    @Override
    public String format(Object obj)
    {
        if(obj == null)
        {
            return "";
        } else
        {
            String s = obj.toString();
            StringBuilder stringbuilder = new StringBuilder();
            for(int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                // Character.isLetterOrDigit covers Unicode letters and digits, so "A-12/b" becomes
                // "A12b"; null input gives empty text.
                if(Character.isLetterOrDigit(c))
                    stringbuilder.append(c);
            }

            return stringbuilder.toString();
        }
    }

    @Override
    public String toString()
    {
        // The sample is width zeros, e.g. width 4 gives "0000".
        StringBuilder stringbuilder = new StringBuilder(width);
        for(int i = 0; i < width; i++)
            stringbuilder.append('0');

        return stringbuilder.toString();
    }
}
