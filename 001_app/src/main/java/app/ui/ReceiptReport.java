/*
 * Prints receipts onto fixed page layouts, each receipt taking a group of row bands. The
 * constructor builds one query filtered by whichever optional parameters are set, runs it, and
 * keeps the statement and cursor open. Each pageAt call advances that cursor and draws every
 * receipt into context.pageCount consecutive bands, registering its code with context.app. The
 * cursor, rowCounter and context.pageLimit carry over between calls, so pages must be requested in
 * order. Once the rows run out the statement is closed, and later calls add no rows.
 */
package app.ui;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ReceiptReport extends PageSource
{
	final ReceiptPrintSettings context;
	private PreparedStatement statement;
	private ResultSet results;
	/**
	 * Counts the rows already drawn for the current receipt. Starting it at context.pageCount
	 * makes the first row of the first page fetch the first receipt.
	 */
	private int rowCounter;

	ReceiptReport(ReceiptPrintSettings context, Rectangle rectangle, Connection connection, Row parameters) throws SQLException
	{
		super(rectangle);
		this.context=context;
		rowCounter=context.pageCount;

		//Prepare receipt query.
		StringBuilder query=new StringBuilder();
		query.append("SELECT CODIGO,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,");
		query.append("CLAUSULAS,CLIENTE,CX.NOMBREF,CX.NOMBREC,CX.CPOSTAL,");
		query.append("CX.DOMICILIO,CX.DOMICILIO2,CX.POBLACION,CX.PROVINCIA,");
		query.append("CX.PAIS,M.SIMBOLO,M.NOMBRE,");
		query.append("B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA,");
		query.append("B.NOMBRE,B.DOMICILIO,B.DOMICILIO2,");
		query.append("B.CPOSTAL,B.POBLACION,B.PROVINCIA ");
		query.append("FROM RECIBOS,CLIENTES C,CONTACTOS CX,");
		query.append("MONEDAS M,CLICUBAN B ");
		query.append("WHERE CLIENTE=C.CODIGO ");
		query.append("AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO ");
		query.append("AND C.MONEDA=M.CODIGO ");
		query.append("AND CLIENTE*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");
		// Each optional filter adds one placeholder. These tests must stay in the same order as
		// the bindings below, because values are bound by position.
		if(!parameters.isNullByName("DOCUMENTO")) query.append("AND DOCUMENTO=? ");
		if(!parameters.isNullByName("ANYO")) query.append("AND ANYO=? ");
		if(!parameters.isNullByName("SERIE")) query.append("AND SERIE=? ");
		if(!parameters.isNullByName("NUMERO")) query.append("AND NUMERO=? ");

		query.append("ORDER BY CLIENTE,FECHAVEN,CODIGO");
		if(!parameters.isNullByName("CLIENTE"))
		{
			query.append(" INDEX CLIENTE=?");
			// This branch adds two placeholders, bound after CLIENTE as FECHAVEN then CODIGO. Only
			// CODIGO's nullness is tested, so FECHAVEN is bound whatever it holds.
			if(!parameters.isNullByName("CODIGO"))
				query.append(",FECHAVEN=?,CODIGO=?");
		}

		//Run the query.
		int embed=1;
		// embed is the next 1-based placeholder index and advances once per bound value. For
		// example, with only DOCUMENTO and CLIENTE set, they bind to 1 and 2.
		statement=connection.prepareStatement(query.toString());
		if(!parameters.isNullByName("DOCUMENTO"))
			statement.setObject(embed++,parameters.getValueByName("DOCUMENTO"));
		if(!parameters.isNullByName("ANYO"))
			statement.setObject(embed++,parameters.getValueByName("ANYO"));
		if(!parameters.isNullByName("SERIE"))
			statement.setObject(embed++,parameters.getValueByName("SERIE"));
		if(!parameters.isNullByName("NUMERO"))
			statement.setObject(embed++,parameters.getValueByName("NUMERO"));
		if(!parameters.isNullByName("CLIENTE"))
		{
			statement.setObject(embed++,parameters.getValueByName("CLIENTE"));
			if(!parameters.isNullByName("CODIGO"))
			{
				statement.setObject(embed++,parameters.getValueByName("FECHAVEN"));
				statement.setObject(embed++,parameters.getValueByName("CODIGO"));
			}
		}
		// The cursor stays open for pageAt, which closes it only when it runs out.
		results=statement.executeQuery();
	}

	@Override
	public PageFrame pageAt(int pageIndex)
	{
		try
		{
			// With duplex on, even page indexes return this frame empty without consuming any
			// receipt, so receipts land only on odd indexes.
			PageFrame frame=createElement();

			//If on even page and duplex enabled, leave it empty.
			if(context.layout.duplex&&(pageIndex%2)==0) return frame;

			for(int row=0;row<context.layout.rowsPerPage;row++)
			{
				//If the current receipt has used all its rows...
				if(rowCounter>=context.pageCount)
				{
					//Walk receipt listing.
					if(results==null) break;
					// At the end the cursor and statement are closed and results is nulled, so
					// every later row stops at the null check above.
					if(!results.next())
					{
						results.close();
						statement.close();
						results=null;
						break;
					}

					//Reset the receipt row counter.
					rowCounter=0;
					// pageLimit grows by one for each receipt fetched.
					context.pageLimit++;

					//Register the receipt code.
					context.app.addReceipt(results.getObject("CODIGO"));
				}

				// Example: with pageCount 2 and rowsPerPage 3, rows 0 and 1 print one receipt and
				// row 2 starts the next. Because rowCounter persists, that receipt continues on
				// the following page.
				rowCounter++;
				PagePart band=context.layout.newRowPart(row);
				frame.addChild(band);

				//Draw document code.
				drawText(band,context.layout.documentRect,results.getString("DOCUMENTO"));

				//Draw currency amount in number and words.
				drawAmount(band);
				drawAmountInWords(band);

				//Draw dates.
				drawField(band,context.layout.dateRect,"FECHADOC");
				drawField(band,context.layout.dueDateRect,"FECHAVEN");

				drawClauses(band);
				drawBankAccount(band);
				drawClientCode(band);
				drawBankAddress(band);
				drawContactAddress(band);
			}

			//Print page only if not empty.
			return frame.hasChildren()?frame:null;
		}
		catch(SQLException exception)
		{
			// rethrow lets the checked SQLException leave pageAt without a throws clause.
			throw rethrow(exception);
		}
	}

	private void drawText(PagePart band,Rectangle rectangle,String value)
	{
		final int ADJUST_Y=1;
		final int ADJUST_X=4;
		// The vertical offset is 1 plus the average of VAR_7's line and half-line heights, using
		// integer division. For example, heights 8 and 4 give 1 + 12/2 = 7.
		int adjustY=ADJUST_Y+(FontStyles.VAR_7.getLineHeight()+FontStyles.VAR_7.getHalfLineHeight())/2;

		// The label is inset 4 on each side and loses adjustY of height, so it stays inside
		// rectangle below the small placeholder caption.
		band.addChild(new TextLabel(rectangle.x+ADJUST_X,rectangle.y+adjustY,rectangle.width-(ADJUST_X*2),rectangle.height-adjustY,value,FontStyles.VAR_9,null,Color.black));
	}

	private void drawAmount(PagePart band) throws SQLException
	{
		BigDecimal value=results.getBigDecimal("IMPORTE");

		//Draw the color indicator.
		Color lineColor=(value.signum()>0)?PrintLayout.getGrayLevel88():null;
		TextLabel label1=new TextLabel(context.layout.amountRect,context.layout.amountText,FontStyles.VAR_7,lineColor,Color.black,PrintLayout.getGrayLevel50());
		label1.setAlignment(HAlign.LEFT,VerticalAlignment.TOP);
		band.addChild(label1);

		//Draw currency amount in number and symbol.
		StringBuilder amount=new StringBuilder();
		amount.append(context.layout.decimalFormat.format(value));
		amount.append(" ");
		amount.append(results.getString("M.SIMBOLO"));
		// The formatted amount and currency symbol are padded with stars to the width of
		// amountRect.
		drawText(band,context.layout.amountRect,fillWithStars(amount.toString(),context.layout.amountRect.width));
	}

	private void drawAmountInWords(PagePart band) throws SQLException
	{
		//Read amount.
		BigDecimal value=results.getBigDecimal("IMPORTE").setScale(2,RoundingMode.HALF_UP);
		// Scaling first turns 12.345 into 12.35. A negative amount is spelled from its absolute
		// value and marked only by the choice of placeholder below.
		boolean isNegative=(value.signum()<0);
		if(isNegative) value=value.negate();

		//Separate integers and decimals.
		BigDecimal integers=value.setScale(0,RoundingMode.DOWN);
		// decimals is the fractional part times AppConstants.CIEN. For 12.35 the integer part is
		// 12 and the fraction is 0.35.
		BigDecimal decimals=value.subtract(integers).multiply(AppConstants.CIEN);

		//Draw currency amount in words.
		StringBuilder amount=new StringBuilder();
		amount.append(NumberToWords.toWords(integers.intValue()));
		amount.append(' ');
		amount.append(results.getString("M.NOMBRE"));
		// A zero fraction leaves out the cents phrase entirely.
		if(decimals.signum()!=0)
		{
			amount.append(" con ");
			amount.append(NumberToWords.toWords(decimals.intValue()));
			amount.append(" céntimos");
		}

		//Draw the placeholder text.
		String placeholder=isNegative?context.layout.amountWordsNumText:context.layout.amountWordsText;
		TextLabel label1=new TextLabel(context.layout.amountWordsRect,placeholder,FontStyles.VAR_7,null,Color.black,PrintLayout.getGrayLevel50());
		label1.setAlignment(HAlign.LEFT,VerticalAlignment.TOP);
		band.addChild(label1);

		drawText(band,context.layout.amountWordsRect,fillWithStars(amount.toString(),context.layout.amountWordsRect.width));
	}

	private String fillWithStars(String value,int width)
	{
		//Measure the text width.
		double actual=FontStyles.VAR_9.measure(value);
		// Text that is already as wide as width, or wider, is returned without stars.
		if(actual<width)
		{
			//Compute how many stars fit.
			int starCount=(int)(10*(width-actual)/FontStyles.VAR_9.measure("********************"));

			//Compose therefore the leading and trailing stars.
			StringBuilder buffer=new StringBuilder();
			// The star count is the free width divided by twice one star's width, since the
			// twenty-star sample is measured and divided by ten. Example: width 100, text 60,
			// sample 40 gives 10 stars on each side, filling the 40 free units.
			for(int k=0;k<starCount;k++) buffer.append('*');
			buffer.append(' ');
			buffer.append(value);
			buffer.append(' ');
			for(int k=0;k<starCount;k++) buffer.append('*');
			return buffer.toString();
		}
		else return value;
	}

	private void drawField(PagePart band,Rectangle rectangle,String index) throws SQLException
	{
		// Formats the named column with layout.dateFormat; it serves both the document date and
		// the due date.
		drawText(band,rectangle,context.layout.dateFormat.format(results.getObject(index)));
	}

	private void drawClauses(PagePart band) throws SQLException
	{
		if(context.layout.clausesRect==null) return;
		else
		{
			String value=results.getString("CLAUSULAS");
			// A null CLAUSULAS falls back to clausesVText. When that is null too, nothing is
			// drawn.
			if(value==null) value=context.layout.clausesVText;
			if(value!=null) drawText(band,context.layout.clausesRect,value);
		}
	}

	private void drawBankAccount(PagePart band) throws SQLException
	{
		if(context.layout.accountRect==null) return;
		else
		{
			String account=results.getString("B.ENTIDAD");
			String office=results.getString("B.SUCURSAL");
			String control=results.getString("B.DCONTROL");
			String number=results.getString("B.CUENTA");

			// The account prints only when all four parts are present, joined by hyphens.
			if(account!=null&&office!=null&&control!=null&&number!=null)
			{
				StringBuilder buffer=new StringBuilder();
				buffer.append(account);
				buffer.append('-');
				buffer.append(office);
				buffer.append('-');
				buffer.append(control);
				buffer.append('-');
				buffer.append(number);
				drawText(band,context.layout.accountRect,buffer.toString());
			}
		}
	}

	private void drawClientCode(PagePart band) throws SQLException
	{
		if(context.layout.clientRect==null) return;
		else drawText(band,context.layout.clientRect,results.getObject("CLIENTE").toString());
	}

	private void drawBankAddress(PagePart band) throws SQLException
	{
		String name=results.getString("B.NOMBRE");
		// A missing bank name suppresses the whole bank address block.
		if(name==null) return;

		String address1=results.getString("B.DOMICILIO");
		String address2=results.getString("B.DOMICILIO2");
		String postal=results.getString("B.CPOSTAL");
		String city=results.getString("B.POBLACION");
		String province=results.getString("B.PROVINCIA");

		TextBlock textBlock=context.layout.headerBox.createTextBlock();
		band.addChild(textBlock);

		textBlock.addText(name);
		if(address1!=null) textBlock.addText(address1);
		if(address2!=null) textBlock.addText(address2);
		// Postal code and city share one line, two spaces apart, only when both exist; otherwise
		// whichever exists gets its own line.
		if(postal!=null&&city!=null) textBlock.addText(postal+"  "+city);
		else
		{
			if(postal!=null) textBlock.addText(postal);
			if(city!=null) textBlock.addText(city);
		}
		if(province!=null) textBlock.addText(province);
	}

	private void drawContactAddress(PagePart band) throws SQLException
	{
		String name1=results.getString("CX.NOMBREF");
		String name2=results.getString("CX.NOMBREC");
		String address1=results.getString("CX.DOMICILIO");
		String address2=results.getString("CX.DOMICILIO2");
		String postal=results.getString("CX.CPOSTAL");
		String city=results.getString("CX.POBLACION");
		String province=results.getString("CX.PROVINCIA");
		String country=results.getString("CX.PAIS");

		TextBlock textBlock=context.layout.bodyBox.createTextBlock();
		band.addChild(textBlock);

		if(name1!=null) textBlock.addText(name1);
		if(name2!=null) textBlock.addText(name2);
		if(address1!=null) textBlock.addText(address1);
		if(address2!=null) textBlock.addText(address2);
		if(postal!=null&&city!=null) textBlock.addText(postal+"  "+city);
		else
		{
			if(postal!=null) textBlock.addText(postal);
			if(city!=null) textBlock.addText(city);
		}
		// Province and country are separated by a spaced dash only when both are present; either
		// one alone is appended by itself.
		if(province!=null)
		{
			textBlock.appendText(province);
			if(country!=null) textBlock.appendText("  -  ");
		}
		if(country!=null) textBlock.appendText(country);
	}

	//Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original exception propagates unchanged. The RuntimeException
		// return type only lets callers write throw rethrow(...); nothing is ever returned.
		throw (T)thrown;
	}
}
