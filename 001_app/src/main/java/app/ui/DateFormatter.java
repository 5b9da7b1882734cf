/*
 * Formats java.sql.Date values as day-month-year with dashes, or with a caller-given pattern and
 * language, and uses today's date as its sample text.
 */
package app.ui;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import lib.util.XDate;

/**
 * Formats java.sql.Date values.
 */
public class DateFormatter extends Formatter
{
    private SimpleDateFormat format;

    public DateFormatter()
    {
        this(true);
    }

    public DateFormatter(boolean fourDigitYear)
    {
        format = new SimpleDateFormat(fourDigitYear ? "dd-MM-yyyy" : "dd-MM-yy");
    }

    /**
     * s is the SimpleDateFormat pattern and s1 the language code for the Locale.
     */
    public DateFormatter(String s, String s1)
    {
        format = new SimpleDateFormat(s, new Locale(s1));
    }

    @Override
    public String format(Object obj)
    {
        // Null gives empty text, and a non-Date value fails the cast.
        return obj != null ? format.format((Date)obj) : "";
    }

    @Override
    public String toString()
    {
        return format.format(new XDate());
    }

}
