/*
 * Lists journal entries account by account, with each group opened by a header row holding the
 * account code and name. run reads the filters and loads the movement level from PARCONT once. It
 * then closes anything left from a previous run, opens the source of accounts and prepares one
 * entries query whose account parameter is rebound for each account. The accounts come either from
 * the remaining parameters or from a CUENTAS range query at the movement level. next runs the
 * entries query for each account in turn and skips entries whose counterpart does not match the
 * prefix. It returns a header before the first matching entry and then one row per entry, all
 * through a single reused row.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_SELECCION_APUNTES extends SQLResultSetProcedure
{
//Atributos	
    private PreparedStatement accountListStatement;
    private PreparedStatement entriesStatement;
    private PreparedStatement accountNameStatement;
    private ResultSet accountListResults;
    private ResultSet entryResults;
    private Iterator accountIterator;
    /**
     * Read from PARCONT on the first run and kept for later runs.
     */
    private Integer movementLevel;
    private Integer conceptFilter;
    private XDate dateFrom, dateTo;
    private BigDecimal minAmount, maxAmount;
    private boolean includeObserv;
    private boolean includeImputation;
    private String contraPrefix;
    private String imputationFilter;
    private Boolean repasoFilter, debeFilter;
    /**
     * Position of the account placeholder in entriesStatement, which depends on which optional
     * filters are set.
     */
    private int cuentaParamIndex;
    /**
     * Non-null while the header for the current account has not been returned yet.
     */
    private String currentAccount;
    private final SQLRow row= newReturnRow(rowType);
//Fin Atributos	

//Atributos estáticos
	private static final SQLRowType rowType;
	
	static
	{
	    rowType= new SQLRowType();
	    rowType.add("FECHA",Types.DATE);
	    rowType.add("ASIENTO",Types.INTEGER);
	    rowType.add("LINEA",Types.INTEGER);
	    rowType.add("CONCEP",Types.CHAR);
	    rowType.add("DOCUM",Types.CHAR);
	    rowType.add("CUENTA",Types.CHAR);
	    rowType.add("NOMBRE",Types.CHAR);
	    rowType.add("DEBE",Types.DECIMAL);
	    rowType.add("HABER",Types.DECIMAL);
	    rowType.add("REPASO",Types.CHAR);
	    rowType.add("IMPUTACION",Types.CHAR);
	    rowType.add("OBSERV",Types.CHAR);
	}
//Fin Atributos estáticos

//Métodos
    @Override
    public void run(final XArray params) throws SQLException
    {
        final Iterator parameters= params.iterator();

        // Parameters arrive in a fixed order: dates, amounts, counterpart prefix, imputation
        // filter and flag, concept, observation flag, review and debit filters, then the list
        // flag. Whatever follows is either account codes or a from/to code pair.
        dateFrom= XDate.get(parameters.next());
        dateTo= XDate.get(parameters.next());
        minAmount= (BigDecimal)parameters.next();
        maxAmount= (BigDecimal)parameters.next();
        contraPrefix= (String)parameters.next();
        imputationFilter= (String)parameters.next();
        includeImputation= (Boolean)parameters.next();
        conceptFilter= (Integer)parameters.next();
        includeObserv= (Boolean)parameters.next();
        repasoFilter= (Boolean)parameters.next();
        debeFilter= (Boolean)parameters.next();

        final boolean fromList= (Boolean)parameters.next();

        if (movementLevel == null)
        {
            final Statement statement= createStatement();
            final ResultSet result= statement.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");

            result.next();
            movementLevel= (Integer)result.getObject(1);
            statement.close();
        }

        cuentaParamIndex= -1;
        currentAccount= null;

        // Closing before opening lets run be called again without keeping the previous statements
        // open.
        close();
        openAccountSource(fromList,parameters);
        prepareEntriesQuery();
    }
