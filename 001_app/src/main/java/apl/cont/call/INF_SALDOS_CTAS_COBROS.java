/*
 * Reports customers whose collection records disagree with their ledger balances. run reads the
 * filters and opens two ordered queries over COBROS, one for SITUACION "0" and one for "1". next
 * merges them by customer and sums each customer's amounts into pending, unpaid and remitted
 * totals. It compares these with the balances SUMAS_CUENTA gives for three accounts derived from
 * the customer's CUENTA. Only customers with a difference are returned, one per call, through a
 * single reused row, and close releases the queries and the balance helper.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class INF_SALDOS_CTAS_COBROS extends SQLResultSetProcedure
{
//Atributos	
    private SQLQuery pendingQuery;
    private SQLQuery remittedQuery;
    private SQLQuery contactQuery;
    private SUMAS_CUENTA accountSums;
    private boolean checkPending;
    private boolean checkUnpaid;
    private boolean checkRemitted;
    /**
     * One return row is reused by every next() call, so each returned row is overwritten by the
     * following call and must be read before asking again.
     */
    private final SQLRow row= newReturnRow(rowType);
//Fin atributos

//Atributos estáticos
	private static final SQLRowType rowType;
	
	/**
	 * Columns are CODIGO, NOMBRE and then a C./S. pair per category: C. holds the sum computed
	 * from COBROS and S. the ledger balance, ending with the totals pair.
	 */
	static
	{
	    rowType= new SQLRowType();
	    rowType.add("CODIGO",Types.INTEGER);
	    rowType.add("NOMBRE",Types.CHAR);
	
	    for (String text:new String[] { "PENDIENTES","IMPAGADOS","REMESAS","TOTAL" })
	    {
	        rowType.add("C."+text,Types.DECIMAL);
	        rowType.add("S."+text,Types.DECIMAL);
	    }
	}
//Fin Atributos estáticos

