/*
 * Builds a report of debit and credit totals per imputation and account prefix, in two calls. When
 * isWorker() holds, run reads six parameters and creates the session table #SUMAS. It then runs
 * the APUNTES lines of each imputation, or only the given one, and folds them into #SUMAS by
 * update-then-insert. When no imputation is given, it also stores the SQL for lines without an
 * imputation. Otherwise run opens the query for those unassigned lines and a #SUMAS summary, and
 * next() streams rows: a "Sin Imputación" block first, then a header row per imputation followed
 * by its account rows.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_IMPUTACIONES extends SQLWorkerProcedure
{
	private SQLQuery imputationAccountsQuery;
	private SQLQuery accountLinesQuery;
	private SQLQuery unassignedLinesQuery;
	private SQLQuery summaryQuery;
	
	private PreparedStatement insertSumStatement;
	private PreparedStatement updateSumStatement;
	private PreparedStatement accountNameStatement;
	private PreparedStatement imputationNameStatement;
	
	/**
	 * Code of the last header row returned by next(); null means no header yet, and "" marks that
	 * the "Sin Imputación" header has been returned.
	 */
	private String currentImputation;
	/**
	 * SQL text and bind values for lines without an imputation, built in the worker call and run
	 * later by throwPendingError; null when an imputation was given.
	 */
	private String unassignedFilter;
	private ArrayList<String> unassignedParams;
	
	/**
	 * Position of the imputation placeholder in accountLinesQuery, after the optional
	 * account-bound placeholders.
	 */
	private int imputationParam;
	
	/**
	 * Number of leading characters kept from each account code, both when summing into #SUMAS and
	 * when grouping unassigned lines in next().
	 */
	private int accountCodeLength;
	
	/**
	 * The same row object is refilled and returned by every next() call, so a caller must read it
	 * before asking for the next row.
	 */
	private final SQLRow resultRow = new SQLRow(resultRowType);
	
	private static final SQLRowType resultRowType;
	
	static
	{
		resultRowType = new SQLRowType();
		resultRowType.add("CODIGO",Types.CHAR);
		resultRowType.add("NOMBRE",Types.CHAR);
		resultRowType.add("DEBE",Types.DECIMAL);
		resultRowType.add("HABER",Types.DECIMAL);
	}
	
	/**
	 * An inner argument array of more than three items is the worker's parameter list and gets
	 * t_worker; the shorter call gets the four-column report layout.
	 */
	@Override
	public SQLRowType getReturnRowType(XArray args)
	{
		return ((XArray)args.get(0)).size()>3 ? t_worker:resultRowType;
	}
	
	@Override
	public void run(XArray args) throws SQLException
	{
		assert args.size()==1;

		Iterator iter = ((XArray)args.get(0)).iterator();

		if (isWorker())
		{
			String imputation = (String) iter.next();
			String fromAccount = (String) iter.next();
			String toAccount = (String) iter.next();
			accountCodeLength = (Integer)iter.next();
			XDate from = XDate.get(iter.next());
			XDate to = XDate.get(iter.next());
	
			assert !iter.hasNext();
			
			// Cleared so that a run with a given imputation leaves no unassigned query behind;
			// buildUnassignedFilter sets the filter again only when the imputation is null.
			unassignedFilter = null;
			unassignedParams = null;
			currentImputation = null;
			
			runReport(imputation,fromAccount,toAccount,from,to);
		}
		else
		{
			assert !iter.hasNext();
			
			// Only opens the queries that next() reads; all summing has already been done in the
			// worker call.
			throwPendingError();			
		}
	}
	
	private void runReport(String imputation, String fromAccount, String toAccount, XDate from, XDate to) throws SQLException
	{
		// With auto-commit on, each update and insert into #SUMAS commits on its own.
		setAutoCommit(true);
		
		// Must come before any addToSums, because the update and insert statements target #SUMAS.
		isRunning();
		
		// Built once for all imputations; sumImputation rebinds only the imputation parameter.
		prepareLinesQuery(fromAccount,toAccount,from,to);
		
		if (imputation==null)
		{
			buildUnassignedFilter(fromAccount,toAccount,from,to);
			
			// Every code in IMPUTACIONES is summed in turn through the same accountLinesQuery.
			imputationAccountsQuery = newQuery("SELECT CODIGO FROM IMPUTACIONES");
			imputationAccountsQuery.run();
			while (imputationAccountsQuery.hasNext())
			{
				sumImputation(imputationAccountsQuery.getString(1));
				imputationAccountsQuery.next();
			}
		}
		else
			sumImputation(imputation);
	}
	
	private void isRunning() throws SQLException
	{
		message("Creando tabla SUMAS...");

	    Statement stm = createStatement();
	    try
	    {
	    	try
	    	{
	    		// A table left by an earlier run in this session is replaced.
	    		stm.executeUpdate("DROP TABLE #SUMAS");
	    	}
	    	catch (SQLException e)
	    	{
	    		// No table from an earlier run.
	    	}
	    
	    // DEBE and HABER are NOT NULL, so addToSums always writes both, putting CTES.CERO on the
	    // side a line does not touch; the primary key keeps one row per imputation and account.
	    stm.executeUpdate(
	        "CREATE TABLE #SUMAS " +
	        "(" +
			"IMPUTACION CHAR(4)," +
			"CUENTA CHAR(10)," +
			"DEBE DECIMAL(2) NOT NULL," +
			"HABER DECIMAL(2) NOT NULL," +
			"PRIMARY KEY (IMPUTACION,CUENTA)" +
	        ")");
	    }
	    finally
	    {
	    	// Closed in finally, so the statement is released even when the CREATE fails.
	    	stm.close();
	    }
	}
	
	private void prepareLinesQuery(String fromAccount, String toAccount, XDate from, XDate to)
	{
		StringBuilder sb = new StringBuilder();
		
		ArrayList<String> params = new ArrayList<>();
		
		sb.append("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ");
		
		sb.append("WHERE CONCEP<>2 AND CONCEP<>3 ");
		if (fromAccount!=null)
		{
			sb.append("AND CUENTA>=? ");
			params.add(fromAccount);
		}
		if (toAccount!=null)
		{
			sb.append("AND CUENTA<=? ");
			params.add(toAccount);
		}

		sb.append("ORDER BY IMPUTACION,FECHA ");
		
		sb.append("INDEX IMPUTACION=?");
		// With both account bounds the imputation is placeholder 3, with one bound it is 2, and
		// with none it is 1.
		imputationParam = params.size()+1;
		// Dates are written into the SQL text as quoted literals in XDate's string form rather
		// than bound as parameters.
		if (from!=null)
			sb.append(",FECHA>'" + from + "'");
		if (to!=null)
			sb.append(",FECHA<'" + to + "'");

		accountLinesQuery = newQuery(sb.toString());		
		// Account bounds are bound once here; the imputation placeholder is bound per imputation
		// in sumImputation.
		for (int i=0; i<params.size(); i++)
			accountLinesQuery.set(i+1,params.get(i));
	}
	
	/**
	 * Only stores the SQL and its bind values. Ordering by CUENTA lets next() take the lines of
	 * one account prefix as a run of consecutive rows.
	 */
	private void buildUnassignedFilter(String fromAccount, String toAccount, XDate from, XDate to)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ");
		
		ArrayList<String> params = new ArrayList<>();
		
		sb.append("WHERE CONCEP<>2 AND CONCEP<>3 AND IMPUTACION=NULL ");
		if (fromAccount!=null)
		{
			sb.append("AND CUENTA>=? ");
			params.add(fromAccount);
		}
		if (toAccount!=null)
		{
			sb.append("AND CUENTA<=? ");
			params.add(toAccount);
		}

		sb.append("ORDER BY CUENTA,FECHA");
		
		ArrayList<String> cond = new ArrayList<>();
		
		// With equal bounds the account is bound a third time: for "430" to "430" with no dates
		// the SQL ends "ORDER BY CUENTA,FECHA INDEX CUENTA=?" and params are ["430","430","430"].
		if (fromAccount!=null && fromAccount.equals(toAccount))
		{
			cond.add("CUENTA=?");
			params.add(fromAccount);
		}
		if (from!=null)
			cond.add("FECHA>'" + from + "'");
		if (to!=null)
			cond.add("FECHA<'" + to + "'");
		
		// The first condition opens the INDEX clause and the rest follow after commas; with no
		// conditions no INDEX clause is added.
		for (int i=0; i<cond.size(); i++)
		{
			sb.append(i==0 ? " INDEX ":",");
			sb.append(cond.get(i));
		}
		
		unassignedFilter = sb.toString();
		unassignedParams = params;
	}
	
	private void sumImputation(String imputation) throws SQLException
	{
		// Progress counter shown with each message, starting at 1 for every imputation.
		int lines = 1;
		
		String msg = "Imputación " + imputation;
		
		accountLinesQuery.set(imputationParam,imputation);
		accountLinesQuery.run();
		while (accountLinesQuery.hasNext())
		{
			message(msg,lines++);
			// With accountCodeLength 3, lines for "4300001" and "4300002" both add to the "430"
			// row; a code shorter than that length makes substring throw.
			addToSums(imputation,accountLinesQuery.getString("CUENTA").substring(0,accountCodeLength),
				accountLinesQuery.getBoolean("ESDEBE"),accountLinesQuery.getBigDecimal("VALOR"));
			accountLinesQuery.next();
		}
	}
	
	/**
	 * Works as an upsert: the UPDATE adds the amounts to an existing row, and only when it changed
	 * no row is a new row inserted with the same amounts. Both statements are prepared on first
	 * use and reused for later lines.
	 */
	private void addToSums(String imputation, String account, boolean esDebe, BigDecimal value) throws SQLException
	{
		if (updateSumStatement == null)
			updateSumStatement = prepareStatement("UPDATE #SUMAS " +
				"SET DEBE=DEBE+?,HABER=HABER+? WHERE IMPUTACION=? AND CUENTA=?");
		
		int col = 1;
		updateSumStatement.setObject(col++,esDebe ? value:CTES.CERO);
		updateSumStatement.setObject(col++,esDebe ? CTES.CERO:value);
		updateSumStatement.setObject(col++,imputation);
		updateSumStatement.setObject(col++,account);
		
		if (updateSumStatement.executeUpdate()==0)
		{
			if (insertSumStatement == null)
				insertSumStatement = prepareStatement("INSERT INTO #SUMAS " +
					"(IMPUTACION,CUENTA,DEBE,HABER) VALUES (?,?,?,?)");
			
			col = 1;
			insertSumStatement.setObject(col++,imputation);
			insertSumStatement.setObject(col++,account);
			insertSumStatement.setObject(col++,esDebe ? value:CTES.CERO);
			insertSumStatement.setObject(col++,esDebe ? CTES.CERO:value);
			
			insertSumStatement.executeUpdate();
		}
	}
	
	/**
	 * The unassigned query is opened only when the worker call built its SQL, which happens when
	 * no imputation was given.
	 */
	private void throwPendingError()
	{
		if (unassignedFilter!=null)
		{
			unassignedLinesQuery = newQuery(unassignedFilter);
			if (unassignedParams!=null)
				for (int i=0; i<unassignedParams.size(); i++)
					unassignedLinesQuery.set(i+1,unassignedParams.get(i));
			unassignedLinesQuery.run();
		}
		
		// The *= operator is the legacy outer-join form, so #SUMAS rows whose account has no
		// CUENTAS row still appear with a null name. Ordering by IMPUTACION lets next() detect
		// each change of imputation.
		summaryQuery = newQuery("SELECT IMPUTACION,CUENTA,C.NOMBRE,DEBE,HABER FROM #SUMAS,CUENTAS C WHERE CUENTA*=C.CODIGO ORDER BY IMPUTACION,CUENTA");
		summaryQuery.run();
	}
	
	/**
	 * Returns null when no account has that code. The statement is prepared once, and checked SQL
	 * errors escape through rethrow because next() declares none.
	 */
	private String getAccountName(String code)
	{
		try
		{
			if (accountNameStatement==null)
				accountNameStatement = prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
			
			accountNameStatement.setObject(1,code);
			ResultSet rs = accountNameStatement.executeQuery();
			
			return rs.next() ? rs.getString(1):null;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	private String getImputationName(String code)
	{
		try
		{
			if (imputationNameStatement==null)
				imputationNameStatement = prepareStatement("SELECT NOMBRE FROM IMPUTACIONES WHERE CODIGO=?");
			
			imputationNameStatement.setObject(1,code);
			ResultSet rs = imputationNameStatement.executeQuery();
			
			rs.next();
			return rs.getString(1);
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Drains the unassigned lines first, then summaryQuery, and returns null only when both are
	 * exhausted.
	 */
	@Override
	public SQLRow next()
	{
		if (unassignedLinesQuery!=null && unassignedLinesQuery.hasNext())
		{
			// The "Sin Imputación" header is returned once, and only when at least one unassigned
			// line exists.
			if (currentImputation==null)
			{
				currentImputation = "";
				resultRow.set("CODIGO",currentImputation);
				resultRow.set("NOMBRE","Sin Imputación");
				resultRow.setNull("DEBE");
				resultRow.setNull("HABER");
				
				return resultRow;
			}
			
			String account = unassignedLinesQuery.getString("CUENTA").substring(0,accountCodeLength);
			BigDecimal debits = CTES.CERO;
			BigDecimal credits = CTES.CERO;
			// Because lines arrive ordered by CUENTA, one call sums every line sharing the prefix:
			// with length 3, "4300001", "4300002" and "4310001" give a "430" row now and a "431"
			// row on the next call.
			while (unassignedLinesQuery.hasNext() && unassignedLinesQuery.getString("CUENTA").startsWith(account))
			{
				if (unassignedLinesQuery.getBoolean("ESDEBE"))
					debits = debits.add(unassignedLinesQuery.getBigDecimal("VALOR"));
				else
					credits = credits.add(unassignedLinesQuery.getBigDecimal("VALOR"));
			
				unassignedLinesQuery.next();
			}
			
			resultRow.set("CODIGO",account);
			resultRow.set("NOMBRE",getAccountName(account));
			resultRow.set("DEBE",debits);
			resultRow.set("HABER",credits);
			
			return resultRow;
		}	
		
		// The unassigned lines are exhausted here, so the end of the report depends on summaryQuery.
		if (!summaryQuery.hasNext())
			return null;
		
		// On a change of imputation only a header row is returned and summaryQuery is not
		// advanced, so the next call returns that same summary row as an account row.
		if (!equals(currentImputation,summaryQuery.getString("IMPUTACION")))
		{
			currentImputation = summaryQuery.getString("IMPUTACION");
			
			resultRow.set("CODIGO",currentImputation);
			resultRow.set("NOMBRE",getImputationName(currentImputation));
			resultRow.setNull("DEBE");
			resultRow.setNull("HABER");
		
			return resultRow;
		}
		
		resultRow.set("CODIGO",summaryQuery,"CUENTA");
		resultRow.set("NOMBRE",summaryQuery,"C.NOMBRE");
		resultRow.set("DEBE",summaryQuery);
		resultRow.set("HABER",summaryQuery);
		
		// Advanced only after the current values are copied into resultRow.
		summaryQuery.next();
		return resultRow;
	}

	/**
	 * Nulling the fields makes addToSums and the name lookups prepare their statements again if
	 * used later.
	 */
	@Override
	public void close() throws SQLException
	{
		close(imputationAccountsQuery); imputationAccountsQuery = null;
		
		close(accountLinesQuery); accountLinesQuery = null;
		
		close(unassignedLinesQuery); unassignedLinesQuery = null;
		close(summaryQuery); summaryQuery = null;
		
		close(insertSumStatement); insertSumStatement = null;
		close(updateSumStatement); updateSumStatement = null;
		
		close(accountNameStatement); accountNameStatement = null;
		close(imputationNameStatement); imputationNameStatement = null;
	}
	
	// Rethrows any throwable unchecked, so checked SQL errors pass through methods without a throws clause
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
