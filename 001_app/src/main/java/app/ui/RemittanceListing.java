/*
 * Produces a remittance letter with a paged listing of its receipts. The constructor reads the
 * remittance header and the payee's bank details once, failing with SQLException if the code is
 * not found, and opens the receipt query. buildTemplate defines the column table that each page
 * copies. pageAt fills pages from the shared cursor: the letter heading on page 1, a carried total
 * on later pages, and totals, closing and signature after the last receipt. effectCount,
 * runningTotal and the cursor persist between calls, so pages must be requested in ascending order
 * starting at 1.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;

class RemittanceListing extends PageSource
{
	final RemittanceReport report;

	private Integer remittanceCode;
	private XDate referenceDate;
	private String remittanceType;
	private String payeeName;
	private String bankAccount;
	private String payeeAddress,payeeAddress2,payeePostalCode,payeeCity,payeeProvince;
	private SQLQuery receiptQuery;
	private ColumnTable listingTable;
	/**
	 * Holds the column order of the detail columns only, captured before the letter and total
	 * columns are added. It is used to underline the listing heading.
	 */
	private ArrayList rowTemplate;
	private int effectCount;
	/**
	 * Sum of the rounded amounts printed so far, carried from page to page.
	 */
	private BigDecimal runningTotal;

	RemittanceListing(RemittanceReport report,Rectangle rectangle,Connection connection,Row parameters) throws SQLException
	{
		super(rectangle);
		this.report=report;
		remittanceCode=(Integer)parameters.getValueByName("CODIGO");

		//Prepare the table settings.
		buildTemplate();

		//Prepare the report queries
		PreparedStatement statement1=connection.prepareStatement("SELECT SHARED FECHA,TIPO,C.NOMBREF,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,C.CPOSTAL,C.DOMICILIO,C.DOMICILIO2,C.POBLACION,C.PROVINCIA FROM REMESAS,BANCOS B,CONTACTOS C WHERE CODIGO=? AND BANCO=B.CODIGO AND B.TIPO=C.TIPO AND B.CODIGO=C.CODIGO");
		try
		{
			statement1.setObject(1,remittanceCode);
			ResultSet results=statement1.executeQuery();
			if(results.next())
			{
				referenceDate=new XDate(results.getDate("FECHA"));
				remittanceType=results.getString("TIPO");
				payeeName=results.getString("C.NOMBREF");

				StringBuilder accountBuffer=new StringBuilder();
				accountBuffer.append(results.getString("B.ENTIDAD"));
				accountBuffer.append('-');
				accountBuffer.append(results.getString("B.SUCURSAL"));
				accountBuffer.append('-');
				accountBuffer.append(results.getString("B.DCONTROL"));
				accountBuffer.append('-');
				accountBuffer.append(results.getString("B.NCUENTA"));
				bankAccount=accountBuffer.toString();

				payeePostalCode=results.getString("C.CPOSTAL");
				payeeAddress=results.getString("C.DOMICILIO");
				payeeAddress2=results.getString("C.DOMICILIO2");
				payeeCity=results.getString("C.POBLACION");
				payeeProvince=results.getString("C.PROVINCIA");
			}
			else throw new SQLException("No se ha encontrado la remesa.");
		}
		finally
		{
			// Closing in finally releases the header statement whether or not the remittance was
			// found.
			statement1.close();
		}

		// Receipts of this remittance ordered by due date. The cursor stays open across pageAt
		// calls.
		receiptQuery=new SQLQuery(connection,"SELECT FECHAVEN,C.DOCUMENTO,CLIENTE,N.NOMBREF,N.POBLACION,C.CAMBIO,C.IMPORTE,CC.ENTIDAD,CC.SUCURSAL,CC.DCONTROL,CC.CUENTA FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN CC WHERE COBRO=C.CODIGO AND CLIENTE=L.CODIGO AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO AND L.CODIGO*=CC.CLIENTE AND L.CUEBAN*=CC.CODIGO ORDER BY REMESA,FECHAVEN INDEX REMESA=?");
		receiptQuery.set(1,remittanceCode);
		receiptQuery.run();

		effectCount=0;
		runningTotal=BigDecimal.valueOf(0);
	}

	private void buildTemplate()
	{
		//Compose a string of nines as long as the summary level.
		StringBuilder clientFill=new StringBuilder();
		for(int k=0;k<report.letterData.getSummaryLevel();k++)
			clientFill.append('9');

		listingTable=new ColumnTable(getSize(),FontStyles.VAR_9_SCALED_80);
		listingTable.addColumn("FECHAVEN","Vencimiento",new DateFormatter());
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("DOCUMENTO","Documento",-2);
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("DIAS","Días",new IntegerFormatter(4));
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("CLIENTE",new IntegerFormatter(report.letterData.getSummaryLevel()));
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("NOMBRE","Librado",-4);
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("POBLACION","Población",-3);
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("CUENTA","Cuenta",-3);
		listingTable.addSpacerAtEnd();
		listingTable.addColumn("IMPORTE","Importe",new DecimalFormatter(10,2));
		rowTemplate=listingTable.getColumnOrder();
		listingTable.fitWidth();
		listingTable.addColumn("TEXTO",FontStyles.VAR_10,-1);

		listingTable.fitWidth();
		listingTable.addColumn("CARTA",FontStyles.FIX_9,-1);

		listingTable.fitWidth();
		listingTable.addColumn("TXTIZQ",FontStyles.VAR_10,-1);
		listingTable.addColumn("TXTDER",FontStyles.VAR_10,-1,HAlign.CENTER);

		listingTable.fitWidth();
		listingTable.addColumn("TOTAL",-1,HAlign.RIGHT);
		// TOTAL is laid out from 0 to the left edge of IMPORTE, so each total label sits directly
		// left of the amount it describes.
		listingTable.layoutColumns(0,listingTable.getColumnBounds("IMPORTE").x);
		listingTable.addColumn("FIRMA",FontStyles.FIX_9,-1,HAlign.CENTER);

		listingTable.fitWidth(listingTable.getColumnBounds("TXTDER"));
	}

	@Override
	public PageFrame pageAt(int pageNumber)
	{
		// Returning null ends the report. This applies to page 1 too when the remittance has no
		// receipts.
		try
		{
			//No more receipts to list.
			if(!receiptQuery.hasNext()) return null;

			PageFrame frame=createElement();
			// Each page works on its own copy of the template, leaving listingTable unchanged for
			// later pages.
			ColumnTable listing=new ColumnTable(listingTable);
			frame.addChild(listing);

			//First page: print the letter heading.
			if(pageNumber==1)
			{
				listing.setColumnValue("TEXTO",report.letterData.getAddress());
				if(report.letterData.getAddress2()!=null) listing.setColumnValue("TEXTO",report.letterData.getAddress2());

				listing.setColumnText("TEXTO",report.letterData.getPostalCode()+"  ");
				listing.setColumnValue("TEXTO",report.letterData.getCity());
				listing.setColumnValue("TEXTO",report.letterData.getProvince());
				if(report.letterData.getPhones()!=null) listing.setColumnValue("TEXTO",report.letterData.getPhones());
				listing.updateHeights();

				listing.updateHeights();

				//Date on the left, payee address on the right.
				listing.clearColumn("TXTIZQ");
				listing.setColumnValue("TXTIZQ",referenceDate.getTextoFormal());

				listing.setColumnValue("TXTDER",payeeName);
				listing.setColumnValue("TXTDER",payeeAddress);

				if(payeeAddress2!=null) listing.setColumnValue("TXTDER",payeeAddress2);
				listing.setColumnText("TXTDER",payeePostalCode+"  ");
				listing.setColumnValue("TXTDER",payeeCity);
				listing.setColumnValue("TXTDER",payeeProvince);

				listing.updateHeights();
				listing.updateHeights();
				listing.updateHeights();

				String remittanceTypeSpanish=null;
				// Only types C and D are accepted. Any other type throws SQLException, which
				// reaches the caller unchecked through rethrow.
				if(remittanceType.equals("C")) remittanceTypeSpanish="cobro";
				else if(remittanceType.equals("D")) remittanceTypeSpanish="descuento";
				else throw new SQLException("Tipo de remesa erróneo.");

				//Split the letter text into the lines of the column.
				LinkedList lines=listing.getCells("CARTA","    Relación de efectos remitidos a "+payeeName+" para su "+remittanceTypeSpanish+" en líquido en la cuenta del beneficiario  "+bankAccount);
				Iterator iterator=lines.iterator();
				while(iterator.hasNext()) listing.setColumnValue("CARTA",iterator.next());
				listing.updateHeights();
				listing.updateHeights();
				listing.updateHeights();

				listing.setColumnValue("CARTA","    Nº Remesa:  "+remittanceCode);
				listing.updateHeights();
			}

			//Start the listing.
			listing.updateHeights();
			listing.underlineGroup(rowTemplate);

			//For second and later pages, carry total sumed.
			if(pageNumber>1)
			{
				// Later pages open with the total carried from earlier pages.
				listing.setColumnValue("TOTAL","Suma Anterior:  ");
				listing.setColumnValue("IMPORTE",runningTotal);
				listing.updateHeights();
			}

			//Until running out of effects to print or detect a full table.
			while(((listing.getMinX()>7)&&receiptQuery.hasNext())||((listing.getMinX()>3)&&receiptQuery.hasRowAfter()))
			{
				//Compute a receipt row pieces of data.
				BigDecimal amount=receiptQuery.getBigDecimal("C.CAMBIO").multiply(receiptQuery.getBigDecimal("C.IMPORTE")).setScale(2,RoundingMode.HALF_UP);
				// Rows are added while getMinX() exceeds 7 and a receipt remains, or exceeds 3
				// while hasRowAfter() holds. Each amount is CAMBIO times IMPORTE rounded half up
				// to two places, e.g. 1.5 × 10.003 = 15.0045 → 15.00. The total adds these rounded
				// values, so it matches the printed column.
				effectCount++;
				runningTotal=runningTotal.add(amount);

				XDate dueDate=receiptQuery.getDate("FECHAVEN");
				// Days run from the remittance date to the due date, positive when the receipt
				// falls due later. For example, reference day 10 gives 15 for a due day of 25 and
				// −5 for a due day of 5.
				int diff=(referenceDate.compareTo(dueDate)<0)?XDate.getElapsedDays(referenceDate,dueDate):-XDate.getElapsedDays(dueDate,referenceDate);

				String amountComb=receiptQuery.getString("CC.ENTIDAD");
				// Without a bank entity the account cell gets null; otherwise the four parts are
				// joined with hyphens.
				if(amountComb!=null)
					amountComb+="-"+receiptQuery.getString("CC.SUCURSAL")+"-"+receiptQuery.getString("CC.DCONTROL")+"-"+receiptQuery.getString("CC.CUENTA");

				listing.setColumnValue("FECHAVEN",dueDate);
				listing.setColumnValue("DOCUMENTO",receiptQuery.get("C.DOCUMENTO"));
				listing.setColumnValue("DIAS",diff);
				listing.setColumnValue("CLIENTE",receiptQuery.get("CLIENTE"));
				listing.setColumnValue("NOMBRE",receiptQuery.get("N.NOMBREF"));
				listing.setColumnValue("POBLACION",receiptQuery.get("N.POBLACION"));
				listing.setColumnValue("CUENTA",amountComb);
				listing.setColumnValue("IMPORTE",amount);
				listing.layoutAndUnderline("FECHAVEN","IMPORTE");

				// Advancing after the row is written makes the loop test and the final hasNext
				// refer to the next receipt.
				receiptQuery.next();
			}

			listing.updateHeights();
			listing.addSeparator("FECHAVEN","IMPORTE");
			// A receipt still pending means the loop stopped for lack of room, not for lack of
			// data.
			if(receiptQuery.hasNext())
			{
				//Full table: carry the total to the next page.
				listing.setColumnValue("TOTAL","Suma y Sigue:  ");
				listing.setColumnValue("IMPORTE",runningTotal);
				listing.updateHeights();
			}
			else
			{
				//Complete the last page.
				listing.setColumnValue("TOTAL","Número de Efectos:  "+effectCount+"                Total Importes:  ");
				listing.setColumnValue("IMPORTE",runningTotal);
				listing.updateHeights();
				listing.updateHeights();

				listing.setColumnValue("CARTA","    Sin otro particular, les saludamos atentamente");
				listing.updateHeights();
				listing.updateHeights();

				// The signature block is the company name followed by the P.P. line.
				listing.setColumnValue("FIRMA",report.letterData.getCompanyName());
				listing.setColumnValue("FIRMA","P.P.");
				listing.updateHeights();
			}
			return frame;
		}
		catch(SQLException exception)
		{
			throw rethrow(exception);
		}
	}

	//Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
