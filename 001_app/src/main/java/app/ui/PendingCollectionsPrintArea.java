/*
 * Lays out printed pages of per-client delay totals, with optional per-collection detail rows and
 * a closing block that echoes the selection. The constructor builds the optional summary text,
 * then the shared column template, then opens the report query. Each pageAt call copies the
 * template and pulls records from that single query until the page has no room or the query ends.
 * Records with a CLIENTE value are filled through the totals column order, and records without one
 * through the detail order. The query and summaryLines are consumed across calls, so pages must be
 * requested in sequence.
 */
package app.ui;

import db.jdbc.SQLQuery;
import lib.util.TextUtil;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

@SuppressWarnings("serial")
class PendingCollectionsPrintArea extends PageSource
{
	final ArrearsReport report;
	private SQLQuery query;
        private ColumnTable layout; // template for new pages
        /**
         * Snapshots of column order taken while building the template; detailLayout stays null
         * unless DETALLAR is set.
         */
        private ArrayList totalsLayout,detailLayout;
	/**
	 * Null when SELECCION is off, and set back to null once printed so the block appears only
	 * once.
	 */
	private ArrayList summaryLines;

        PendingCollectionsPrintArea(ArrearsReport report, Rectangle size,
                Connection connection, Row selection)
        {
		super(size);
		this.report=report;
		if(selection.getBooleanByName("SELECCION"))
			buildSummary(selection);
		buildTable(selection);
                query=report.createQuery(connection,selection);
        }

	private void buildSummary(Row selection)
	{
		Object value,value2;

		summaryLines=new ArrayList();
		summaryLines.add("SELECCIÓN:");
		summaryLines.add("");
		// Each line is added only for a non-null value. Labels are padded so the colons line up in
		// the fixed-width TEXTO column.
		if(null!=(value=selection.getValueByName("CLIENTE")))
			summaryLines.add("                Cliente:  "+value+
				"  "+selection.getValueByName("CLIENTE_NOM"));
		if(null!=(value=TextUtil.toDisplayString(
			selection.getValueByName("FECHAINI"))))
			summaryLines.add("     Vencimiento Inicio:  "+value);
		if(null!=(value=TextUtil.toDisplayString(
			selection.getValueByName("FECHAFIN"))))
			summaryLines.add("        Vencimiento Fin:  "+value);
		if(null!=(value=selection.getValueByName("FORMAPAGO")))
			summaryLines.add("          Forma de Pago:  "+value+
				"  "+selection.getValueByName(
				"FORMAPAGO_NOM"));
		else
		{
			// FPAGT1 and FPAGT4 build ", Giro, Pagaré", and substring(2) trims that to "Giro,
			// Pagaré". With no box ticked, all five types are listed.
			value2="";
			if(selection.getBooleanByName("FPAGT1"))
				value2=value2+", Giro";
			if(selection.getBooleanByName("FPAGT2"))
				value2=value2+", Recibo";
			if(selection.getBooleanByName("FPAGT3"))
				value2=value2+", Reposición";
			if(selection.getBooleanByName("FPAGT4"))
				value2=value2+", Pagaré";
			if(selection.getBooleanByName("FPAGT5"))
				value2=value2+", Contado";
			if(((String)value2).length()==0)
				value2="Giro, Recibo, Reposición, Pagaré, Contado";
			else value2=((String)value2).substring(2);
			summaryLines.add("Tipos de Formas de Pago:  "+value2);
		}
		if(null!=(value=selection.getValueByName("GESTIPO")))
		{
			// Maps the codes the dialog's combo offers; any other code throws AssertionError.
			if(value.equals("#")) value="Caja";
			else if(value.equals("B")) value="Banco";
			else if(value.equals("R")) value="Cobrador";
			else if(value.equals("A")) value="Reembolso";
			else throw new AssertionError();
			summaryLines.add("           Tipo Gestión:  "+value);
		}
		if(null!=(value=selection.getValueByName("GESCODIGO")))
			summaryLines.add("                Gestión:  "+value+
				"  "+selection.getValueByName("GESNOMBRE"));
		if(null!=(value=selection.getValueByName("IMPORTEINI")))
		{
			// Uses the same 9,2 shape as the dialog's amount fields.
			value=new DecimalFormatter(9,2).format(value);
			summaryLines.add("         Importe Inicio:  "+
				value);
		}
		if(null!=(value=selection.getValueByName("IMPORTEFIN")))
		{
			value=new DecimalFormatter(9,2).format(value);
			summaryLines.add("            Importe Fin:  "+
				value);
		}
	}

