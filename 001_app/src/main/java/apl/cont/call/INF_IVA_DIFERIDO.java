/*
 * Lists the invoices of one register, named by the single run() argument, found through the codes
 * of rows with TIPOFAC 'D', with each invoice's converted total and latest payment date. run()
 * closes any earlier queries, loads the surcharge flag, opens the code query and prepares the
 * detail and payment queries. next() advances through the codes, binding each one into the detail
 * query, and emits one reused row per detail record. It returns null once the codes run out.
 * close() releases all three queries and nulls them.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Informe de facturas de IVA diferido.
 */
public class INF_IVA_DIFERIDO extends SQLResultSetProcedure {
	/**
	 * True only for IVASOP when PARIVA code 1 has REQUIV false; surcharge bases are then added
	 * into each total.
	 */
	private boolean addSurcharge;
	private SQLQuery invoiceCodesQuery;
	private SQLQuery invoiceDetailsQuery;
	private SQLQuery paymentDatesQuery;
	/**
	 * One row instance is returned by every next() call, so callers must copy it before calling
	 * again.
	 */
	private final SQLRow returnRow = newReturnRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	@Override
	public void run(XArray argList) throws SQLException {
		assert argList.size() == 1;
		String registerLabel = (String) argList.get(0);
		assert registerLabel.equals("IVAREP") || registerLabel.equals("IVASOP");
		// Closing first releases queries left from an earlier run of the same instance.
		close();
		loadEquivalenceFlag(registerLabel);
		openInvoiceCodesQuery(registerLabel);
		buildInvoiceDetailsQuery(registerLabel);
		buildPaymentDatesQuery(registerLabel);
	}

