/*
 * Builds and runs the filtered query behind the collections listing, and turns its columns into
 * display text. The constructor prepares a client-type filter panel and opens a filter dialog on
 * this report. createPage and createExport hand the chosen filter Row to a page source and a row
 * source, each of which receives this report. buildQuery reads every filter from that Row and
 * appends SQL text and a matching list of bound values in one pass, then binds and runs the query.
 * statusLabel, collectedAmount and managementLabel decode the SITUACION, IMPORTE/CAMBIO and
 * GESTIPO columns of its rows.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class CollectionsReport extends ReportBase {
	AccountingParams owner;
	/**
	 * Client-type selection, used by buildQuery only when no single client is filtered.
	 */
	TypeFilterPanel clientTypes;

	public CollectionsReport(Application application, AccountingParams owner) {
		super(application, "Listado de Cobros");
		this.owner = owner;
		clientTypes = new TypeFilterPanel(application);
		clientTypes.removeRow(15);
		clientTypes.setValue("TIPOSCLI");
		new ReceivablesFilterDialog(this);
	}

	@Override
	public PageSource createPage(Rectangle rectangle, Connection connection, Row record) throws SQLException {
		return new ReceivablesTotalsReport(this, rectangle, connection, record);
	}

	@Override
	public RowSource createExport(PrintContext printContext, Connection connection, Row record)
			throws IOException, SQLException {
		return new ReceivablesRowSource(this, printContext, connection, record);
	}

	/**
	 * Every "?" appended to builder must have its value added to parameters in the same order,
	 * because the final binding walks parameters in sequence after the two client-type values.
	 * Throws SQLException when ORDENACION is neither "C" nor "F".
	 */
	SQLQuery buildQuery(Connection connection, Row record) throws SQLException {
		boolean pending = record.getBooleanByName("PENDIENTE");
		boolean unpaid = record.getBooleanByName("IMPAGADO");
		boolean remitted = record.getBooleanByName("REMESADO");
		boolean paid = record.getBooleanByName("PAGADO");
		Object client = record.getValueByName("CLIENTE");
		Object representative = record.getValueByName("REPRESENTANTE");
		Object dueFrom = record.getValueByName("FVENINI");
		Object dueTo = record.getValueByName("FVENFIN");
		Object orderBy = record.getValueByName("ORDENACION");
		// Stays null whenever a client is given, so the client-type join, its WHERE term and its
		// two leading bindings are all left out.
		ArrayList clientTypeList = null;
		if (client == null) {
			clientTypeList = clientTypes.getItems();
		}
		StringBuilder builder = new StringBuilder();
		ArrayList parameters = new ArrayList();
		builder.append("SELECT CLIENTE,C.NOMBREF,TG.NOMBREF,FECHAVEN,");
		builder.append("CAMBIO,IMPORTE,GESTIPO,GESCODIGO,FORMAPAGO,");
		builder.append("F.NOMBRE,DOCUMENTO,FECHADOC,FECHAPAG,SITUACION,");
		builder.append("IMPAGADO,IMPAGASTO,R.REMESA,I.FECHAREG");
		if (record.getBooleanByName("OBSERV")) {
			builder.append(",OBSERV");
		}
		builder.append(" FROM COBROS,COBROSREM R,CLIENTES L,CONTACTOS C,");
		builder.append("CONTACTOS TG,FORMASPAGO F,COBROSIVA CI,IVAREP I");
		// These two placeholders come before any WHERE placeholder, which is why they are bound to
		// positions 1 and 2 below.
		if (clientTypeList != null) {
			builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		}
		// *= is the outer-join form, so a collection with no COBROSREM or COBROSIVA row is still
		// listed.
		builder.append(" WHERE CODIGO*=R.COBRO AND CLIENTE=L.CODIGO ");
		builder.append("AND L.TIPO=C.TIPO AND L.CODIGO=C.CODIGO ");
		builder.append("AND GESTIPO=TG.TIPO AND GESCODIGO=TG.CODIGO ");
		builder.append("AND FORMAPAGO=F.CODIGO AND GRUPO=NULL ");
		builder.append("AND CODIGO*=CI.COBRO AND CI.ANYO=I.ANYO ");
		builder.append("AND CI.SERIE=I.SERIE AND CI.NUMERO=I.NUMERO");
		if (clientTypeList != null) {
			builder.append(" AND TIPOS_COMPROBAR");
		}
		if (client != null) {
			builder.append(" AND CLIENTE=?");
			parameters.add(client);
		}
		if (representative != null) {
			builder.append(" AND L.REPRESENTANTE=?");
			parameters.add(representative);
		}
		if (dueFrom != null) {
			builder.append(" AND FECHAVEN>=?");
			parameters.add(dueFrom);
		}
		if (dueTo != null) {
			builder.append(" AND FECHAVEN<=?");
			parameters.add(dueTo);
		}
		// Checked situations are joined with OR, and AND binds tighter than OR. So pending plus
		// paid yields AND (SITUACION='0' AND IMPAGADO=NULL OR SITUACION='2'). With nothing
		// checked, every situation except '3' is listed.
		ArrayList conditions = new ArrayList();
		if (pending) {
			conditions.add("SITUACION='0' AND IMPAGADO=NULL");
		}
		if (unpaid) {
			conditions.add("SITUACION='0' AND IMPAGADO<>NULL");
		}
		if (remitted) {
			conditions.add("SITUACION='1'");
		}
		if (paid) {
			conditions.add("SITUACION='2'");
		}
		if (conditions.isEmpty()) {
			builder.append(" AND SITUACION<>'3'");
		} else {
			builder.append(" AND (" + (String) conditions.get(0));
			for (int i = 1; i < conditions.size(); ++i) {
				builder.append(" OR " + (String) conditions.get(i));
			}
			builder.append(")");
		}
		// A specific payment form overrides the FPAGT1 to FPAGT5 type checkboxes. With FPAGT2 and
		// FPAGT4 checked, the text becomes AND (F.TIPO=2 OR F.TIPO=4), with the numbers written
		// inline rather than bound.
		Object paymentForm;
		if ((paymentForm = record.getValueByName("FORMAPAGO")) != null) {
			builder.append(" AND FORMAPAGO=?");
			parameters.add(paymentForm);
		} else {
			ArrayList typeCodes = new ArrayList();
			for (int i = 1; i <= 5; ++i) {
				if (record.getBooleanByName("FPAGT" + i)) {
					typeCodes.add(Integer.valueOf(i));
				}
			}
			if (typeCodes.size() > 0) {
				builder.append(" AND (F.TIPO=" + typeCodes.get(0));
				for (int i = 1; i < typeCodes.size(); ++i) {
					builder.append(" OR F.TIPO=" + typeCodes.get(i));
				}
				builder.append(")");
			}
		}
		Object managementType;
		if ((managementType = record.getValueByName("GESTIPO")) != null) {
			// The value "#" selects collections with no management type, which are the rows
			// managementLabel shows as Caja.
			if (String.valueOf(managementType).equals("#")) {
				builder.append(" AND GESTIPO=NULL");
			} else {
				builder.append(" AND GESTIPO=?");
				parameters.add(managementType);
			}
			Object managementCode;
			// The management code is applied only together with a management type.
			if ((managementCode = record.getValueByName("GESCODIGO")) != null) {
				builder.append(" AND GESCODIGO=?");
				parameters.add(managementCode);
			}
		}
		Object docFrom;
		if ((docFrom = record.getValueByName("FDOCINI")) != null) {
			builder.append(" AND FECHADOC>=?");
			parameters.add(docFrom);
		}
		Object docTo;
		if ((docTo = record.getValueByName("FDOCFIN")) != null) {
			builder.append(" AND FECHADOC<=?");
			parameters.add(docTo);
		}
		Object paymentFrom;
		if ((paymentFrom = record.getValueByName("FPAGINI")) != null) {
			builder.append(" AND FECHAPAG>=?");
			parameters.add(paymentFrom);
		}
		Object paymentTo;
		if ((paymentTo = record.getValueByName("FPAGFIN")) != null) {
			builder.append(" AND FECHAPAG<=?");
			parameters.add(paymentTo);
		}
		Object ivaFrom;
		if ((ivaFrom = record.getValueByName("FIVAINI")) != null) {
			builder.append(" AND I.FECHAREG>=?");
			parameters.add(ivaFrom);
		}
		Object ivaTo;
		if ((ivaTo = record.getValueByName("FIVAFIN")) != null) {
			builder.append(" AND I.FECHAREG<=?");
			parameters.add(ivaTo);
		}
		Object amountFrom;
		// Amount bounds compare IMPORTE converted by CAMBIO, the same product collectedAmount
		// computes before rounding.
		if ((amountFrom = record.getValueByName("IMPORTEINI")) != null) {
			builder.append(" AND CAMBIO*IMPORTE>=?");
			parameters.add(amountFrom);
		}
		Object amountTo;
		if ((amountTo = record.getValueByName("IMPORTEFIN")) != null) {
			builder.append(" AND CAMBIO*IMPORTE<=?");
			parameters.add(amountTo);
		}
		// A single situation value lets the ordering use the SITUACION index
		String situation = null;
		// Only pending and/or unpaid gives '0', only remitted gives '1', and only paid gives '2'.
		// No box checked, or any other mix such as pending with paid, leaves it null, and the
		// ordering then omits SITUACION.
		if ((!pending && !unpaid) || remitted || paid) {
			if (remitted && !pending && !unpaid && !paid) {
				situation = "'1'";
			} else if (paid && !pending && !unpaid && !remitted) {
				situation = "'2'";
			}
		} else {
			situation = "'0'";
		}
		if (orderBy.equals("C")) {
			if (situation == null) {
				builder.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
			} else {
				builder.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
				builder.append(" INDEX SITUACION=" + situation);
			}
			// The INDEX clause repeats the client and due-date bounds, so their values are added
			// to parameters a second time, in the order of these placeholders.
			if (client != null) {
				if (situation == null) {
					// With no SITUACION entry the INDEX clause starts here; otherwise the existing
					// entry is continued with a comma.
					builder.append(" INDEX ");
				} else {
					builder.append(",");
				}
				builder.append("CLIENTE=?");
				parameters.add(client);
				if (dueFrom != null) {
					builder.append(",FECHAVEN>?");
					parameters.add(dueFrom);
				}
				if (dueTo != null) {
					builder.append(",FECHAVEN<?");
					parameters.add(dueTo);
				}
			}
		} else {
			if (!orderBy.equals("F")) {
				throw new SQLException();
			}
			if (situation == null) {
				builder.append(" ORDER BY FECHAVEN,CLIENTE,CODIGO");
			} else {
				builder.append(" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO");
				builder.append(" INDEX SITUACION=" + situation);
			}
			// Ordering by due date extends the INDEX clause only when a due-date bound is set. For
			// example, both bounds give FECHAVEN>?,FECHAVEN<? and add two more values.
			if (dueFrom != null || dueTo != null) {
				if (situation == null) {
					builder.append(" INDEX ");
				} else {
					builder.append(",");
				}
				if (dueFrom != null) {
					builder.append("FECHAVEN>?");
					parameters.add(dueFrom);
				}
				if (dueTo != null) {
					if (dueFrom != null) {
						builder.append(",");
					}
					builder.append("FECHAVEN<?");
					parameters.add(dueTo);
				}
			}
		}
		SQLQuery query = new SQLQuery(connection, builder.toString());
		int index = 1;
		// The client-type selection and item list fill the two FROM placeholders first.
		if (clientTypeList != null) {
			query.set(index++, clientTypes.getSelection());
			query.set(index++, clientTypeList);
		}
		for (int i = 0; i < parameters.size(); ++i) {
			query.set(index++, parameters.get(i));
		}
		// The query is returned already run, so callers read its rows directly.
		query.run();
		return query;
	}

	/**
	 * Unpaid means situation '0' with IMPAGADO set, and IMPAGASTO then marks unpaid with expenses.
	 * Any situation other than '0', '1' or '2' throws AssertionError, so rows passed here need one
	 * of those three values.
	 */
	String statusLabel(SQLQuery query, boolean abbreviated) {
		String situation = query.getString("SITUACION");
		if (situation.equals("0")) {
			if (query.get("IMPAGADO") == null) {
				return abbreviated ? "Pen" : "Pendiente";
			}
			if (query.getBoolean("IMPAGASTO")) {
				return abbreviated ? "ImG" : "Gastos Impagado";
			}
			return abbreviated ? "Imp" : "Impagado";
		} else if (situation.equals("1")) {
			return abbreviated ? "Rem" : "Remesado";
		} else if (situation.equals("2")) {
			return abbreviated ? "Pag" : "Pagado";
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * Multiplies IMPORTE by CAMBIO and rounds half-up to two decimals; for example, 12.50 × 1.166
	 * = 14.575 gives 14.58.
	 */
	public static BigDecimal collectedAmount(SQLQuery query) {
		BigDecimal exchangeRate = query.getBigDecimal("CAMBIO");
		return query.getBigDecimal("IMPORTE").multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * A null GESTIPO gives the Caja label. B, R and A give Banco, Cobrador and Reembolso, and any
	 * other code throws AssertionError.
	 */
	public static String managementLabel(SQLQuery query, boolean abbreviated) {
		String managementType = query.getString("GESTIPO");
		if (managementType == null) {
			return abbreviated ? "Caj" : "Caja";
		}
		if (managementType.equals("B")) {
			return abbreviated ? "Ban" : "Banco";
		} else if (managementType.equals("R")) {
			return abbreviated ? "Cob" : "Cobrador";
		} else if (managementType.equals("A")) {
			return abbreviated ? "Ree" : "Reembolso";
		} else {
			throw new AssertionError();
		}
	}
}
