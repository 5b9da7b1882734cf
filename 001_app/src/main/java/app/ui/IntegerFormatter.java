/*
 * Formats Integer values as decimal text, blank for null and also for zero when zeroShown is
 * false, and uses a run of fours as its sample text.
 */
package app.ui;

public class IntegerFormatter extends Formatter
{
    private int width;
    private boolean showZero;

    public IntegerFormatter(int i)
    {
        this(i, true);
    }

    public IntegerFormatter(int i, boolean zeroShown)
    {
        width = i;
        showZero = zeroShown;
    }

    @Override
    public String format(Object obj)
    {
        Integer integer = (Integer)obj;
        // Alignment 0 makes fit return the text unchanged, so width shapes only the sample, e.g.
        // width 5 gives "44444".
        return Formatter.fit(integer == null || integer.intValue() == 0 && !showZero ? "" : ((Integer)obj).toString(), width, 0);
    }

    @Override
    public String toString()
    {
        StringBuilder stringbuilder = new StringBuilder(width);
        for(int i = 0; i < width; i++)
            stringbuilder.append('4');

        return stringbuilder.toString();
    }
}
