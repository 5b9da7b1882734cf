/*
 * Runs the "Listado de Pagos" report. It holds the accounting settings and the classification list
 * shared with its filter panel, creates that panel, and supplies a page source for printing and a
 * row source for export. buildQuery turns the panel's parameter row into one SQL text over PAGOS
 * and its contact, bank, payment-method and instrument tables, joins the VAT tables only when a
 * VAT date bound is set, and runs it. The label helpers turn coded columns of the current row into
 * display text for PaymentListRows.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class PaymentsReport extends ReportBase {

  AccountingParams settings;
  TypeFilterPanel typeList;

  public PaymentsReport(Application app, AccountingParams settings) {
    super(app, "Listado de Pagos");
    this.settings = settings;
    // Inicializa filtro de clasificación.
    typeList = new TypeFilterPanel(app);
    typeList.removeRow(15);
    // Inicializa panel principal
    new PaymentListPanel(this);
  }

  @Override
  public PageSource createPage(Rectangle bounds, Connection conn, Row param)
      throws SQLException {
    return new PaymentForecastReport(this, bounds, conn, param);
  }

  @Override
  public RowSource createExport(PrintContext context, Connection conn,
      Row param) throws java.io.IOException, SQLException {
    return new PaymentListRows(this, context, conn, param);
  }

  /**
   * Preconditions: ORDENACION must be "C" or "F", otherwise an SQLException is thrown, and a null
   * value makes the equals call throw NullPointerException. A management type other than "#" or
   * "B" without a code also throws SQLException.
   */
  final SQLQuery buildQuery(Connection conn, Row param) throws SQLException {
    boolean marPen = param.getBooleanByName("PENDIENTE");
    boolean marEmi = param.getBooleanByName("EMITIDO");
    boolean marPag = param.getBooleanByName("PAGADO");
    boolean joinIva = (param.getValueByName("FIVAINI") != null || param
        .getValueByName("FIVAFIN") != null);
    Object uptip = param.getValueByName("CONTIP");
    Object upcod = param.getValueByName("CONCOD");
    Object fvenin = param.getValueByName("FVENINI");
    Object fvenfn = param.getValueByName("FVENFIN");
    Object ordenacion = param.getValueByName("ORDENACION");
    Object gestip = param.getValueByName("GESTIPO");
    Object gescod = param.getValueByName("GESCODIGO");
    String tiptab = null;
    String tipfld = null;
    ArrayList tiposel = null;
    // The classification filter applies only when the subject type is "P" or "A" and no code is
    // given. For "P" this yields TIPOS_COMPROBAR('PROTIPOS','PROVEEDOR',CONCOD,?,?) in the FROM
    // clause, with its two placeholders bound just before the query runs.
    if (upcod == null && ("P".equals(uptip) || "A".equals(uptip))) {
      tiposel = typeList.getItems();
      if ("P".equals(uptip)) {
        tiptab = "PROTIPOS";
        tipfld = "PROVEEDOR";
      } else if ("A".equals(uptip)) {
        tiptab = "ACRTIPOS";
        tipfld = "ACREEDOR";
      }
    }
    // Construye parte principal de la consulta.
    StringBuilder str = new StringBuilder();
    str.append("SELECT CONTIP,CONCOD,C.NOMBREF,");
    str.append("FECHAVEN,CAMBIO,IMPORTE,");
    str.append("BANCO,CB.NOMBREF,FORMAPAGO,");
    str.append("F.NOMBRE,DOCUMENTO,FECHADOC,");
    str.append("FECHAPAG,SITUACION,");
    str.append("T.TIPO,T.SERIE,T.NUMERO");
    if (param.getBooleanByName("OBSERV"))
      str.append(",OBSERV");
    str.append(" FROM PAGOS,CONTACTOS C,BANCOS B,");
    str.append("CONTACTOS CB,FORMASPAGO F,PAGOSTAL T");
    if (joinIva) {
      str.append(",PAGOSIVA P,IVASOP I");
    }
    if (tiposel != null) {
      str.append(",TIPOS_COMPROBAR (");
      str.append("'" + tiptab + "',");
      str.append("'" + tipfld + "',");
      str.append("CONCOD,?,?)");
    }
    str.append(" WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO");
    str.append(" AND FORMAPAGO=F.CODIGO AND BANCO*=B.CODIGO");
    str.append(" AND B.TIPO*=CB.TIPO AND B.CODIGO*=CB.CODIGO");
    str.append(" AND CODIGO*=T.PAGO");
    if (joinIva) {
      str.append(" AND CODIGO*=P.PAGO AND P.ANYO=I.ANYO");
      str.append(" AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO");
    }
    if (tiposel != null)
      str.append(" AND TIPOS_COMPROBAR");
    // A subject code without a subject type is ignored, because the code condition is nested
    // inside the type check.
    if (uptip != null) {
      str.append(" AND CONTIP='" + uptip + "'");
      if (upcod != null)
        str.append(" AND CONCOD=" + upcod);
    }
    if (fvenin != null)
      str.append(" AND FECHAVEN>='" + fvenin + "'");
    if (fvenfn != null)
      str.append(" AND FECHAVEN<='" + fvenfn + "'");
    // Filtra situación.
    ArrayList unions = new ArrayList();
    if (marPen)
      unions.add("SITUACION='0'");
    if (marEmi)
      unions.add("SITUACION='1'");
    if (marPag)
      unions.add("SITUACION='2'");
    if (unions.size() > 0) {
      str.append(" AND (" + unions.get(0));
      for (int i = 1; i < unions.size(); i++) {
        str.append(" OR " + unions.get(i));
      }
      str.append(")");
    }
    // Filtra tipos de forma de pago.
    Object fpcod = param.getValueByName("FORMAPAGO");
    // A specific payment method code overrides the type check boxes. Otherwise FPAGT1 and FPAGT4
    // checked give " AND (F.TIPO=1 OR F.TIPO=4)".
    if (fpcod != null) {
      str.append(" AND FORMAPAGO=" + fpcod);
    } else {
      ArrayList fptypes = new ArrayList();
      for (int i = 1; i <= 5; i++) {
        if (param.getBooleanByName("FPAGT" + i)) {
          fptypes.add(Integer.valueOf(i));
        }
      }
      if (fptypes.size() > 0) {
        str.append(" AND (F.TIPO=" + fptypes.get(0));
        for (int i = 1; i < fptypes.size(); i++) {
          str.append(" OR F.TIPO=" + fptypes.get(i));
        }
        str.append(")");
      }
    }
    // Filtra gestión.
    if (gestip != null && gescod == null) {
      if (gestip.equals("#")) {
        str.append(" AND BANCO=NULL");
      } else if (gestip.equals("B")) {
        str.append(" AND BANCO<>NULL");
      } else {
        throw new SQLException();
      }
    } else if (gescod != null) {
      str.append(" AND BANCO=" + gescod);
    }
    // Filtra fechas del documento.
    Object datum = param.getValueByName("FDOCINI");
    if (datum != null)
      str.append(" AND FECHADOC>='" + datum + "'");
    datum = param.getValueByName("FDOCFIN");
    if (datum != null)
      str.append(" AND FECHADOC<='" + datum + "'");
    // Filtra fechas de pago.
    datum = param.getValueByName("FPAGINI");
    if (datum != null)
      str.append(" AND FECHAPAG>='" + datum + "'");
    datum = param.getValueByName("FPAGFIN");
    if (datum != null)
      str.append(" AND FECHAPAG<='" + datum + "'");
    // Filtra fechas de registro de IVA.
    datum = param.getValueByName("FIVAINI");
    if (datum != null)
      str.append(" AND I.FECHAREG>='" + datum + "'");
    datum = param.getValueByName("FIVAFIN");
    if (datum != null)
      str.append(" AND I.FECHAREG<='" + datum + "'");
    // Filtra importes.
    datum = param.getValueByName("IMPORTEINI");
    // Amount bounds compare against the product CAMBIO*IMPORTE; for example, CAMBIO 2 and IMPORTE
    // 50 are tested as 100.
    if (datum != null)
      str.append(" AND CAMBIO*IMPORTE>=" + datum);
    datum = param.getValueByName("IMPORTEFIN");
    if (datum != null)
      str.append(" AND CAMBIO*IMPORTE<=" + datum);
    // Define ordenación.
    String situacion = null;
    // situacion is set only when exactly one status is checked. For example, only Emitido gives
    // "'1'", which then leads the ORDER BY and opens the INDEX clause.
    if (marPen && !marEmi && !marPag)
      situacion = "'0'";
    else if (marEmi && !marPen && !marPag)
      situacion = "'1'";
    else if (marPag && !marPen && !marEmi)
      situacion = "'2'";
    if (ordenacion.equals("C")) {
      if (situacion == null)
        str.append(" ORDER BY CONTIP,CONCOD,FECHAVEN,CODIGO");
      else {
        str.append(" ORDER BY SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");
        str.append(" INDEX SITUACION=" + situacion);
      }
      if (uptip != null) {
        // Picks the separator so that only one INDEX keyword is written. With status "'1'" and
        // type "P" the tail becomes " INDEX SITUACION='1',CONTIP='P'"; without a status it becomes
        // " INDEX CONTIP='P'".
        if (situacion == null)
          str.append(" INDEX ");
        else
          str.append(",");
        str.append("CONTIP='" + uptip + "'");
        if (upcod != null) {
          str.append(",CONCOD=" + upcod);
          // The due-date entries here use strict > and <, while the WHERE clause above uses >= and
          // <=.
          if (fvenin != null)
            str.append(",FECHAVEN>'" + fvenin + "'");
          if (fvenfn != null)
            str.append(",FECHAVEN<'" + fvenfn + "'");
        }
      }
    } else if (ordenacion.equals("F")) {
      if (situacion == null)
        str.append(" ORDER BY FECHAVEN,CONTIP,CONCOD,CODIGO");
      else {
        str.append(" ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO");
        str.append(" INDEX SITUACION=" + situacion);
      }
      // Under date ordering, the due-date bounds go into the INDEX clause whenever either one is
      // set, whatever the subject filter.
      if (fvenin != null || fvenfn != null) {
        if (situacion == null)
          str.append(" INDEX ");
        else
          str.append(",");
        if (fvenin != null) {
          str.append("FECHAVEN>'" + fvenin + "'");
        }
        if (fvenfn != null) {
          if (fvenin != null)
            str.append(",");
          str.append("FECHAVEN<'" + fvenfn + "'");
        }
      }
    } else {
      throw new SQLException();
    }
    // Ejecuta consulta.
    SQLQuery query = new SQLQuery(conn, str.toString());
    // The only placeholders in the text are the two from TIPOS_COMPROBAR, so they are bound only
    // when that function was added: first the list's selection, then its items.
    if (tiposel != null) {
      query.set(1, typeList.getSelection());
      query.set(2, tiposel);
    }
    query.run();
    // Retorna resultado.
    return query;
  }

  /**
   * Maps SITUACION '0', '1' and '2' to their labels, or to three-letter forms when brief is true;
   * any other code gives "?", and a null SITUACION makes situ.equals throw NullPointerException.
   */
  String situationLabel(SQLQuery query, boolean brief) {
    String situ = query.getString("SITUACION");
    if (situ.equals("0"))
      return (brief ? "Pen" : "Pendiente");
    if (situ.equals("1"))
      return (brief ? "Emi" : "Emitido");
    if (situ.equals("2"))
      return (brief ? "Pag" : "Pagado");
    return "?";
  }

  /**
   * A payment without BANCO shows as "Caja", matching the "#" management type; otherwise the
   * bank's contact name from CB is used.
   */
  public static String bankLabel(SQLQuery query) {
    if (query.get("BANCO") == null)
      return "Caja";
    return query.getString("CB.NOMBREF");
  }

  /**
   * Returns null when the row has no T.TIPO. Otherwise, TIPO "C" with SERIE A and NUMERO 12 gives
   * "Cheque:  A - 12", and an unknown type gives "?:  A - 12".
   */
  String instrumentLabel(SQLQuery query) {
    String str = query.getString("T.TIPO");
    if (str != null) {
      String typName = "?";
      if (str.equals("C"))
        typName = "Cheque";
      else if (str.equals("P"))
        typName = "Pagaré";
      str = typName + ":  " + query.get("T.SERIE") + " - " + query.get("T.NUMERO");
    }
    return str;
  }
}
