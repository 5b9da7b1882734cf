/*
 * Lists accounts of one level with their debit, credit and balance up to a date, filtered by
 * balance. run builds and executes a query over CUENTAS for the given level and optional code
 * bounds, and prepares a SUMAS_CUENTA helper. next walks the results, asks the helper for each
 * account's totals at the date and returns the first account that passes the filters, reusing one
 * row. close releases the statement and the helper.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_SALDOS_CUENTAS extends SQLResultSetProcedure
{
//Atributos	
    private PreparedStatement accountStatement;
    private ResultSet accountResults;
    private SUMAS_CUENTA accountSums;
    private XDate date;
    private BigDecimal minBalance;
    private BigDecimal maxBalance;
    private boolean includeZero;
    /**
     * Reused by every next() call, so each call overwrites the previous result.
     */
    private final SQLRow row= newReturnRow(rowType);
//Fin Atributos
//Atributos estáticos
    private static final SQLRowType rowType;

    static
    {
        rowType= new SQLRowType();
        rowType.add("CODIGO",Types.CHAR);
        rowType.add("NOMBRE",Types.CHAR);
        rowType.add("DEBE",Types.DECIMAL);
        rowType.add("HABER",Types.DECIMAL);
        rowType.add("SALDO",Types.DECIMAL);
        rowType.add("ACTUAL",Types.DECIMAL);
    }
	
//Fin Atributos estáticos

//Métodos
    @Override
    public void run(final XArray params) throws SQLException
    {
        final Iterator parameters= params.iterator();
        final String fromCode= (String)parameters.next();
        final String toCode= (String)parameters.next();
        final Integer level= (Integer)parameters.next();

        minBalance= (BigDecimal)parameters.next();
        maxBalance= (BigDecimal)parameters.next();
        date= XDate.get(parameters.next());
        includeZero= (Boolean)parameters.next();
        assert !parameters.hasNext();

        // Calling run again closes the previous statement first.
        if (accountStatement != null)
            accountStatement.close();

        final StringBuilder sql= new StringBuilder();

        sql.append("SELECT CODIGO,NOMBRE");
        sql.append(",DEBE0");

        // Adds DEBE0 through DEBE13, fourteen columns in one summed expression; the HABER columns
        // are summed the same way.
        for (int col= 1; col < 14; col++)
            sql.append("+DEBE"+col);

        sql.append(",HABER0");

        for (int col= 1; col < 14; col++)
            sql.append("+HABER"+col);

        sql.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");

        // The bounds are strict (greater than and less than), and their placeholders follow the
        // level, so the setObject calls below must keep this order.
        if (fromCode != null)
            sql.append(",CODIGO>?");


        if (toCode != null)
            sql.append(",CODIGO<?");


        accountStatement= prepareStatement(sql.toString());

        if (accountSums == null)
        {
            accountSums= new SUMAS_CUENTA();
            accountSums.init(this);
        }

        // Example: with no fromCode and a toCode, the level binds to 1 and toCode to 2.
        int col= 1;
        accountStatement.setObject(col++,level);

        if (fromCode != null)
            accountStatement.setObject(col++,fromCode);


        if (toCode != null)
            accountStatement.setObject(col++,toCode);


        accountResults= accountStatement.executeQuery();
    }

    @Override
    public SQLRow next() throws SQLException
    {
        while (accountResults.next())
        {
            int col1= 1;

            final String code= accountResults.getString(col1++);
            final String name= accountResults.getString(col1++);
            // Arguments evaluate left to right, so this is column 3 (debit sum) minus column 4
            // (credit sum); for example 1200.00 - 450.00 = 750.00. The value fills the ACTUAL
            // column.
            final BigDecimal initialBalance=
                accountResults.getBigDecimal(col1++).subtract(accountResults.getBigDecimal(col1++));

            // Totals come from the helper at the given date, and its first two columns are read as
            // debit and credit.
            accountSums.run(code,date);

            final SQLRow totals= accountSums.next();
            final BigDecimal debit= totals.getBigDecimal(1);
            final BigDecimal credit= totals.getBigDecimal(2);
            final BigDecimal balance= debit.subtract(credit);

            // The account is skipped when its balance is zero and includeZero is off, or when it
            // falls outside the optional min/max. Example: a balance of -5.00 with a min of 0 is
            // skipped and the loop reads the next account.
            if ((!includeZero && (balance.signum() == 0)) || ((minBalance != null) && (balance.compareTo(minBalance) < 0)) ||
                ((maxBalance != null) && (balance.compareTo(maxBalance) > 0)))
                continue;

            int col2= 1;

            row.set(col2++,code);
            row.set(col2++,name);
            row.set(col2++,debit);
            row.set(col2++,credit);
            row.set(col2++,balance);
            row.set(col2++,initialBalance);
            return row;
        }


        // Null signals the account results are exhausted.
        return null;
    }

    @Override
    public void close() throws SQLException
    {
        close(accountStatement); accountStatement= null;
        accountResults= null;


        close(accountSums);
    }
//Fin Métodos
}