	private void buildTable(Row selection)
	{
		TextFormatter clientFormat,clientAmountFormat,dayFormat;
		DecimalFormatter percentFormat;
		DateFormatter dateFormat;
		Rectangle first,middle,last;

		clientFormat=new TextFormatter(report.config.getSummaryLevel());
		clientAmountFormat=new TextFormatter(5);
		dayFormat=new TextFormatter(4);
		percentFormat=new DecimalFormatter(5,2);
		dateFormat=new DateFormatter();

		layout=new ColumnTable(getSize(),FontStyles.VAR_9_SCALED_86);
		layout.addColumn("CLIENTE","Cliente",clientFormat);
		layout.addSpacerAtEnd();
		layout.addColumn("NOMBRE","Nombre");
		layout.addSpacerAtEnd();
		layout.addColumn("V.TOTAL","Cobros",clientAmountFormat);
		layout.addSpacer(4);
		layout.addColumn("V.DESFASADOS","Desf.",clientAmountFormat);
		layout.addSpacer(4);
		layout.addColumn("V.PORCENTAJE","%",percentFormat);
		layout.addSpacerAtEnd();
		layout.addColumn("V.MEDIO","Media",dayFormat);
		layout.addSpacer(4);
		layout.addColumn("V.MINIMO","Mín.",dayFormat);
		layout.addSpacer(4);
		layout.addColumn("V.MAXIMO","Máx.",dayFormat);
		layout.addSpacerAtEnd();
		layout.addColumn("C.TOTAL","Cobros",clientAmountFormat);
		layout.addSpacer(4);
		layout.addColumn("C.DESFASADOS","Desf.",clientAmountFormat);
		layout.addSpacer(4);
		layout.addColumn("C.PORCENTAJE","%",percentFormat);
		layout.addSpacerAtEnd();
		layout.addColumn("C.MEDIO","Media",dayFormat);
		layout.addSpacer(4);
		layout.addColumn("C.MINIMO","Mín.",dayFormat);
		layout.addSpacer(4);
		layout.addColumn("C.MAXIMO","Máx.",dayFormat);
		// Captured before any detail column is added, so filling through it touches only the
		// totals columns.
		totalsLayout=layout.getColumnOrder();
		layout.fitWidth();
		if(selection.getBooleanByName("DETALLAR"))
		{
			// The detail group opens with a spacer as wide as the x position of NOMBRE, so detail
			// rows start under the name column.
			layout.addSpacer(
				layout.getColumnBounds("NOMBRE").x);
			layout.addColumn("DOCUMENTO","Documento",-2);
			layout.addSpacerAtEnd();
			layout.addColumn("FORMAPAGO","",
				new TextFormatter(2));
			layout.addSpacerAtEnd();
			layout.addColumn("F.NOMBRE","Forma Pago",-3);
			layout.addSpacerAtEnd();
			layout.addColumn("IMPORTE","Importe",
				new DecimalFormatter(9,2));
			layout.addSpacerAtEnd();
			layout.addColumn("FECHAVEN","Vencimiento",
				dateFormat);
			layout.addSpacerAtEnd();
			layout.addColumn("FECHAINI","Vto. Inicial",
				dateFormat);
			layout.addSpacerAtEnd();
			layout.addColumn("V.DIAS","Días",dayFormat);
			layout.addSpacerAtEnd();
			layout.addColumn("FECHAPAG","Fecha Pago",dateFormat);
			layout.addSpacerAtEnd();
			layout.addColumn("C.DIAS","Días",dayFormat);
			detailLayout=layout.getColumnOrder();
			layout.fitWidth();
		}
		// The TEXTO column receives the summary lines in pageAt.
		layout.addColumn("TEXTO",FontStyles.FIX_9);
		layout.fitWidth();
			// Title columns spanning the due and the paid groups
		first=layout.getColumnBounds("V.TOTAL");
		middle=layout.getColumnBounds("V.MEDIO");
		last=layout.getColumnBounds("V.MAXIMO");
		layout.addColumn("V.TITULO",first.x,
			last.x+last.width-first.x,HAlign.CENTER);
		layout.addColumn("V.TDIAS",middle.x,
			last.x+last.width-middle.x,HAlign.CENTER);
		first=layout.getColumnBounds("C.TOTAL");
		middle=layout.getColumnBounds("C.MEDIO");
		last=layout.getColumnBounds("C.MAXIMO");
		layout.addColumn("C.TITULO",first.x,
			last.x+last.width-first.x,HAlign.CENTER);
		layout.addColumn("C.TDIAS",middle.x,
			last.x+last.width-middle.x,HAlign.CENTER);

		layout.setColumnValue("V.TITULO","Desfase Vencimientos");
		layout.addUnderline("V.TITULO","V.TITULO");
		layout.setColumnValue("C.TITULO","Desfase Cobros");
		layout.addUnderline("C.TITULO","C.TITULO");
		layout.updateHeights();

		layout.setTitle("V.TOTAL","Total");
		layout.setTitle("V.DESFASADOS","Total");
		layout.setTitle("C.TOTAL","Total");
		layout.setTitle("C.DESFASADOS","Total");
		layout.setColumnValue("V.TDIAS","Días");
		layout.addUnderline("V.TDIAS","V.TDIAS");
		layout.setColumnValue("C.TDIAS","Días");
		layout.addUnderline("C.TDIAS","C.TDIAS");
		layout.updateHeights();
		layout.underlineGroup(totalsLayout);
		if(detailLayout!=null)
		{
			layout.underlineGroup(detailLayout);
			layout.updateHeights();
		}
	}

