/*
 * Defines the pending payments report: it holds the accounting parameters and the subject
 * classification panel, and creates the options dialog. The printed pages (PendingPaymentsBand)
 * and the export (PendingPaymentsRows) both get their rows from buildQuery. buildQuery turns the
 * bound option row into one SQL statement whose placeholders are filled in the order the text is
 * built. The statement ends with an INDEX clause on SITUACION='0' plus key bounds taken from the
 * chosen ordering.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Report showing pending payments.
 *
 */
public class PendingPaymentsReport extends ReportBase
{
  AccountingParams params;
  TypeFilterPanel subjectClassPanel;


  /**
   * Creates a new <code>PendingPaymentsReport</code>.
   */
  public PendingPaymentsReport(Application mainFrame, AccountingParams link)
  {
    super(mainFrame, "Listado de Pagos Pendientes");
    params = link;

    // The classification panel starts on TIPOSCLI; PendingPaymentsSubjectTypeListener switches it
    // to TIPOSPRO or TIPOSACR once a subject type is chosen.
    subjectClassPanel = new TypeFilterPanel(mainFrame);
    subjectClassPanel.removeRow(10);
    subjectClassPanel.setValue("TIPOSCLI");

    new PendingPaymentsOptionsPanel(this);
  }

  @Override
  public PageSource createPage(Rectangle bounds, Connection conn, Row data)
    throws SQLException
  {
    return new PendingPaymentsBand(this, bounds, conn, data);
  }

  @Override
  public RowSource createExport(PrintContext cx, Connection conn, Row data)
    throws IOException, SQLException
  {
    return new PendingPaymentsRows(this, cx, conn, data);
  }


