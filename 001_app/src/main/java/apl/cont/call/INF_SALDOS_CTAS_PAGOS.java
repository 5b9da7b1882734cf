/*
 * Reports contacts of one type whose payment records disagree with their ledger balances. run
 * takes a contact type, a starting code and two flags, picks a root account for type "P" or "A",
 * and opens two queries over PAGOS for SITUACION "0" (pending) and "1" (issued). next merges them
 * by CONCOD and sums each contact's amounts. It compares the sums with the negated balances of the
 * contact's CUENTA and of the root account followed by that account's suffix. Only contacts with a
 * difference are returned, one per call, in a reused row.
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

public class INF_SALDOS_CTAS_PAGOS extends SQLResultSetProcedure
{
    private SQLQuery pendingQuery;
    private SQLQuery issuedQuery;
    private SQLQuery contactQuery;
    private SUMAS_CUENTA accountSums;
    /**
     * Set by run and embedded literally in both the PAGOS and CONTACTOS query texts.
     */
    private String contactType;
    /**
     * Four-character prefix of the issued account, chosen from the contact type.
     */
    private String accountRoot;
    private boolean checkPending;
    private boolean checkIssued;
    /**
     * Reused by every next() call; each call overwrites the values the previous one returned.
     */
    private final SQLRow row= newReturnRow(rowType);

//Atributos estáticos
    private static final SQLRowType rowType;
	
    static
    {
        rowType= new SQLRowType();
        rowType.add("CODIGO",Types.INTEGER);
        rowType.add("NOMBRE",Types.CHAR);
	
        // Columns give a C./S. pair for pending, issued and total, C. from PAGOS and S. from the
        // ledger.
        for (String text:new String[] { "PENDIENTES","EMITIDOS","TOTAL" })
        {
            rowType.add("C."+text,Types.DECIMAL);
            rowType.add("S."+text,Types.DECIMAL);
        }
    }
//Fin atributos estáticos

//Métodos
    @Override
    public void run(final XArray params)
    {
        final Iterator parameters= params.iterator();

        contactType= (String)parameters.next();

        final Integer fromCode= (Integer)parameters.next();

        checkPending= (Boolean)parameters.next();
        checkIssued= (Boolean)parameters.next();
        assert !parameters.hasNext();
	
        // Any type other than P or A stops the run with an AssertionError before any query is
        // opened.
        if ("P".equals(contactType))
            accountRoot= "4010";
        else if ("A".equals(contactType))
            accountRoot= "4110";
        else
            throw new AssertionError();

        openQueries(fromCode);
    }

    private void openQueries(Integer fromCode)
    {
        final StringBuilder sql= new StringBuilder();

        sql.append("SELECT CONCOD,CAMBIO,IMPORTE FROM PAGOS ");
        sql.append("ORDER BY SITUACION,CONTIP,CONCOD ");
        // Rows are ordered by CONCOD within the fixed SITUACION and CONTIP, which the merge in
        // nextQuery requires.
        sql.append("INDEX SITUACION=?,CONTIP='"+contactType+"'");

        if (fromCode != null)
            sql.append(",CONCOD="+fromCode);

        // Both queries share one text; only the bound SITUACION value differs.
        pendingQuery= newQuery(sql.toString());
        pendingQuery.set(1,"0");
        pendingQuery.run();

        issuedQuery= newQuery(sql.toString());
        issuedQuery.set(1,"1");
        issuedQuery.run();
    }

    private void loadContact(final Integer code)
    {
        if (contactQuery == null)
        {
            contactQuery=
                newQuery("SELECT NOMBREF,CUENTA FROM CONTACTOS WHERE TIPO='"+contactType+
                         "' AND CODIGO=?");
        }

        contactQuery.set(1,code);
        contactQuery.run();
    }

    private BigDecimal balanceOf(final String accountCode) throws SQLException
    {
        if (accountSums == null)
        {
            accountSums= new SUMAS_CUENTA();
            accountSums.init(this);
        }

        accountSums.run(accountCode);

        final SQLRow row= accountSums.next();

        // The balance is negated before comparing, so a SALDO of -250.00 becomes 250.00; no row
        // counts as zero.
        return ((row == null) ? CTES.CERO:row.getBigDecimal("SALDO").negate());
    }

    private boolean hasPending()
    {
        return (pendingQuery.hasNext() || issuedQuery.hasNext());
    }

    // Devuelve la consulta cuyo código de contacto actual es el menor de las dos
    private SQLQuery nextQuery()
    {
        SQLQuery pending= null;

        if (pendingQuery.hasNext() && issuedQuery.hasNext())
            pending= ((pendingQuery.getInt("CONCOD") <= issuedQuery.getInt("CONCOD")) ? pendingQuery:issuedQuery);
        else if (pendingQuery.hasNext())
            pending= pendingQuery;
        else if (issuedQuery.hasNext())
            pending= issuedQuery;

        return pending;
    }

    private BigDecimal amountOf(final SQLQuery query)
    {
        final BigDecimal change= query.getBigDecimal("CAMBIO");
        final BigDecimal amount= query.getBigDecimal("IMPORTE").multiply(change);

        // Example: IMPORTE 40.125 with CAMBIO 1 rounds half up to 40.13.
        return amount.setScale(2,RoundingMode.HALF_UP);
    }

    @Override
    public SQLRow next() throws SQLException
    {
        while (hasPending())
        {
            final int supplier= nextQuery().getInt("CONCOD");

            loadContact(supplier);

            final String account= contactQuery.getString("CUENTA");
            // For CUENTA 4000077 the suffix is 077, so type P checks issued account 4010077 and
            // type A checks 4110077.
            final String suffix= account.substring(4);
            BigDecimal totalPending= CTES.CERO;
            BigDecimal totalIssued= CTES.CERO;

            final BigDecimal pendingBalance= balanceOf(account);
            final BigDecimal issuedBalance= balanceOf(accountRoot+suffix);
            final BigDecimal totalBalance= pendingBalance.add(issuedBalance);

            // Drains every row of this contact from both queries before the outer loop moves to
            // the next contact.
            while (hasPending() && (supplier == nextQuery().getInt("CONCOD")))
            {

                final SQLQuery currentQuery= nextQuery();
                final BigDecimal amount= amountOf(currentQuery);

                // A query other than the two known ones would break the merge, so it fails with an
                // AssertionError.
                if (currentQuery == pendingQuery)
                    totalPending= totalPending.add(amount);
                else if (currentQuery == issuedQuery)
                    totalIssued= totalIssued.add(amount);
                else
                    throw new AssertionError();

                currentQuery.next();
            }

            final BigDecimal total= totalPending.add(totalIssued);

            // Per-category checks apply only when their flag is on, while the total is always
            // checked. Example: pending 300.00 against 300.00 and issued 0.00 against 20.00 is
            // reported even with checkIssued off, because 300.00 differs from 320.00.
            if ((checkPending && (totalPending.compareTo(pendingBalance) != 0)) ||
                (checkIssued && (totalIssued.compareTo(issuedBalance) != 0)) ||
                (total.compareTo(totalBalance) != 0))
            {
                row.set("CODIGO",supplier);
                row.set("NOMBRE",contactQuery,"NOMBREF");
                row.set("C.PENDIENTES",totalPending);
                row.set("S.PENDIENTES",pendingBalance);
                row.set("C.EMITIDOS",totalIssued);
                row.set("S.EMITIDOS",issuedBalance);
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
        close(issuedQuery); issuedQuery= null;
        close(contactQuery); contactQuery= null;
        close(accountSums);
    }
//Fin Métodos
}
