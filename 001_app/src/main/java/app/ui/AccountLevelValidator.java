/*
 * Background check that reads the text held by a Holder and throws an SQLException naming the
 * account code unless that text is null, 4 characters long, or exactly the configured length.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.Holder;

public class AccountLevelValidator extends BackgroundTask
{

    public AccountLevelValidator(PrintStream printstream, Holder holder, int i, String s)
    {
        super(printstream);
        source = holder;
        requiredLength = i;
        accountCode = s;
    }

    @Override
	public void perform()
        throws SQLException
    {
        String s = (String)source.get();
        // Example: with requiredLength 8, a 4 or 8 character code passes, a 6 character code
        // throws, and a null value passes.
        if(s != null && s.length() != 4 && s.length() != requiredLength)
            throw new SQLException("La cuenta '" + accountCode + "' debe ser de nivel 4 ó de movimiento.");
        else
            return;
    }

    private Holder source;
    private int requiredLength;
    private String accountCode;
}