	private void loadEquivalenceFlag(String registerLabel) throws SQLException {
		addSurcharge = false;
		if (registerLabel.equals("IVASOP")) {
			Statement statement = createStatement();
			ResultSet resultSet = statement.executeQuery
			   ("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
			// Reads the first row without checking next(), so a PARIVA row with CODIGO=1 must
			// exist.
			resultSet.next();
			addSurcharge = !resultSet.getBoolean("REQUIV");
			statement.close();
		}
	}

	private void openInvoiceCodesQuery(String registerLabel) {
		// substring(3) keeps the letters after "IVA", so IVAREP reads IVASREP and IVASSOP is read
		// for IVASOP.
		invoiceCodesQuery = newQuery
		       (new StringBuilder().append("SELECT CODIGO FROM IVAS")
			    .append(registerLabel.substring(3)).append
			    (" WHERE TIPOFAC='D' ORDER BY CODIGO").toString());
		invoiceCodesQuery.run();
	}

	private void buildInvoiceDetailsQuery(String registerLabel) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append
		    ("SELECT ANYO,SERIE,NUMERO,CONCOD,C.NOMBREF,");
		stringBuilder.append
		    ("FECHAREG,CAMBIO,BASERET,PORRET,BASEEX,GASTOSF");
		for (int i = 1; i <= 3; i++) {
			stringBuilder.append(",IVABIM").append(i);
			stringBuilder.append(",IVAPOR").append(i);
			stringBuilder.append(",IVAIMP").append(i);

			stringBuilder.append(",RECBIM").append(i);
			stringBuilder.append(",RECPOR").append(i);
			stringBuilder.append(",RECIMP").append(i);
		}
		stringBuilder.append(" FROM ").append(registerLabel).append
		    (",CONTACTOS C ");
		stringBuilder.append("WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		stringBuilder.append
		    ("ORDER BY DIFANYO,DIFSERIE,DIFNUMERO,SERIE,ANYO,NUMERO ");
		stringBuilder.append
		    ("INDEX DIFANYO=NULL,DIFSERIE=NULL,DIFNUMERO=NULL,SERIE=?");
		invoiceDetailsQuery = newQuery(stringBuilder.toString());
	}

	private void buildPaymentDatesQuery(String registerLabel) {
		String table;
		// IVAREP uses the COBROSIVA and COBROS tables, IVASOP uses PAGOSIVA and PAGOS.
		if (registerLabel.equals("IVAREP"))
			table = "COBRO";
		else {
			if (!registerLabel.equals("IVASOP"))
				throw new AssertionError();
			table = "PAGO";
		}
		paymentDatesQuery = newQuery
			    (new StringBuilder().append("SELECT C.FECHAPAG,C.SITUACION FROM ")
				 .append(table).append("SIVA,").append(table).append
				 ("S C WHERE ").append(table).append("=C.CODIGO ").
				 append("ORDER BY ANYO,SERIE,NUMERO ").append
				 ("INDEX ANYO=?,SERIE=?,NUMERO=?").toString());
	}

	/**
	 * Returns null when the invoice has no payments or any payment has SITUACION other than "2";
	 * otherwise returns the latest FECHAPAG.
	 */
	private XDate latestPaymentDate() {
		int seq = 1;
		// Binds the key of the current detail row, so this must run before the detail query
		// advances.
		paymentDatesQuery.set(seq++, invoiceDetailsQuery.get("ANYO"));
		paymentDatesQuery.set(seq++, invoiceDetailsQuery.get("SERIE"));
		paymentDatesQuery.set(seq++, invoiceDetailsQuery.get("NUMERO"));
		XDate latest = null;
		for (paymentDatesQuery.run(); paymentDatesQuery.hasNext();
		     paymentDatesQuery.next()) {
			if (!"2".equals
			    (paymentDatesQuery.getString("C.SITUACION")))
				return null;
			XDate payDate = paymentDatesQuery.getDate("C.FECHAPAG");
			if (latest == null || latest.compareTo(payDate) < 0)
				latest = payDate;
		}
		return latest;
	}

	/**
	 * Sums BASEEX, GASTOSF and, per non-empty slot, base, tax and surcharge amount. Example:
	 * GASTOSF 10 plus a base of 100 at 21 and a surcharge base of 100 at 5.2 gives 136.20, or
	 * 236.20 when addSurcharge is set.
	 */
	private BigDecimal computeTotal() {
		BigDecimal total = (getConvertedAmount("BASEEX").add
				    (getConvertedAmount("GASTOSF")));
		for (int i = 1; i <= 3; i++) {
			BigDecimal ivaBase = getConvertedAmount("IVABIM" + i);
			BigDecimal surchargeBase = getConvertedAmount("RECBIM" + i);
			if (ivaBase.signum() != 0 || surchargeBase.signum() != 0) {
				BigDecimal cuotaIva = getTaxAmount("IVA", i);
				BigDecimal surcharge = getTaxAmount("REC", i);
				total = total.add(ivaBase);
				total = total.add(cuotaIva);
				total = total.add(surcharge);
				if (addSurcharge)
					total = total.add(surchargeBase);
			}
		}
		return total;
	}

	/**
	 * Obtiene el importe del campo convertido con el cambio de la factura.
	 */
	private BigDecimal getConvertedAmount(String fieldName) {
		BigDecimal amount = invoiceDetailsQuery.getBigDecimal(fieldName);
		BigDecimal rate = invoiceDetailsQuery.getBigDecimal("CAMBIO");
		// A rate of one returns the stored value; otherwise the product is rounded half up to two
		// decimals.
		if (rate.compareTo(CTES.UNO) != 0)
			amount = (amount.multiply(rate).setScale
				  (2, BigDecimal.ROUND_HALF_UP));
		return amount;
	}

	private BigDecimal getTaxAmount(String prefix, int i) {
		// Without conversion the stored amount is used; otherwise it is recomputed. Example: base
		// 50, rate 2, percent 10 gives 100 × 10 / 100 = 10.00.
		if (invoiceDetailsQuery.getBigDecimal("CAMBIO").compareTo(CTES.UNO) == 0)
			return invoiceDetailsQuery.getBigDecimal(prefix + "IMP" + i);
		return getConvertedAmount(prefix + "BIM" + i)
		    .multiply(invoiceDetailsQuery.getBigDecimal(prefix + "POR" + i))
		    .divide(CTES.CIEN, 2, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public SQLRow next() {
		// Runs the detail query for successive codes until one yields rows; each code is consumed
		// once.
		for (;;) {
			if (invoiceDetailsQuery.hasNext())
				break;
			if (!invoiceCodesQuery.hasNext())
				return null;
			invoiceDetailsQuery.set(1, invoiceCodesQuery.get("CODIGO"));
			invoiceDetailsQuery.run();
			invoiceCodesQuery.next();
		}
		// NUMERO is shown as SERIE, a dot, then NUMERO.
		returnRow.set("NUMERO", (String.valueOf(invoiceDetailsQuery.get("SERIE")) + "."
					 + invoiceDetailsQuery.get("NUMERO")));
		returnRow.set("FECHA", invoiceDetailsQuery.get("FECHAREG"));
		returnRow.set("CODIGO", invoiceDetailsQuery.get("CONCOD"));
		returnRow.set("NOMBRE", invoiceDetailsQuery.get("C.NOMBREF"));
		returnRow.set("TOTAL", computeTotal());
		returnRow.set("FECHAPAG", latestPaymentDate());
		// The detail query advances only after the payment lookup has used the current row's key.
		invoiceDetailsQuery.next();
		return returnRow;
	}

	@Override
	public void close() {
		close(invoiceCodesQuery);
		invoiceCodesQuery = null;
		close(invoiceDetailsQuery);
		invoiceDetailsQuery = null;
		close(paymentDatesQuery);
		paymentDatesQuery = null;
	}

	static {
		rowType.add("NUMERO", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("TOTAL", Types.DECIMAL);
		rowType.add("FECHAPAG", Types.DATE);
	}
}