//Métodos	
    @Override
    public void run(final XArray params)
    {
        final Iterator parameters= params.iterator();
        // fromCode may be null, in which case every customer is read; the three flags follow in
        // the order pending, unpaid, remitted.
        final Integer fromCode= (Integer)parameters.next();

        checkPending= (Boolean)parameters.next();
        checkUnpaid= (Boolean)parameters.next();
        checkRemitted= (Boolean)parameters.next();
        assert !parameters.hasNext();

        openQueries(fromCode);
    }

    private void openQueries(final Integer fromCode)
    {
        final StringBuilder sql= new StringBuilder();

        sql.append("SELECT CLIENTE,CAMBIO,IMPORTE,IMPAGADO FROM COBROS ");
        sql.append("ORDER BY SITUACION,CLIENTE INDEX SITUACION=?");

        // With a code, a CLIENTE condition is appended to the INDEX clause next to SITUACION, so
        // both queries narrow to that customer.
        if (fromCode != null)
            sql.append(",CLIENTE="+fromCode);

        // Both queries share one text and differ only in the SITUACION value bound, so each yields
        // rows ordered by CLIENTE, which nextQuery relies on to merge them.
        pendingQuery= newQuery(sql.toString());
        pendingQuery.set(1,"0");
        pendingQuery.run();

        remittedQuery= newQuery(sql.toString());
        remittedQuery.set(1,"1");
        remittedQuery.run();
    }

    private void loadContact(final Integer code)
    {
        // Prepared once and rerun for each customer; next reads NOMBREF and CUENTA straight from
        // it after each run.
        if (contactQuery == null)
            contactQuery= newQuery("SELECT NOMBREF,CUENTA FROM CONTACTOS WHERE TIPO='C' AND CODIGO=?");

        contactQuery.set(1,code);
        contactQuery.run();
    }

    private BigDecimal balanceOf(final String accountCode) throws SQLException
    {
        // The helper is created on first use and reused for every later balance lookup.
        if (accountSums == null)
        {
            accountSums= new SUMAS_CUENTA();
            accountSums.init(this);
        }

        accountSums.run(accountCode);

        final SQLRow row= accountSums.next();

        // A missing balance row counts as zero.
        return ((row == null) ? CTES.CERO : row.getBigDecimal("SALDO"));
    }

    private boolean hasPending()
    {
        return (pendingQuery.hasNext() || remittedQuery.hasNext());
    }

    // Devuelve la consulta cuyo cliente actual es el menor de las dos
    private SQLQuery nextQuery()
    {
        // Ties go to pendingQuery, so for one customer its pending rows are consumed before its
        // remitted ones; null is returned only when both queries are exhausted.
        SQLQuery pending= null;

        if (pendingQuery.hasNext() && remittedQuery.hasNext())
            pending= ((pendingQuery.getInt("CLIENTE") <= remittedQuery.getInt("CLIENTE")) ? pendingQuery:remittedQuery);
        else if (pendingQuery.hasNext())
            pending= pendingQuery;
        else if (remittedQuery.hasNext())
            pending= remittedQuery;

        return pending;
    }

    private BigDecimal amountOf(final SQLQuery query)
    {
        final BigDecimal change= query.getBigDecimal("CAMBIO");
        final BigDecimal amount= query.getBigDecimal("IMPORTE").multiply(change);

        // Example: IMPORTE 12.345 with CAMBIO 1.1 gives 13.5795, rounded half up to 13.58.
        return amount.setScale(2,RoundingMode.HALF_UP);
    }

    @Override
    public SQLRow next() throws SQLException
    {
        while (hasPending())
        {
            final int customer= nextQuery().getInt("CLIENTE");

            loadContact(customer);

            final String account= contactQuery.getString("CUENTA");
            // The first four characters of CUENTA are swapped to reach the sibling accounts: for
            // CUENTA 4300123 the suffix is 123, giving 4315123 for unpaid and 4311123 for remitted
            // balances.
            final String suffix= account.substring(4);
            BigDecimal totalPending= CTES.CERO;
            BigDecimal totalUnpaid= CTES.CERO;
            BigDecimal totalRemitted= CTES.CERO;

            final BigDecimal pendingBalance= balanceOf(account);
            final BigDecimal unpaidBalance= balanceOf("4315"+suffix);
            final BigDecimal remittedBalance= balanceOf("4311"+suffix);
            final BigDecimal totalBalance= pendingBalance.add(unpaidBalance).add(remittedBalance);

            // Consumes every row of this customer from both queries, each time advancing whichever
            // holds the smaller customer; the outer loop then starts on the next customer.
            while (hasPending() && (customer == nextQuery().getInt("CLIENTE")))
            {

                final SQLQuery currentQuery= nextQuery();
                final BigDecimal amount= amountOf(currentQuery);

                if (currentQuery == pendingQuery)
                {
                    // A pending row with a null IMPAGADO adds to pending, and any non-null value
                    // moves its amount to unpaid.
                    if (currentQuery.get("IMPAGADO") == null)
                        totalPending= totalPending.add(amount);
                    else
                        totalUnpaid= totalUnpaid.add(amount);
                }
                else
                {
                    assert currentQuery == remittedQuery;
                    totalRemitted= totalRemitted.add(amount);
                }

                currentQuery.next();
            }

            final BigDecimal total= totalPending.add(totalUnpaid).add(totalRemitted);

            // Each category is compared only when its flag is on, but the grand total is always
            // compared. Example: sums of 100.00 pending and 50.00 unpaid against balances 100.00
            // and 40.00 report the customer even with checkUnpaid off, because 150.00 differs from
            // 140.00. Matching customers are skipped and the loop goes on.
            if ((checkPending && (totalPending.compareTo(pendingBalance) != 0)) ||
                (checkUnpaid && (totalUnpaid.compareTo(unpaidBalance) != 0)) ||
                (checkRemitted && (totalRemitted.compareTo(remittedBalance) != 0)) ||
                (total.compareTo(totalBalance) != 0))
            {
                row.set("CODIGO",customer);
                row.set("NOMBRE",contactQuery,"NOMBREF");
                row.set("C.PENDIENTES",totalPending);
                row.set("S.PENDIENTES",pendingBalance);
                row.set("C.IMPAGADOS",totalUnpaid);
                row.set("S.IMPAGADOS",unpaidBalance);
                row.set("C.REMESAS",totalRemitted);
                row.set("S.REMESAS",remittedBalance);
                row.set("C.TOTAL",total);
                row.set("S.TOTAL",totalBalance);
                return row;
            }
        }

        // Null signals that both queries are exhausted.
        return null;
    }

    @Override
    public void close() throws SQLException
    {
        close(pendingQuery); pendingQuery= null;
        close(remittedQuery); remittedQuery= null;
        close(contactQuery); contactQuery= null;
        close(accountSums);
    }
//Fin Métodos

}