//Método auxiliar	
    private void openAccountSource(final boolean fromList,final Iterator parameters) throws SQLException
    {
        if (fromList)
        {
            accountListStatement= null;
            accountListResults= null;
            // The rest of the parameter iterator becomes the account list, read one code per
            // account as next asks for it, with names looked up separately.
            accountIterator= parameters;
            accountNameStatement= prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
        }
        else
        {
            accountIterator= null;

            final String fromCode= (String)parameters.next();
            final String toCode= (String)parameters.next();

            assert !parameters.hasNext();

            StringBuilder sql= new StringBuilder();
            sql.append("SELECT CODIGO,NOMBRE FROM CUENTAS");
            // Accounts are limited to the movement level, with strict code bounds bound after the
            // level.
            sql.append(" ORDER BY NIVEL,CODIGO INDEX NIVEL=?");

            if (fromCode != null)
                sql.append(",CODIGO>?");

            if (toCode != null)
                sql.append(",CODIGO<?");

            accountListStatement= prepareStatement(sql.toString());

            int col= 1;

            accountListStatement.setObject(col++,movementLevel);

            if (fromCode != null)
                accountListStatement.setObject(col++,fromCode);

            if (toCode != null)
                accountListStatement.setObject(col++,toCode);

            accountListResults= accountListStatement.executeQuery();
        }
    }

    private void prepareEntriesQuery() throws SQLException
    {
        final StringBuilder sql= new StringBuilder();

        sql.append("SELECT ASIENTO,LINEA,FECHA,CO.NOMBRE,DOCUM,");
        sql.append("CONTRAP,CU.NOMBRE,ESDEBE,VALOR,REPASO");

        if (includeImputation)
            sql.append(",IMPUTACION");

        if (includeObserv)
            sql.append(",OBSERV");

        sql.append(" FROM APUNTES,CONCONT CO,CUENTAS CU ");
        sql.append("WHERE CONCEP=CO.CODIGO AND CONTRAP=CU.CODIGO ");

        // Each optional filter adds a placeholder here and is bound in the same order below;
        // changing one list without the other shifts every later index.
        if (imputationFilter != null)
            sql.append("AND IMPUTACION=? ");

        if (conceptFilter != null)
            sql.append("AND CONCEP=? ");


        if (minAmount != null)
            sql.append("AND VALOR>=? ");


        if (maxAmount != null)
            sql.append("AND VALOR<=? ");


        if (repasoFilter != null)
            sql.append("AND REPASO=? ");


        if (debeFilter != null)
            sql.append("AND ESDEBE=? ");


        // The account placeholder comes after the WHERE filters and before the date bounds.
        sql.append("ORDER BY CUENTA,FECHA,ASIENTO,LINEA INDEX CUENTA=?");

        if (dateFrom != null)
            sql.append(",FECHA>?");

        if (dateTo != null)
            sql.append(",FECHA<?");

        entriesStatement= prepareStatement(sql.toString());

        int col= 1;

        if (imputationFilter != null)
            entriesStatement.setObject(col++,imputationFilter);


        if (conceptFilter != null)
            entriesStatement.setObject(col++,conceptFilter);


        if (minAmount != null)
            entriesStatement.setObject(col++,minAmount);


        if (maxAmount != null)
            entriesStatement.setObject(col++,maxAmount);


        if (repasoFilter != null)
            entriesStatement.setObject(col++,repasoFilter);


        if (debeFilter != null)
            entriesStatement.setObject(col++,debeFilter);


        // La cuenta se asigna en next() para cada cuenta recorrida
        cuentaParamIndex= col++;

        // Example: with only imputationFilter and minAmount set, they take indexes 1 and 2, the
        // account takes 3 and dateFrom takes 4.
        if (dateFrom != null)
            entriesStatement.setObject(col++,dateFrom);


        if (dateTo != null)
            entriesStatement.setObject(col++,dateTo);
    }

    private String nextAccount() throws SQLException
    {
        String nextCode= null;

        // The list source is used when present, and a null result means the accounts are
        // exhausted. With neither source, as after close, it throws.
        if (accountIterator != null)
            nextCode= (accountIterator.hasNext() ? (String)accountIterator.next():null);
        else if (accountListResults != null)
            nextCode= (accountListResults.next() ? accountListResults.getString(1):null);
        else
            throw new SQLException();

        return nextCode;
    }

    private String accountName(final String code) throws SQLException
    {
        String sname;

        // From a list, the name is queried, and a code missing from CUENTAS raises SQLException;
        // from the range query it is column 2 of the current account row.
        if (accountIterator != null)
        {
            accountNameStatement.setObject(1,code);

            final ResultSet result= accountNameStatement.executeQuery();

            if (!result.next())
                throw new SQLException();

            sname= result.getString(1);
        }
        else if (accountListResults != null)
            sname= accountListResults.getString(2);
        else
            throw new SQLException();

        return sname;
    }

    @Override
    public SQLRow next() throws SQLException
    {
        // Cleared first because header rows set only CUENTA and NOMBRE and entry rows set only one
        // of DEBE or HABER, so no values carry over between calls.
        row.setNulls();

        while (true)
        {
            // With no open cursor, this moves to the next account, runs its entries and positions
            // on the first one; an account with no entries is dropped and the loop tries the next.
            if (entryResults == null)
            {
                currentAccount= nextAccount();

                if (currentAccount == null)
                    return null;

                entriesStatement.setObject(cuentaParamIndex,currentAccount);
                entryResults= entriesStatement.executeQuery();

                if (!entryResults.next())
                    entryResults= null;

                continue;
            }

            while (entryResults != null)
            {
                final String contra= entryResults.getString("CONTRAP");

                // Entries whose CONTRAP is null or lacks the prefix are skipped, and with no
                // prefix all of them pass. An account whose entries are all skipped therefore gets
                // no header.
                if ((contraPrefix == null) || ((contra != null) && contra.startsWith(contraPrefix)))
                {
                    // Antes del primer apunte se devuelve una fila de cabecera con la cuenta
                    if (currentAccount != null)
                    {
                        row.set("CUENTA",currentAccount);
                        row.set("NOMBRE",accountName(currentAccount));

                        // The cursor stays on this entry, so the next call returns it as a data
                        // row.
                        currentAccount= null;

                        return row;
                    }

                    row.set("FECHA",entryResults);
                    row.set("ASIENTO",entryResults);
                    row.set("LINEA",entryResults);
                    row.set("CONCEP",entryResults,"CO.NOMBRE");
                    row.set("DOCUM",entryResults);
                    // In entry rows, CUENTA and NOMBRE hold the counterpart account and its name,
                    // not the account being listed.
                    row.set("CUENTA",contra);
                    row.set("NOMBRE",entryResults,"CU.NOMBRE");
                    // REPASO shows X when true and an empty string otherwise.
                    row.set("REPASO",(entryResults.getBoolean("REPASO") ? "X":""));

                    // VALOR fills DEBE or HABER depending on ESDEBE, leaving the other null.
                    if (entryResults.getBoolean("ESDEBE"))
                        row.set("DEBE",entryResults,"VALOR");
                    else
                        row.set("HABER",entryResults,"VALOR");


                    if (includeImputation)
                        row.set("IMPUTACION",entryResults);


                    if (includeObserv)
                        row.set("OBSERV",entryResults);


                    break;
                }

                // Moves past a skipped entry; running out ends this account and the outer loop
                // picks the next one.
                if (!entryResults.next())
                    entryResults= null;
            }

            if (entryResults != null)
                break;
        }

        // Moves past the entry just returned so the following call starts from the next one, or
        // from the next account when this was the last.
        if (!entryResults.next())
            entryResults= null;

        return row;
    }

    @Override
    public void close() throws SQLException
    {
        // Also called by run to discard a previous run's statements before new ones are opened.
        close(accountListStatement); accountListStatement= null;
        accountListResults= null;


        close(entriesStatement); entriesStatement= null;
        entryResults= null;


        close(accountNameStatement); accountNameStatement= null;

    }
//Fin métodos	
}
