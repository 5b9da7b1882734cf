/*
 * Produces an accounting inventory report as a stream of typed rows over the BALANEPI lines of the
 * configured balance. run reads settings from PARCONT and PARINVEN and opens the queries. next()
 * is a resumable walk over nested queries: balance lines, epigraph accounts, level-4 accounts,
 * accounts at level levelDepth and their inventory lines. Query positions and running totals live
 * in fields, so each call resumes where the last one returned. Rows are typed G for a group
 * header, L for an inventory line, M for an account amount and C for a total or a computed balance
 * line; UTBALANCES supplies the amounts not taken from inventory lines.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import lib.util.XArray;
import lib.util.XDate;

public class INF_INVENTARIO_CONTABLE extends SQLResultSetProcedure
{
	private UTBALANCES balances;
	private SQLQuery groupLinesQuery;
	private SQLQuery epigraphAccountsQuery;
	private SQLQuery level4AccountsQuery;
	private SQLQuery levelAccountsQuery;
	private SQLQuery inventoryLinesQuery;
	
	/**
	 * Level and code length of the accounts listed under each level-4 account, read from PARCONT.
	 */
	private int levelDepth;
	private XDate startDate;
	private XDate endDate;
	
	/**
	 * Reused to build upper code bounds padded with 9s.
	 */
	private StringBuilder codeBuffer = new StringBuilder();
	
	/**
	 * Codes whose child queries were last started. A parent query still on that code means its
	 * children are done and the parent must be advanced; the empty start value makes the first row
	 * of each query start its children.
	 */
	private String currentLevelCode = "";
	private String currentLevel4Code = "";
	private String currentAccountCode = "";
	
	/**
	 * Sum of the current account's inventory lines, or its computed amount; returned with the M
	 * row and then reset.
	 */
	private BigDecimal pendingAmount = CTES.CERO;
	/**
	 * Sum of the M rows under the current level-4 account, returned as its C row.
	 */
	private BigDecimal levelTotal = CTES.CERO;
	
	/**
	 * Set by any inventory line, so an account with lines gets an M row even when they add up to
	 * zero.
	 */
	private boolean hasPendingAmount = false;
	private boolean hasLevelTotal = false;

	private Integer balanceType;
	/**
	 * The one balance line that gets a single computed C row instead of the account drill-down.
	 */
	private String groupCode;
	private String epigraphCode;
	
	private String currentGroup = "";
	
	private final SQLRow returnRow = newReturnRow(returnRowType);
	
	private static final SQLRowType returnRowType = new SQLRowType();
	
	static
	{
		returnRowType.add("TIPO",Types.CHAR);
		returnRowType.add("NOMBRE",Types.CHAR);
		returnRowType.add("CANTIDAD",Types.DECIMAL);
		returnRowType.add("VALOR",Types.DECIMAL);
	}
	
	@Override
	public void run(XArray args) throws SQLException
	{
		if (args!=null && args.size()!=0)
			throw new SQLException();
		
		// Releases any queries and the UTBALANCES object left by an earlier run.
		close();
		
		Statement stm = createStatement();
		ResultSet rs = stm.executeQuery("SELECT NIVMOV,FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
		rs.next();
		levelDepth = rs.getInt(1);
		startDate = (XDate) rs.getDate(2);
		endDate = (XDate) rs.getDate(3);
		
		stm.close();
		
		stm = createStatement();
		rs = stm.executeQuery("SELECT BALANCE,GRUPO,EPIGRAFE FROM PARINVEN WHERE CODIGO=1");
		rs.next();
		balanceType = (Integer) rs.getObject(1);
		groupCode = rs.getString(2);
		epigraphCode = rs.getString(3);
		
		stm.close();
		
		// Because close() above clears balances, a new UTBALANCES is created and initialised with
		// this procedure on every run.
		if (balances==null)
		{
			balances = new UTBALANCES();
			balances.init(this);
		}

		// The balance type is fixed for the run; group and epigraph are bound per balance line in
		// next().
		epigraphAccountsQuery = newQuery("SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
		epigraphAccountsQuery.set(1,balanceType);
		
		// The code bounds are inclusive and the upper one is padded with 9s, so epigraph account
		// "21" searches between "21" and "2199".
		level4AccountsQuery = newQuery("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=4,CODIGO>?,CODIGO<?");
		
		// levelDepth is written into the SQL text; the two code bounds are bound per level-4
		// account.
		levelAccountsQuery = newQuery("SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=" + levelDepth + ",CODIGO>?,CODIGO<?");
		inventoryLinesQuery = newQuery("SELECT NOMBRE,CANTIDAD,PRECIO FROM INVENLIN ORDER BY CUENTA,LINEA INDEX CUENTA=?");

		groupLinesQuery = newQuery("SELECT GRUPO,EPIGRAFE,NOMBRE,TIPO,SOLOPOS,SOLOACT,INVISIBLE FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA INDEX BALANCE=?");
		groupLinesQuery.set(1,balanceType);
		// Only the balance lines run here; the other queries are run on demand inside next().
		groupLinesQuery.run();
	}
	
	/**
	 * Returns the next report row, or null once the balance lines are exhausted. The same row
	 * object is returned every time.
	 */
	@Override
	public SQLRow next() throws SQLException
	{
		while(groupLinesQuery.hasNext())
		{
			String group = groupLinesQuery.getString("GRUPO");
			// A change of GRUPO returns only a header row without advancing, so the same balance
			// line is handled on the next call; any group other than "1" or "2" throws.
			if (!currentGroup.equals(group))
			{
				currentGroup = group;
				if (group.equals("1"))
					returnRow.set("NOMBRE","ACTIVO");
				else if (group.equals("2"))
					returnRow.set("NOMBRE","PASIVO");
				else
					throw new SQLException("Grupo erróneo");
				
				returnRow.set("TIPO","G");
				returnRow.setNull("CANTIDAD");
				returnRow.setNull("VALOR");
				
				return returnRow;
			}
			
			if (groupLinesQuery.getBoolean("INVISIBLE"))
			{
				groupLinesQuery.next();
				continue;
			}
			
			if (!groupCode.equals(groupLinesQuery.get("GRUPO")) || !epigraphCode.equals(groupLinesQuery.get("EPIGRAFE")))
			{	
				// An epigraph query that still has rows is being resumed from an earlier call; it
				// is run again only once exhausted, which is when a new balance line starts.
				if (!epigraphAccountsQuery.hasNext())
				{
					epigraphAccountsQuery.set(2,groupLinesQuery.get("GRUPO"));
					epigraphAccountsQuery.set(3,groupLinesQuery.get("EPIGRAFE"));
					epigraphAccountsQuery.run();
				}
				
				while (epigraphAccountsQuery.hasNext())
				{
					while (level4AccountsQuery.hasNext()) 
					{
						while (levelAccountsQuery.hasNext()) 
						{
							// Inventory lines are returned one per call; 3 units at 1.255 add
							// 3.765, rounded half-up to 3.77, to pendingAmount.
							if (inventoryLinesQuery.hasNext())
							{
								BigDecimal quantity = inventoryLinesQuery.getBigDecimal("CANTIDAD");
								BigDecimal uc = inventoryLinesQuery.getBigDecimal("PRECIO");
								
								returnRow.set("TIPO","L");
								returnRow.set("NOMBRE",inventoryLinesQuery);
								returnRow.set("CANTIDAD",quantity);
								returnRow.set("VALOR",uc);
	
								pendingAmount = pendingAmount.add(quantity.multiply(uc).setScale(2,RoundingMode.HALF_UP));
								hasPendingAmount = true;
								
								inventoryLinesQuery.next();
								
								return returnRow;
							}
							
							// The level query still on the account whose lines were run means that
							// account is finished. Its M row uses the inventory sum, or the
							// UTBALANCES amount when it had no lines, and a computed amount of
							// zero skips the account with no row.
							if (currentAccountCode.equals(levelAccountsQuery.getString("CODIGO")))
							{
								if (!hasPendingAmount)
								{
									pendingAmount = computeAccountAmount(currentAccountCode,
										(Boolean)epigraphAccountsQuery.get("SDEUPOS"),
										(Boolean)epigraphAccountsQuery.get("SACRPOS"));
									
									hasPendingAmount = pendingAmount.signum()!=0;
								}
								
								if (hasPendingAmount)
								{
									returnRow.set("TIPO","M");
									returnRow.set("NOMBRE",levelAccountsQuery);
									returnRow.set("VALOR",pendingAmount);
									returnRow.setNull("CANTIDAD");
									
									hasLevelTotal = true;
									levelTotal = levelTotal.add(pendingAmount);
									hasPendingAmount = false;
									pendingAmount = CTES.CERO;
									
									levelAccountsQuery.next();
									
									return returnRow;
								}
								
								levelAccountsQuery.next();
							}
							
							// Starts the inventory lines of the next account, which the following
							// loop pass returns.
							if (levelAccountsQuery.hasNext())
							{
								currentAccountCode = levelAccountsQuery.getString("CODIGO");
								inventoryLinesQuery.set(1,currentAccountCode);
								inventoryLinesQuery.run();
							}
						}
						
						// Same pattern one level up: a finished level-4 account yields a C row
						// with levelTotal only when at least one M row came before it.
						if (currentLevel4Code.equals(level4AccountsQuery.getString("CODIGO")))
						{
							if (hasLevelTotal)
							{
								returnRow.set("TIPO","C");
								returnRow.set("NOMBRE",level4AccountsQuery);
								returnRow.set("VALOR",levelTotal);
		
								returnRow.setNull("CANTIDAD");
								
								hasLevelTotal = false;
								levelTotal = CTES.CERO;
								
								level4AccountsQuery.next();
								
								return returnRow;
							}
							
							level4AccountsQuery.next();
						}
						
						if (level4AccountsQuery.hasNext())
						{
							currentLevel4Code = level4AccountsQuery.getString("CODIGO");
							
							codeBuffer.setLength(0);
							codeBuffer.append(currentLevel4Code);
							// With levelDepth 7, level-4 account "2100" lists accounts between
							// "2100" and "2100999".
							while (codeBuffer.length()<levelDepth)
								codeBuffer.append('9');
							
							levelAccountsQuery.set(1,currentLevel4Code);
							levelAccountsQuery.set(2,codeBuffer.toString());
							
							levelAccountsQuery.run();
						}
					}
					
					// The epigraph account whose level-4 accounts were just exhausted is passed
					// over before the next one starts.
					if (currentLevelCode.equals(epigraphAccountsQuery.getString("CUENTA")))
						epigraphAccountsQuery.next();
					
					if (epigraphAccountsQuery.hasNext())
					{
						currentLevelCode = epigraphAccountsQuery.getString("CUENTA");
					
						codeBuffer.setLength(0);
						codeBuffer.append(currentLevelCode);
						while (codeBuffer.length()<4)
							codeBuffer.append('9');
						
						level4AccountsQuery.set(1,currentLevelCode);
						level4AccountsQuery.set(2,codeBuffer.toString());
						
						level4AccountsQuery.run();
					}
				}
			}
			else
			{
				// The configured group and epigraph get one C row valued by UTBALANCES from this
				// line's TIPO, SOLOPOS and SOLOACT.
				BigDecimal amount = computeBalanceAmount(balanceType,groupCode,epigraphCode,
					groupLinesQuery.getString("TIPO"),(Boolean)groupLinesQuery.get("SOLOPOS"),
					(Boolean)groupLinesQuery.get("SOLOACT"));
				
				returnRow.set("TIPO","C");
				returnRow.set("NOMBRE",groupLinesQuery);
				returnRow.set("VALOR",amount);
				
				returnRow.setNull("CANTIDAD");
				
				groupLinesQuery.next();
				
				return returnRow;
			}

			// Reached once this line's epigraph accounts are exhausted, moving on to the next
			// balance line.
			groupLinesQuery.next();
		}
		
		return null;
	}
	
	/**
	 * A new HashMap is passed on each call, and only the first element of the returned array is
	 * used; a null SOLOPOS or SOLOACT throws on unboxing.
	 */
	private BigDecimal computeBalanceAmount(Integer balance, String group, String epigraph, String tipo, Boolean totales, Boolean solocierre) throws SQLException
	{
		return balances.run(new HashMap(),balance,group,epigraph,tipo,totales.booleanValue(),solocierre.booleanValue(),startDate,endDate)[0];			
	}
	
	/**
	 * Uses the PARCONT date range and keeps only the first element of the result.
	 */
	private BigDecimal computeAccountAmount(String account, Boolean csd, Boolean setacr) throws SQLException
	{
		return balances.run(account,csd,setacr,startDate,endDate)[0];
	}
	
	/**
	 * Called at the start of run as well, so each run reopens every query and a fresh UTBALANCES.
	 */
	@Override
	public void close() throws SQLException
	{
		close(groupLinesQuery);
		groupLinesQuery = null;
		close(epigraphAccountsQuery);
		epigraphAccountsQuery = null;
		close(level4AccountsQuery);
		level4AccountsQuery = null;
		close(levelAccountsQuery);
		levelAccountsQuery = null;
		close(inventoryLinesQuery);
		inventoryLinesQuery = null;
		
		close(balances);
		balances = null;
	}
}