  /**
   * Placeholder order is the rule: the two TIPOS_COMPROBAR values come first, as they sit in the
   * FROM part, then args in the order appended. ORDENACION must be set, since its value is
   * compared without a null check.
   */
  final SQLQuery buildQuery(Connection conn, Row data)
    throws SQLException
  {
    Object contipValue = data.getValueByName("CONTIP");
    Object concodValue = data.getValueByName("CONCOD");
    Object fechainiValue = data.getValueByName("FECHAINI");
    Object fechafinValue = data.getValueByName("FECHAFIN");

    Object ordenValue = data.getValueByName("ORDENACION");
    Object gestipoValue = data.getValueByName("GESTIPO");
    Object gescoValue = data.getValueByName("GESCODIGO");

    String comprobarTipo = null;
    String comprobarCampo = null;
    ArrayList comprobarValues = null;
    // The classification filter applies only when no single subject code is given. A subject type
    // outside "P"/"A" adds no classification filter.
    if (concodValue == null)
    {
      if ("P".equals(contipValue))
      {
        comprobarValues = subjectClassPanel.getItems();
        comprobarTipo = "PROTIPOS";
        comprobarCampo = "PROVEEDOR";
      }
      else if ("A".equals(contipValue))
      {
        comprobarValues = subjectClassPanel.getItems();
        comprobarTipo = "ACRTIPOS";
        comprobarCampo = "ACREEDOR";
      }
    }

    ArrayList args = new ArrayList();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CONTIP,CONCOD,C.NOMBREF,CB.NOMBREF,");
    sql.append("FECHAVEN,CAMBIO,IMPORTE,BANCO,FORMAPAGO,");
    sql.append("F.NOMBRE,DOCUMENTO,FECHADOC");
    if (data.getBooleanByName("OBSERV"))
    {
      sql.append(",OBSERV");
    }
    sql.append(" FROM PAGOS,BANCOS B,CONTACTOS C,");
    sql.append("CONTACTOS CB,FORMASPAGO F");
    if (comprobarValues != null)
    {
      sql.append(",TIPOS_COMPROBAR (");
      sql.append("'"+comprobarTipo+"',");
      sql.append("'"+comprobarCampo+"',");
      sql.append("CONCOD,?,?)");
    }
    // The *= conditions are outer joins on the bank and the bank's contact, so rows with no bank
    // still appear.
    sql.append(" WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    sql.append("AND BANCO*=B.CODIGO AND FORMAPAGO=F.CODIGO ");
    sql.append("AND B.TIPO*=CB.TIPO AND B.CODIGO*=CB.CODIGO");
    if (comprobarValues != null)
    {
      sql.append(" AND TIPOS_COMPROBAR");
    }
    if (contipValue != null)
    {
      sql.append(" AND CONTIP=?");
      args.add(contipValue);
      if (concodValue != null)
      {
        sql.append(" AND CONCOD=?");
        args.add(concodValue);
      }
    }
    if (fechainiValue != null)
    {
      sql.append(" AND FECHAVEN>=?");
      args.add(fechainiValue);
    }
    if (fechafinValue != null)
    {
      sql.append(" AND FECHAVEN<=?");
      args.add(fechafinValue);
    }

    Object value;
    // A single payment form code overrides the type check boxes. Otherwise the checked indexes are
    // written as literals; Giro and Pagaré give " AND (F.TIPO=1 OR F.TIPO=4)", and none checked
    // adds no filter.
    if ((value = data.getValueByName("FORMAPAGO")) != null)
    {
      sql.append(" AND FORMAPAGO=?");
      args.add(value);
    }
    else
    {
      ArrayList codes = new ArrayList();
      for (int i = 1; i <= 5; i++)
      {
        if (data.getBooleanByName("FPAGT"+i))
        {
          codes.add(Integer.valueOf(i));
        }
      }
      if (codes.size() > 0)
      {
        sql.append(" AND (F.TIPO="+codes.get(0));
        for (int i = 1; i < codes.size(); i++)
        {
          sql.append(" OR F.TIPO="+codes.get(i));
        }
        sql.append(")");
      }
    }
 
    // With only a management type, "#" keeps rows without a bank and "B" keeps rows with one; a
    // management code filters on that bank code whatever the type.
    if (gestipoValue != null && gescoValue == null)
    {
      if (gestipoValue.equals("#"))
      {
        sql.append(" AND BANCO=NULL");
      }
      else if (gestipoValue.equals("B"))
      {
        sql.append(" AND BANCO<>NULL");
      }
      else
      {
        throw new AssertionError();
      }
    }
    else if (gescoValue != null)
    {
      sql.append(" AND BANCO=?");
      args.add(gescoValue);
    }

    if (ordenValue.equals("C"))
    {
      sql.append(" ORDER BY SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");
    }
    else if (ordenValue.equals("F"))
    {
      sql.append(" ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO");
    }
    else
    {
      throw new AssertionError();
    }
    // The INDEX clause repeats the leading filters of the chosen ordering as key bounds, so their
    // values go into args a second time. Ordering by subject with type P and code 125 adds P and
    // 125 both in WHERE and here.
    sql.append(" INDEX SITUACION='0'");
 
    if (ordenValue.equals("C"))
    {
      if (contipValue != null)
      {
        sql.append(",CONTIP=?");
        args.add(contipValue);
        if (concodValue != null)
        {
          sql.append(",CONCOD=?");
          args.add(concodValue);
          if (fechainiValue != null)
          {
            sql.append(",FECHAVEN>?");
            args.add(fechainiValue);
          }
          if (fechafinValue != null)
          {
            sql.append(",FECHAVEN<?");
            args.add(fechafinValue);
          }
        }
      }
    }
    else if (ordenValue.equals("F"))
    {
      if (fechainiValue != null)
      {
        sql.append(",FECHAVEN>?");
        args.add(fechainiValue);
      }
      if (fechafinValue != null)
      {
        sql.append(",FECHAVEN<?");
        args.add(fechafinValue);
      }
    }
    else
    {
      throw new SQLException();
    }

    // Values are bound from index 1 in order, and the query is run before it is returned, so
    // callers read it directly with hasNext, get and next.
    SQLQuery query = new SQLQuery(conn, sql.toString());
    int index = 1;
    if (comprobarValues != null)
    {
      query.set(index++, subjectClassPanel.getSelection());
      query.set(index++, comprobarValues);
    }
    for (Object arg : args)
    {
      query.set(index++, arg);
    }
    query.run();

    return query;
  }
}