        @Override
        public PageFrame pageAt(int pageNumber)
        {
		PageFrame page;
		ColumnTable table;
		int oldY;

		page=createElement();
                table=new ColumnTable(layout);
		// The starting getMinX value is kept so the method can tell whether anything was placed on
		// this page.
		oldY=table.getMinX();
                page.addChild(table);
                while(table.getMinX()>0 && query.hasNext())
		{
				// rows without client are detail rows
			if(query.get("CLIENTE")==null)
			{
				// Detail records are filled without a room check and do not pass the break below,
				// so they follow their client row onto the same page.
				report.fillCells(query,detailLayout,table);
				query.next();
				continue;
			}
			if(detailLayout!=null && table.getMinX()<oldY)
				table.updateHeights();
			// A client row that no longer fits is left unread, so it starts the next page.
			if(table.getMinX()<1) break;
			report.fillCells(query,totalsLayout,table);
			if(detailLayout!=null && table.getMinX()>0)
				table.updateHeights();
                        query.next();
		}
		// The summary is printed only after the last record, and only when getMinX exceeds the
		// line count: ten lines need at least 11. Otherwise it waits for the next page.
		if(!query.hasNext() && summaryLines!=null &&
			table.getMinX()>summaryLines.size())
		{
			table.updateHeights();
			for(String column:(ArrayList<String>)summaryLines)
			{
				table.setColumnValue("TEXTO",column);
			}
			table.updateHeights();
			summaryLines=null;
		}
                // Returning null when getMinX is unchanged signals that nothing was added and that
                // no further page exists.
                return table.getMinX()==oldY?null:page;
        }
}
