/*
 * Lists accounting entries by number from INF_ASIENTOS_POR_NUM. A row whose ASIENTO is set is an
 * entry header carrying the date, the number and the entry's debit and credit; the rows after it,
 * with ASIENTO null, are its lines. The query cursor, currentEntry, the entry and running totals
 * and pendingNotes all persist across pageAt calls, so pages must be produced in order. Each page
 * after the first opens with the carried "Suma Anterior" totals, and each page with rows closes
 * with "Suma y Sigue" or "Total". When requested, the selection summary is printed once at the
 * very end.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class EntriesByNumberPage extends PageSource {
	private SQLQuery query;
	private ColumnTable table;
	private Row params;
	/**
	 * Number of the entry being printed; null before the first row and after the last entry is
	 * closed.
	 */
	private Integer currentEntry;
	/**
	 * Taken from the header row and used only for the "Total Asiento" line.
	 */
	private BigDecimal entryDebit=AppConstants.CERO;
	private BigDecimal entryCredit=AppConstants.CERO;
	/**
	 * Sums of line amounts across all pages, used for the carry-forward lines and the final total.
	 */
	private BigDecimal totalDebit=AppConstants.CERO;
	private BigDecimal totalCredit=AppConstants.CERO;
	/**
	 * Wrapped note lines of the last printed line, drained before the next row is printed.
	 */
	private LinkedList pendingNotes=new LinkedList();
	final EntriesByNumberReport owner;

	EntriesByNumberPage(EntriesByNumberReport report,Rectangle pageSize,
		Connection connection,Row reportParams) {
		super(pageSize);
		// owner must be set before buildTable, which reads owner.params for the CUENTA width.
		owner=report;
		params=reportParams;
		buildTable();
		query=new SQLQuery(connection,
			"CALL INF_ASIENTOS_POR_NUM (?,?,?,?,?,?,?)");
		int paramIndex=1;
		query.set(paramIndex++,reportParams.getValueByName("ASIENTOINI"));
		query.set(paramIndex++,reportParams.getValueByName("ASIENTOFIN"));
		query.set(paramIndex++,reportParams.getValueByName("FECHAINI"));
		query.set(paramIndex++,reportParams.getValueByName("FECHAFIN"));
		query.set(paramIndex++,reportParams.getValueByName("DIARIO"));
		query.set(paramIndex++,reportParams.getValueByName("OBSERV"));
		query.set(paramIndex++,reportParams.getValueByName("INDICARIO"));
		query.run();
	}

	private void buildTable() {
		DecimalFormatter amountFormat=new DecimalFormatter(11,2);
		ColumnTable columnTable;
		table=columnTable=new ColumnTable(getSize(),FontStyles.VAR_9_SCALED_86);
		columnTable.addColumn("FECHA","Fecha",new DateFormatter());
		columnTable.addSpacer(4);
		columnTable.addColumn("ASIENTO","Asiento",new IntegerFormatter(6));
		columnTable.addSpacer(4);
		columnTable.addColumn("LINEA","L\u00ednea",new IntegerFormatter(4));
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("CUENTA","Cuenta",
			new TextFormatter(owner.params.getMovementLevel()));
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("NOMBRE","",-21);
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("CONCEP","Concepto",-10);
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("DOCUM","Documento",-11);
		columnTable.addColumn("DEBE","Debe",amountFormat);
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("HABER","Haber",amountFormat);
		// Captured before OBSERV, TOTAL and TEXTO are added, so underlineGroup covers only the
		// data column headings.
		ArrayList columns=columnTable.getColumnOrder();
		columnTable.fitWidth();
		Rectangle nameBounds=columnTable.getColumnBounds("NOMBRE");
		Rectangle docBounds=columnTable.getColumnBounds("DOCUM");
		// OBSERV spans from NOMBRE's left edge to DOCUM's right edge. With NOMBRE at x=100 and
		// DOCUM at x=300 with width 80, it is 280 wide.
		columnTable.addColumn("OBSERV",FontStyles.FIX_9,nameBounds.x,
			docBounds.width+docBounds.x-nameBounds.x);
		Rectangle conceptBounds=columnTable.getColumnBounds("CONCEP");
		// TOTAL spans likewise from CONCEP to DOCUM's right edge, so "Total Asiento" sits just
		// left of the DEBE column.
		columnTable.addColumn("TOTAL",FontStyles.FIX_9,conceptBounds.x,
			docBounds.width+docBounds.x-conceptBounds.x);
		columnTable.addColumn("TEXTO",FontStyles.FIX_9);
		columnTable.fitWidth();
		columnTable.underlineGroup(columns);
	}

	@Override
	public PageFrame pageAt(int pageNumber) {
		try {
			PageFrame pageElement=createElement();
			ColumnTable columnTable=new ColumnTable(table);
			pageElement.addChild(columnTable);
			boolean rowPrinted=false;
			// Skipped on page 1, and skipped once nothing remains, so a closing call adds no carry
			// line.
			if (pageNumber>1 && hasPendingOutput()) {
				columnTable.updateHeights();
				columnTable.setColumnValue("OBSERV",
					(Object)"Suma Anterior:");
				columnTable.setColumnValue("DEBE",totalDebit);
				columnTable.setColumnValue("HABER",totalCredit);
				columnTable.addSeparator("OBSERV","HABER");
				columnTable.updateHeights();
				columnTable.updateHeights();
			}
			// The loop stops once getMinX() falls to 5, or to 6 when INDICARIO adds a diary line
			// before each entry header.
			int minimumSpace=5;
			if (params.getBooleanByName("INDICARIO")) minimumSpace++;
			while (columnTable.getMinX()>minimumSpace &&
				(currentEntry!=null || query.hasNext() || !pendingNotes.isEmpty())) {
				if (!pendingNotes.isEmpty()) {
					// Leading blank note lines are skipped at the top of a page
					if (!rowPrinted)
						while (!pendingNotes.isEmpty() &&
							((String)pendingNotes.getFirst()).length()==0)
							pendingNotes.removeFirst();
					if (!pendingNotes.isEmpty()) {
						rowPrinted=true;
						columnTable.setColumnValue("OBSERV",
							(Object)(String)pendingNotes.removeFirst());
						columnTable.updateHeights();
						continue;
					}
				}
				Integer nextEntryNumber=null;
				if (query.hasNext()) {
					nextEntryNumber=(Integer)query.get("ASIENTO");
					// The first entry number seen is adopted, so the first header is printed
					// rather than totalled.
					if (currentEntry==null)
						currentEntry=nextEntryNumber;
				}
				// A row is printed when it is a line (null ASIENTO), belongs to the current entry,
				// or totalling is off. The else branch handles a new entry under TOTALIZAR and the
				// end of rows. Example: with TOTALIZAR on, currentEntry 5 and header 6 next, the
				// else branch prints entry 5's total and sets currentEntry to 6. The next pass
				// then prints header 6, because it now equals currentEntry.
				if (query.hasNext() &&
					(nextEntryNumber==null ||
					nextEntryNumber.equals(currentEntry) ||
					!params.getBooleanByName("TOTALIZAR"))) {
					// A row with ASIENTO is the entry header; its lines follow
					if (nextEntryNumber!=null) {
						currentEntry=nextEntryNumber;
						// Separator between entries, skipped for the first entry on the page.
						if (rowPrinted) {
							columnTable.updateHeights();
							columnTable.addSeparator("FECHA","HABER");
							columnTable.updateHeights();
						}
						if (params.getBooleanByName("INDICARIO")) {
							columnTable.setColumnValue("OBSERV",
								(Object)("<<< "+query.get("DIARIO")+
								" >>>"));
							columnTable.updateHeights();
						}
						columnTable.setColumnValue("FECHA",query.get("FECHA"));
						columnTable.setColumnValue("ASIENTO",
							query.get("ASIENTO"));
						entryDebit=(BigDecimal)query.get("DEBE");
						entryCredit=(BigDecimal)query.get("HABER");
						query.next();
						// The header shares its printed row with the entry's first line. If no row
						// follows the header, the entry has no lines and an SQLException is
						// thrown, which the catch below passes on.
						if (!query.hasNext())
							throw new SQLException(
								"Se ha encontrado un asiento sin apuntes");
					}
					columnTable.setColumnValue("LINEA",query.get("LINEA"));
					columnTable.setColumnValue("CUENTA",query.get("CUENTA"));
					columnTable.setColumnValue("NOMBRE",query.get("NOMBRE"));
					columnTable.setColumnValue("CONCEP",query.get("CONCEP"));
					columnTable.setColumnValue("DOCUM",query.get("DOCUM"));
					columnTable.setColumnValue("DEBE",query.get("DEBE"));
					columnTable.setColumnValue("HABER",query.get("HABER"));
					// A continuation line is underlined from LINEA. An entry's first line also
					// carries FECHA and ASIENTO, so it is underlined from FECHA.
					if (nextEntryNumber==null)
						columnTable.layoutAndUnderline("LINEA","HABER");
					else columnTable.layoutAndUnderline("FECHA","HABER");
					// Null amounts are left out of the running totals.
					BigDecimal value=(BigDecimal)query.get("DEBE");
					if (value!=null) totalDebit=totalDebit.add(value);
					value=(BigDecimal)query.get("HABER");
					if (value!=null) totalCredit=totalCredit.add(value);
					if (params.getBooleanByName("OBSERV")) {
						String notes=(String)query.get("OBSERV");
						if (notes!=null)
							pendingNotes=columnTable.getCells("OBSERV",notes);
					}
					rowPrinted=true;
					query.next();
				}
				else {
					// At the end of rows nextEntryNumber is null, so currentEntry becomes null and
					// the loop condition can end. With totalling off, this branch is reached only
					// then.
					currentEntry=nextEntryNumber;
					if (params.getBooleanByName("TOTALIZAR")) {
						rowPrinted=true;
						columnTable.updateHeights();
						columnTable.addSeparator("TOTAL","HABER");
						columnTable.setColumnValue("TOTAL",
							(Object)"Total Asiento");
						columnTable.setColumnValue("DEBE",entryDebit);
						columnTable.setColumnValue("HABER",entryCredit);
						// An entry whose debit and credit totals differ is flagged on its total
						// line.
						if (entryDebit.compareTo(entryCredit)!=0)
							columnTable.setColumnValue("OBSERV",
								(Object)"### DESCUADRE ###");
						columnTable.updateHeights();
					}
				}
			}
			// The closing line shows the running totals: "Suma y Sigue" while more output remains,
			// otherwise "Total".
			if (rowPrinted) {
				columnTable.updateHeights();
				columnTable.addSeparator("OBSERV","HABER");
				if (hasPendingOutput())
					columnTable.setColumnValue("OBSERV",
						(Object)"Suma y Sigue:");
				else
					columnTable.setColumnValue("OBSERV",(Object)"Total:");
				columnTable.setColumnValue("DEBE",totalDebit);
				columnTable.setColumnValue("HABER",totalCredit);
				columnTable.updateHeights();
			}
			// Printed once, because SELECCION is cleared in params and later calls skip it. It
			// needs getMinX() of at least 10. If the last page lacks room, the next call finds
			// nothing pending and prints the summary alone on a fresh page.
			if (!hasPendingOutput() && columnTable.getMinX()>=10 &&
				params.getBooleanByName("SELECCION")) {
				rowPrinted=true;
				params.setValueByName("SELECCION",Boolean.valueOf(false));
				columnTable.updateHeights();
				columnTable.updateHeights();
				columnTable.setColumnValue("TEXTO",
					(Object)"SELECCI\u00d3N:");
				// Only the range and diary fields that are set appear; the three option lines
				// always do.
				if (!params.isNullByName("ASIENTOINI"))
					columnTable.setColumnValue("TEXTO",
						(Object)("               Asiento Inicio:  "+
						params.getValueByName("ASIENTOINI")));
				if (!params.isNullByName("ASIENTOFIN"))
					columnTable.setColumnValue("TEXTO",
						(Object)("                  Asiento Fin:  "+
						params.getValueByName("ASIENTOFIN")));
				if (!params.isNullByName("FECHAINI"))
					columnTable.setColumnValue("TEXTO",
						(Object)("                 Fecha Inicio:  "+
						params.getDate("FECHAINI").getDMY()));
				if (!params.isNullByName("FECHAFIN"))
					columnTable.setColumnValue("TEXTO",
						(Object)("                    Fecha Fin:  "+
						params.getDate("FECHAFIN").getDMY()));
				if (!params.isNullByName("NOMBRE"))
					columnTable.setColumnValue("TEXTO",
						(Object)("                  Tipo Diario:  "+
						params.getValueByName("NOMBRE")));
				columnTable.setColumnValue("TEXTO",
					(Object)("           Totalizar asientos:  "+
					(params.getBooleanByName("TOTALIZAR")?"S\u00ed":"No")));
				columnTable.setColumnValue("TEXTO",
					(Object)("Incluir observaciones apuntes:  "+
					(params.getBooleanByName("OBSERV")?"S\u00ed":"No")));
				columnTable.setColumnValue("TEXTO",
					(Object)("       Indicar tipo de diario:  "+
					(params.getBooleanByName("INDICARIO")?"S\u00ed":"No")));
				columnTable.updateHeights();
			}
			// A page on which nothing was printed returns null.
			return rowPrinted ? pageElement : null;
		}
		catch (Throwable throwable) {
			// Checked exceptions from the query calls, including the no-lines SQLException, reach
			// the caller unwrapped.
			throw sneakyThrow(throwable);
		}
	}

	// True while rows, note lines or an open entry's total are still to be printed
	private boolean hasPendingOutput() throws Exception {
		return query.hasNext() || !pendingNotes.isEmpty() ||
			(currentEntry!=null && params.getBooleanByName("TOTALIZAR"));
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(
		Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the cast is unchecked under
		// erasure. So the original throwable is thrown as it is, and the method never returns.
		throw (T)thrown;
	}
}
