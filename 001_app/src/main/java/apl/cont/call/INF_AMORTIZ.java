/*
 * Lists amortizable items for a report, one row per item that passes the filters. run stores the
 * filters and queries AMORTIZ for matching TIPO,CODIGO keys. next loads each item through
 * AMORTIZ_SELECT, skips items with another METODO and fills one shared result row.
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
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Informe de amortizaciones: una fila por cada elemento que cumple los filtros.
 */
public class INF_AMORTIZ extends SQLResultSetProcedure {
	private PreparedStatement stmt;
	private ResultSet rs;
	private AMORTIZ_SELECT amortizSelect;
	private Integer tipofiltro;
	private Integer metodofiltro;
	private XDate fecha1;
	private XDate fecha2;
	private String condicion;
	private final SQLRow returnRow=newReturnRow(INF_AMORTIZ.rowType);
	
	@Override
	public void run(XArray args) throws SQLException {
		Iterator it=args.iterator();
		this.tipofiltro=(Integer)it.next();
		this.metodofiltro=(Integer)it.next();
		this.fecha1=(XDate)it.next();
		this.fecha2=(XDate)it.next();
		this.condicion=(String)it.next();
		assert !it.hasNext();
	    // Releases any earlier run's statement first, so the procedure can be rerun with other
	    // filters.
	    close();
		openQuery();
	}
	
	private void openQuery() throws SQLException {
		if (amortizSelect==null) {
			amortizSelect=new AMORTIZ_SELECT();
			amortizSelect.init(this);
		}
		
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT TIPO,CODIGO FROM AMORTIZ");
		ArrayList condiciones=new ArrayList();
		if (fecha1!=null) {
			condiciones.add("FECHAADQ>=?");
		}
		if (fecha2!=null) {
			condiciones.add("FECHAADQ<=?");
		}
		// Without a caller condition only items with FECHABAJ NULL are listed. A given condition
		// replaces that rule and is spliced in as SQL text, so it can bind no parameters. The list
		// always has at least one entry, so WHERE is always emitted.
		if (this.condicion==null) {
			condiciones.add("FECHABAJ=NULL");
		} else {
			condiciones.add(this.condicion);
		}
		if (condiciones.size()>0) {
			sb.append(" WHERE ");
			sb.append((String)condiciones.get(0));
			for (int q=1; q<condiciones.size(); q++) {
				sb.append(" AND ");
				sb.append((String)condiciones.get(q));
			}
		}
		sb.append(" ORDER BY TIPO,CODIGO");
		// Parameters are bound in placeholder order, dates first and then the type for INDEX. With
		// only fecha1 and tipofiltro set, the query ends WHERE FECHAADQ>=? AND FECHABAJ=NULL ORDER
		// BY TIPO,CODIGO INDEX TIPO=?, with fecha1 as parameter 1 and tipofiltro as parameter 2.
		if (this.tipofiltro!=null) {
			sb.append(" INDEX TIPO=?");
		}
		this.stmt=prepareStatement(sb.toString());
		int cc=1;
		if (fecha1!=null) {
			this.stmt.setObject(cc++, fecha1);
		}
		if (fecha2!=null) {
			this.stmt.setObject(cc++, fecha2);
		}
		if (tipofiltro!=null) {
			this.stmt.setObject(cc++, this.tipofiltro);
		}
		this.rs=this.stmt.executeQuery();
	}
	
	@Override
	public SQLRow next() throws SQLException {
		while (this.rs.next()) {
			Integer tipo, codigo;
			tipo=(Integer)rs.getObject("TIPO");
			codigo=(Integer)rs.getObject("CODIGO");
			amortizSelect.run(tipo,codigo);
			SQLRow row=amortizSelect.next();
			// METODO is known only after AMORTIZ_SELECT loads the item, so the method filter runs
			// here and skipped items just move to the next key.
			if (this.metodofiltro!=null && !this.metodofiltro.equals(row.get("METODO"))) {
				continue;
			}
			
			BigDecimal costeini=(BigDecimal)row.get("COSTEINI");
			BigDecimal residual=(BigDecimal)row.get("RESIDUAL");
			// COSTEINI 1000 with RESIDUAL 100 gives BASE 900.
			BigDecimal base=costeini.subtract(residual);
			
			// FIN is X when FECHAFIN is set. Otherwise FIN is null and FECHAPFIN is reported as
			// the end date.
			String fin="X";
			XDate f = row.getDate("FECHAFIN");
			if (f==null) {
				fin=null;
				f = row.getDate("FECHAPFIN");
			}
			
			this.returnRow.set("TIPO", tipo);
			this.returnRow.set("CODIGO", codigo);
			this.returnRow.set("COSTEINI", costeini);
			this.returnRow.set("BASE", base);
			this.returnRow.set("COEF", row);
			this.returnRow.set("VIDAUTIL", row);
			this.returnRow.set("FECHAADQ", row);
			this.returnRow.set("FECHAFIN", f);
			this.returnRow.set("FIN", fin);
			this.returnRow.set("FECHABAJ", row);
			this.returnRow.set("MOTIVOBAJ", row);
			this.returnRow.set("ACUMULADA", row);
			this.returnRow.set("PENDIENTE", row);
			this.returnRow.set("NOMBRE", row);
			this.returnRow.set("METODO", row.get("M_NOMBRE"));
			// The same returnRow object is returned on every call, so callers must read it before
			// calling next again. A null result means no keys are left.
			return this.returnRow;
		}
		return null;
	}
	
	private static final SQLRowType rowType=new SQLRowType();
	static {
		rowType.add("TIPO", Types.INTEGER);
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("COSTEINI", Types.DECIMAL);
		rowType.add("BASE", Types.DECIMAL);
		rowType.add("COEF", Types.DECIMAL);
		rowType.add("VIDAUTIL", Types.DECIMAL);
		rowType.add("FECHAADQ", Types.DATE);
		rowType.add("FECHAFIN", Types.DATE);
		rowType.add("FIN", Types.CHAR); // X o NULL
		rowType.add("FECHABAJ", Types.DATE);
		rowType.add("MOTIVOBAJ", Types.CHAR);
		rowType.add("ACUMULADA", Types.DECIMAL);
		rowType.add("PENDIENTE", Types.DECIMAL);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("METODO", Types.CHAR);
	}

	@Override
	public void close() throws SQLException {
		close(this.stmt);
		this.stmt=null;
		this.rs=null;
		close(this.amortizSelect);
	}
}
