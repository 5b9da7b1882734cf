/*
 * Defines the contacts listing report. It holds the accounting model, the groupByType switch and
 * the classification panel, creates its parameter dialog, and supplies the printed page source,
 * the text page and the export writer. buildQuery turns the bound parameters into one SQL SELECT
 * that both ContactReportPages and ContactReportRows read, so the columns it selects must cover
 * every name those readers request.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

public class ContactsReport extends ReportBase
{
  AccountingParams model;
  /**
   * When true, the type-group and representative controls appear in the dialog, and the matching
   * columns appear in the query and the export.
   */
  boolean groupByType;

  TypeFilterPanel classification;


  public ContactsReport (Application a, AccountingParams model, boolean groupByType)
  {
    super (a, "Listado de Contactos");

    this.model = model;
    this.groupByType = groupByType;

    classification = new TypeFilterPanel (a);
    classification.removeRow (7);
    // Preselects the clients classification, the same value ContactTypeListener sets for type C.
    classification.setValue ("TIPOSCLI");

    // The dialog keeps this report in its own field; no reference to the dialog is kept here.
    new ContactListParamsPanel (this);
  }


  @Override
  public PageSource createPage (Rectangle areaPaint, Connection dbCon, Row params)
  {
    return new ContactReportPages (this, areaPaint, dbCon, params);
  }

  @Override
  public PageSource createTextPage (Rectangle areaPaint, Connection dbCon, Row params)
  {
    String title;
    // CONTIP must start with one of the seven letters the type combo offers, and any other letter
    // throws AssertionError; for example, C gives the clients listing title.
    switch (params.getStringByName ("CONTIP").charAt (0))
    {
      case 'A':
        title = "Listado de Acreedores";
        break;
      case 'B':
        title = "Listado de Bancos";
        break;
      case 'C':
        title = "Listado de Clientes";
        break;
      case 'O':
        title = "Listado de Operarios";
        break;
      case 'P':
        title = "Listado de Proveedores";
        break;
      case 'R':
        title = "Listado de Representantes";
        break;
      case 'X':
        title = "Otros Contactos";
        break;
      default:
        throw new AssertionError();
    }
    return new ReportPage (this, areaPaint, title);
  }

  @Override
  public RowSource createExport (PrintContext pc, Connection dbCon, Row params)
   throws IOException
  {
    return new ContactReportRows (this, pc, dbCon, params);
  }


  final SQLQuery buildQuery (Connection dbCon, Row params)
  {
    // Obtain the relevant parameters
    String contType = params.getStringByName ("CONTIP"),
           ordering = params.getStringByName ("ORDEN");
    Integer codeFrom = params.getInteger ("CODINI"),
            codeTo = params.getInteger ("CODFIN"),
            typeGroup = params.getInteger ("TIPOG"),
            codeRep = params.getInteger ("REPRESENTANTE"),
            codePayment = params.getInteger ("FORMAPAGO");
    String postalFrom = params.getStringByName ("CPINI"),
           postalTo = params.getStringByName ("CPFIN"),
           countryCode = params.getStringByName ("CODPAIS");
    boolean hideInactive = (Boolean) params.getValueByName ("OCULTAR");
    XDate refDate = params.getDate ("BAJAREF"),
          altaFrom = params.getDate ("ALTAINI"),
          altaTo = params.getDate ("ALTAFIN"),
          bajaFrom = params.getDate ("BAJAINI"),
          bajaTo = params.getDate ("BAJAFIN");

    // Build the query
    String tableName = null, tableTypes = null, code = null;
    // The classification panel supplies the include flag and the chosen type items; null items
    // mean no type filter and no parameters to bind.
    Boolean include = classification.getSelection ();
    ArrayList items = classification.getItems ();

    // Only clients, suppliers and creditors map to a detail table, a types table and a code. For
    // any other type tableName stays null, and the query reads CONTACTOS alone.
    boolean clients = "C".equals (contType);
    if (clients)
    {
      tableName = "CLIENTES";
      tableTypes = "CLITIPOS";
      code = "CLIENTE";
    }
    else if ("P".equals (contType))
    {
      tableName = "PROVEEDORES";
      tableTypes = "PROTIPOS";
      code = "PROVEEDOR";
    }
    else if ("A".equals (contType))
    {
      tableName = "ACREEDORES";
      tableTypes = "ACRTIPOS";
      code = "ACREEDOR";
    }

    StringBuilder select = new StringBuilder();
    select.append ("SELECT ");
    if (tableName != null)
    {
      // Grouped queries add the type group and its name, plus the representative code and name for
      // clients; ContactReportRows reads these under the same conditions.
      if (groupByType)
      {
        select.append ("C.TIPOG,T.NOMBRE,");
        if (clients)
          select.append ("C.REPRESENTANTE,R.NOMBREF,");
      }
      select.append ("C.FORMAPAGO,FP.NOMBRE,FT.NOMBRE,");
    }
    select.append ("CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,");
    select.append ("POBLACION,PROVINCIA,CODPAIS,PAIS,DNICIF,TELEFONO1,");
    select.append ("TELEFONO2,FAX,EMAIL,WEB,CONTACTO");
    if (params.getBooleanByName ("OBSERV"))
      select.append (",OBSERV");
    select.append (" FROM CONTACTOS");
    if (tableName != null)
    {
      select.append ("," + tableName + " C");
      select.append (",FORMASPAGO FP,FORMASPAGOT FT");
      if (groupByType)
      {
        select.append ("," + tableName + "T T");
        if (clients)
          select.append (",CONTACTOS R");
      }
    }
    // The type check is added to FROM with four placeholders, which are bound after the statement
    // text is complete.
    if (items != null)
    {
      // Filter by the types chosen in the classification panel
      select.append (",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");
    }

    // Conditions are collected first and joined afterwards, the first with WHERE and each later
    // one with AND.
    ArrayList conditions = new ArrayList();
    if (tableName != null)
    {
      // Joins each contact to its detail row, its payment form and that form's type.
      conditions.add ("CODIGO=C.CODIGO");
      conditions.add ("C.FORMAPAGO=FP.CODIGO");
      conditions.add ("FP.TIPO=FT.CODIGO");
      if (groupByType)
      {
        conditions.add ("C.TIPOG=T.CODIGO");
        if (clients)
          conditions.add ("'R'*=R.TIPO AND C.REPRESENTANTE*=R.CODIGO");
        if (typeGroup != null)
          conditions.add ("C.TIPOG=" + typeGroup);
        if (clients && codeRep != null)
          conditions.add ("C.REPRESENTANTE=" + codeRep);
      }
      // A chosen payment form overrides the type boxes. Example: with no form and boxes 1 and 4
      // checked, the condition is (FP.TIPO=1 OR FP.TIPO=4); with no box checked, no condition is
      // added.
      if (codePayment != null)
        conditions.add ("FP.CODIGO=" + codePayment);
      else
      {
        ArrayList types = new ArrayList();
        for (int n = 1; n <= 5; n++)
          if (params.getBooleanByName ("FPAGT" + n))
            types.add ((Integer) n);
        if (types.size () > 0)
        {
          StringBuilder cond = new StringBuilder();
          cond.append ("(FP.TIPO=" + types.get (0));
          for (int n = 1; n < types.size (); n++)
            cond.append (" OR FP.TIPO=" + types.get (n));
          cond.append (")");
          conditions.add (cond.toString ());
        }
      }
    }
    // With hiding on, the only contacts kept are those whose alta is on or before the reference
    // date and whose baja is unset or later.
    if (hideInactive)
      conditions.add ("FALTA<='" + refDate + "' AND " +
                      "(FBAJA=NULL OR FBAJA>'" + refDate + "')");
    if (altaFrom != null)
      conditions.add ("FALTA>='" + altaFrom + "'");
    if (altaTo != null)
      conditions.add ("FALTA<='" + altaTo + "'");
    if (bajaFrom != null)
      conditions.add ("FBAJA>='" + bajaFrom + "'");
    if (bajaTo != null)
      conditions.add ("FBAJA<='" + bajaTo + "'");
    // The code range goes into WHERE only for the name orderings; with code ordering it is
    // appended to the INDEX clause below instead.
    if (!ordering.equals ("CODIGO"))
    {
      if (codeFrom != null)
        conditions.add ("CODIGO>=" + codeFrom);
      if (codeTo != null)
        conditions.add ("CODIGO<=" + codeTo);
    }
    // Single quotes inside the postal and country values are doubled before the values are placed
    // between quotes.
    if (postalFrom != null)
      conditions.add ("CPOSTAL>='" + postalFrom.replace ("'", "''") + "'");
    if (postalTo != null)
      conditions.add ("CPOSTAL<='" + postalTo.replace ("'", "''") + "'");
    if (countryCode != null)
      conditions.add ("CODPAIS='" + countryCode.replace ("'", "''") + "'");
    if (items != null)
      conditions.add ("TIPOS_COMPROBAR");
    for (int n = 0; n < conditions.size (); n++)
    {
      select.append (n == 0 ? " WHERE" : " AND");
      select.append (" " + (String) conditions.get (n));
    }
    // Example: type C ordered by fiscal name gives ORDER BY TIPO,NOMBREF,CODIGO INDEX TIPO='C'.
    select.append (" ORDER BY TIPO," + ordering + " INDEX TIPO='" + contType + "'");
    if (ordering.equals ("CODIGO"))
    {
      // When ordering by code, the code range goes into the index clause
      if (codeFrom != null)
        select.append (",CODIGO>" + codeFrom);
      if (codeTo != null)
        select.append (",CODIGO<" + codeTo);
    }

    SQLQuery qGet = new SQLQuery (dbCon, select.toString ());
    // Placeholders are bound in FROM order (types table, code, include flag, items), and only when
    // the type check was added.
    int index = 1;
    if (items != null)
    {
      qGet.set (index++, tableTypes);
      qGet.set (index++, code);
      qGet.set (index++, include);
      qGet.set (index++, items);
    }
    // The query is run before it is returned, so callers start reading from its first record
    // without a further call.
    qGet.run ();
    return qGet;
  }

}
