/*
 * Totals the withholdings in the invoice table named by contab for each withholding type, contact
 * and percentage, and returns them as a report, optionally with the single invoices under each
 * total. A worker call to run reads every invoice with a nonzero PORRET, converts its amounts by
 * CAMBIO and adds them into the temporary table #SUJETOS; when soporte is set it also copies each
 * invoice into #FACTURAS. A reader call that passes only contab and soporte opens a query over
 * #SUJETOS joined to type and contact names and, with soporte, a detail query over #FACTURAS. next
 * then interleaves header rows for each withholding type, subject rows and their invoice rows in
 * one shared SQLRow.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_RETENCIONES extends SQLWorkerProcedure
{
   private Statement tempStatement;
   private SQLQuery facturasQuery, sujetosQuery;

   private PreparedStatement insertSujetos, updateSujetos, insertFacturas;
   /**
    * TIPORET of the last header row emitted; nextTipoRetention compares against it to spot the
    * start of a new group.
    */
   private Integer lastTiporet;

   /**
    * The same instance is returned by every next call and is cleared with setNulls before each
    * fill.
    */
   private final SQLRow row = newReturnRow(rowType);

   private static final SQLRowType rowType;
   static
   {
      rowType = new SQLRowType();
      rowType.add("TIPORET",    Types.INTEGER);
      rowType.add("NOMBRE",     Types.CHAR);
      rowType.add("CONTIP",     Types.CHAR);
      rowType.add("CONCOD",     Types.INTEGER);
      rowType.add("NOMBREF",    Types.CHAR);
      rowType.add("NOMBREC",    Types.CHAR);
      rowType.add("DOMICILIO",  Types.CHAR);
      rowType.add("DOMICILIO2", Types.CHAR);
      rowType.add("CPOSTAL",    Types.CHAR);
      rowType.add("POBLACION",  Types.CHAR);
      rowType.add("PROVINCIA",  Types.CHAR);
      rowType.add("PAIS",       Types.CHAR);
      rowType.add("DNICIF",     Types.CHAR);
      rowType.add("BASE",       Types.DECIMAL);
      rowType.add("PORCENT",    Types.DECIMAL);
      rowType.add("IMPORTE",    Types.DECIMAL);
      rowType.add("ANYO",       Types.INTEGER);
      rowType.add("SERIE",      Types.CHAR);
      rowType.add("NUMERO",     Types.INTEGER);
      rowType.add("FECHAREG",   Types.DATE);
      rowType.add("DOCUMENTO",  Types.CHAR);
      rowType.add("FECHADOC",   Types.DATE);
   }

   //////////
   // API //
   ////////

   public SQLRowType getReturnRowType(XArray params)
   {
      // Exactly two inner parameters (contab, soporte) mark the reader call that returns report
      // rows; anything else marks a worker call.
      return (((XArray) params.get(0)).size() == 2 ? rowType : t_worker);
   }

   public void run(XArray params) throws SQLException
   {
      assert(params.size() == 1);
      params = (XArray) params.get(0);

      // Releasing earlier resources first is what lets the null assertions in runSujetosQuery and
      // buildFacturasQuery hold on a repeated run.
      close();
      Iterator i = params.iterator();
      String   contab = (String)  i.next();
      boolean  soporte= (Boolean) i.next();

      if (isWorker())
      {
         // Worker parameters follow contab and soporte in the order fdesde, fhasta, contip,
         // concod, tiporet.
         XDate   fdesde = XDate.get(i.next());
         XDate   fhasta = XDate.get(i.next());
         String  contip = (String) i.next();
         Integer concod = (Integer) i.next();
         Integer tiporet= (Integer) i.next();

         assert (!i.hasNext());
         generate(contab,fdesde,fhasta,soporte,contip,concod,tiporet);
      }
      else
      {
         assert (!i.hasNext());
         postMessage(contab,soporte);
      }
   }


   ////////////
   // worker //
   //////////

   private void generate(String contab, XDate fdesde, XDate fhasta, boolean soporte, String contip, Integer concod, Integer tiporet)
   throws SQLException
   {
      INF_IVA.comprobarFechas(fdesde,fhasta);

      ////////////////////////
      // Leer documentos //
      //////////////////////

      buildSujetosQuery(contab,fdesde,fhasta,contip,concod,tiporet);

      // msg is a running count of the invoices read, shown with the progress caption.
      int msg = 1;
      String mcaption = "Leyendo facturas";

      // The temporary tables must exist before the loop, because isRunning and throwPendingError
      // write to them for each invoice.
      createTempTables(soporte);
      facturasQuery.run();
      while (facturasQuery.hasNext())
      {
         message(mcaption,msg++);
         // isRunning adds the current invoice into #SUJETOS.
         isRunning();

         // registrar también la factura en #FACTURAS
         if (soporte) throwPendingError();
         facturasQuery.next();
      }
   }

   private void createTempTables(boolean soporte) throws SQLException
   {
      message("Creando tablas temporales...");
      tempStatement = createStatement();

      // agrupar bases y retenciones de facturas por cada tiporet,concod y porcent
      tempStatement.executeUpdate(
         "CREATE TABLE #SUJETOS"+
         " (TIPORET INTEGER NOT NULL,"+
         "CONTIP  CHAR NOT NULL,"+
         "CONCOD  INTEGER NOT NULL,"+
         "PORCENT DECIMAL(2) NOT NULL,"+
         "BASE    DECIMAL(2) NOT NULL,"+
         "IMPORTE DECIMAL(2) NOT NULL,"+
         "PRIMARY KEY (TIPORET,CONTIP,CONCOD,PORCENT))");

      // esta tabla es facultativa y recoge todas las facturas leídas
      if (soporte) tempStatement.executeUpdate(
         "CREATE TABLE #FACTURAS"+
         " (TIPORET INTEGER NOT NULL,"+
         "CONTIP  CHAR NOT NULL,"+
         "CONCOD  INTEGER NOT NULL,"+
         "PORCENT DECIMAL(2) NOT NULL,"+
         "BASE    DECIMAL(2) NOT NULL,"+
         "IMPORTE DECIMAL(2) NOT NULL,"+
         "ANYO    INTEGER NOT NULL,"+
         "SERIE   CHAR(2) NOT NULL,"+
         "NUMERO  INTEGER NOT NULL,"+
         "PRIMARY KEY (TIPORET,CONTIP,CONCOD,PORCENT,ANYO,SERIE,NUMERO))");
   }

   private void buildSujetosQuery(String contab, XDate fdesde, XDate fhasta, String contip, Integer concod, Integer tiporet)
   {
      final String fCONTIP = "CONTIP", fCONCOD = "CONCOD", fTIPORET = "TIPORET";

      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,");
      sb.append("DOCUMENTO,FECHADOC,BASERET,PORRET,IMPRET,CAMBIO");

      // si consultamos las compras, leer también el tipo de retención por
      // proveedor/acreedor
      if (contab.equals("IVASOP"))
         sb.append(",P." +fTIPORET+ ",A." +fTIPORET);
      // leer tabla origen
      sb.append(" FROM " +contab);

      // si consultamos las compras, hacer join con proveedores y acreedores
      if (contab.equals("IVASOP"))
         sb.append(",PROVEEDORES P,ACREEDORES A");
      // filtrar las que tienen retención
      sb.append(" WHERE ");

      if (contab.equals("IVASOP"))
         sb.append(fCONTIP+"*=P.TIPO AND " +fCONCOD+"*=P.CODIGO AND "+
            fCONTIP+"*=A.TIPO AND " +fCONCOD+"*=A.CODIGO AND ");

      // Only invoices with a nonzero withholding percentage are read.
      sb.append("PORRET<>0 ");

      // The tiporet filter applies only to IVASOP, since only there are the supplier and creditor
      // tables joined; it matches either one.
      if (contab.equals("IVASOP") && tiporet != null)
         sb.append("AND (P." +fTIPORET+ "=" +tiporet+ " OR A." +fTIPORET+ "=" +tiporet+ ") ");
      if (contip != null)
      {
         // contip is bound as parameter 1 after the query is created; concod is added only
         // together with contip.
         sb.append(" AND " +fCONTIP+"=?");
         if (concod != null) sb.append(" AND " +fCONCOD+"=" +concod);
      }

      // ordenar por fecha de registro
      sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
      // indexar
      sb.append("INDEX FECHAREG>'" +fdesde +"'," +
                "FECHAREG<'" +fhasta +"'");
      facturasQuery = newQuery(sb.toString());
      if (contip != null) facturasQuery.set(1,contip);
   }

   private void isRunning() throws SQLException
   {
      if (insertSujetos == null) insertSujetos = prepareStatement(
            "INSERT INTO #SUJETOS"+
            " (BASE,IMPORTE,TIPORET,CONTIP,CONCOD,PORCENT)"+
         " VALUES (?,?,?,?,?,?)");

      if (updateSujetos == null) updateSujetos = prepareStatement(
            "UPDATE #SUJETOS SET BASE=BASE+?,IMPORTE=IMPORTE+? "+
         "WHERE TIPORET=? AND CONTIP=? AND CONCOD=? AND PORCENT=?");

      // agrupar bases y retenciones de facturas por cada tiporet,concod,porcent
      int c = 1;
      // Update first and insert only when no row matched, so each (TIPORET,CONTIP,CONCOD,PORCENT)
      // key accumulates. For example, two invoices for supplier 5 at 15% with bases 100 and 200
      // first insert 100, then update the same row to 300.
      updateSujetos.setObject(c++,baseRetencion());
      updateSujetos.setObject(c++,importeRetencion());
      updateSujetos.setObject(c++,tipoRetencion());
      updateSujetos.setObject(c++,facturasQuery.get("CONTIP"));
      updateSujetos.setObject(c++,facturasQuery.get("CONCOD"));
      updateSujetos.setObject(c++,facturasQuery.get("PORRET"));
      if (updateSujetos.executeUpdate() == 0)
      {
         int j = 1;
         insertSujetos.setObject(j++,baseRetencion());
         insertSujetos.setObject(j++,importeRetencion());
         insertSujetos.setObject(j++,tipoRetencion());
         insertSujetos.setObject(j++,facturasQuery.get("CONTIP"));
         insertSujetos.setObject(j++,facturasQuery.get("CONCOD"));
         insertSujetos.setObject(j++,facturasQuery.get("PORRET"));
         insertSujetos.executeUpdate();
      }
   }

   private void throwPendingError() throws SQLException
   {
      // volcar la factura procesada en #FACTURAS

      if (insertFacturas == null) insertFacturas = prepareStatement(
            "INSERT INTO #FACTURAS"+
            " (TIPORET,CONTIP,CONCOD,PORCENT,BASE,IMPORTE,ANYO,SERIE,NUMERO)"+
         " VALUES (?,?,?,?,?,?,?,?,?)");

      int c = 1;
      // Stores the same converted amounts and key as #SUJETOS, plus ANYO, SERIE and NUMERO so the
      // invoice can be joined back to contab later.
      insertFacturas.setObject(c++,tipoRetencion());
      insertFacturas.setObject(c++,facturasQuery.get("CONTIP"));
      insertFacturas.setObject(c++,facturasQuery.get("CONCOD"));
      insertFacturas.setObject(c++,facturasQuery.get("PORRET"));
      insertFacturas.setObject(c++,baseRetencion());
      insertFacturas.setObject(c++,importeRetencion());
      insertFacturas.setObject(c++,facturasQuery.get("ANYO"));
      insertFacturas.setObject(c++,facturasQuery.get("SERIE"));
      insertFacturas.setObject(c++,facturasQuery.get("NUMERO"));
      insertFacturas.executeUpdate();
   }

   private BigDecimal baseRetencion() // cambio de la base de retención
   {
      BigDecimal basere = facturasQuery.getBigDecimal("BASERET");
      BigDecimal cambio = facturasQuery.getBigDecimal("CAMBIO");
      // When CAMBIO differs from CTES.UNO, the base is multiplied by it and rounded half-up to two
      // decimals; for instance a product of 49.995 becomes 50.00.
      if (cambio.compareTo(CTES.UNO) != 0)
         basere = basere.multiply(cambio).setScale(2,RoundingMode.HALF_UP);
      return basere;
   }

   private BigDecimal importeRetencion() // cambio del importe de la retención
   {
      // With CAMBIO equal to CTES.UNO the stored IMPRET is returned as is. Otherwise the amount is
      // recomputed as the converted base times PORRET, divided by CTES.CIEN and rounded half-up to
      // two decimals.
      if (facturasQuery.getBigDecimal("CAMBIO").compareTo(CTES.UNO) == 0)
         return facturasQuery.getBigDecimal("IMPRET");
      else return (baseRetencion().multiply(facturasQuery.getBigDecimal("PORRET")).
                        divide(CTES.CIEN,2,RoundingMode.HALF_UP));
   }

   private Integer tipoRetencion() // tipo de retención
   {
      // A contact of type "C" always gets 0. For other types the value is read from the column
      // "<CONTIP>.TIPORET", which the query selects only when contab is IVASOP. A null result also
      // becomes 0.
      Integer tiporet = null;
      String contip = facturasQuery.getString("CONTIP");
      // las de clientes no tienen tiporet
      if (!contip.equals("C"))
      {
         // obtener el tipo de retención de proveedor/acreedor
         tiporet = ((Integer) facturasQuery.get(contip+".TIPORET"));
      }
      return (tiporet == null ? 0 : tiporet.intValue());
   }

   private void runSujetosQuery()
   {
      assert (sujetosQuery == null);

      // Grouping is by TIPORET, CONTIP, CONCOD and PORCENT, which lets nextTipoRetention detect
      // each change of TIPORET as a new group.
      final String fCONTIP = "CONTIP", fCONCOD = "CONCOD", fTIPORET = "TIPORET";

      StringBuilder sb = new StringBuilder();
      sb.append("SELECT TIPORET,T.NOMBRE,");
      sb.append(fCONTIP+","+fCONCOD+",PORCENT,BASE,IMPORTE,");
      sb.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
      sb.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,C.DNICIF ");

      sb.append("FROM #SUJETOS,TIPOSRET T,CONTACTOS C ");

      // join con los tipos de retención y clientes, proveedores, o acreedores
      sb.append("WHERE " +fTIPORET+ "*=T.CODIGO AND " +fCONTIP+"=C.TIPO AND ");
      sb.append(fCONCOD+"=C.CODIGO ");

      sb.append("ORDER BY " +fTIPORET+","+fCONTIP+","+fCONCOD+",PORCENT");
      sujetosQuery = newQuery(sb.toString());
      sujetosQuery.run();
   }

   private void buildFacturasQuery(String contab)
   {
      assert (facturasQuery == null);

      final String fTIPORET = "TIPORET", fCONTIP = "CONTIP", fCONCOD = "CONCOD",
         fANYO = "ANYO", fSERIE = "SERIE", fNUMERO = "NUMERO", fPORCENT = "PORCENT";

      StringBuilder sb = new StringBuilder();
      sb.append("SELECT " +fANYO+","+fSERIE+","+fNUMERO+",");
      sb.append("F.FECHAREG,F.DOCUMENTO,F.FECHADOC,");
      sb.append("PORCENT,BASE,IMPORTE ");
      // The invoice's own dates and document come from contab through ANYO, SERIE and NUMERO,
      // which is why they are read with the F. prefix.
      sb.append("FROM #FACTURAS," +contab+ " F ");
      sb.append("WHERE " +fANYO+"=F." +fANYO+ " AND " +fSERIE+"=F." +fSERIE+ " AND " +fNUMERO+"=F." +fNUMERO+ " ");
      sb.append("ORDER BY " +fTIPORET+","+fCONTIP+","+fCONCOD+","+fPORCENT+" ");
      // The four placeholders stay unbound here; bindFacturaParams fills them for each subject and
      // runs the query.
      sb.append("INDEX " +fTIPORET+ "=?," +fCONTIP+ "=?," + fCONCOD+ "=?," + fPORCENT+ "=?");
      facturasQuery = newQuery(sb.toString());
   }

   private void postMessage(String contab, boolean soporte)
   {
      // Without soporte, facturasQuery stays null and next returns only header and subject rows.
      runSujetosQuery();
      if (soporte)
      {
         buildFacturasQuery(contab);
      }
   }

   private void fillFacturaRow()
   {
      // Copies one invoice row and advances, so successive next calls drain the invoices of the
      // current subject.
      row.set("ANYO",      facturasQuery);
      row.set("SERIE",     facturasQuery);
      row.set("NUMERO",    facturasQuery);
      row.set("FECHAREG",  facturasQuery,"F.FECHAREG");
      row.set("DOCUMENTO", facturasQuery,"F.DOCUMENTO");
      row.set("FECHADOC",  facturasQuery,"F.FECHADOC");
      row.set("BASE",      facturasQuery);
      row.set("PORCENT",   facturasQuery);
      row.set("IMPORTE",   facturasQuery);
      facturasQuery.next();
   }

   private void bindFacturaParams()
   {
      int c = 1;
      // Binds the current subject's key so the following next calls return exactly that subject's
      // invoices before the next subject.
      facturasQuery.set(c++,sujetosQuery.get("TIPORET"));
      facturasQuery.set(c++,sujetosQuery.get("CONTIP"));
      facturasQuery.set(c++,sujetosQuery.get("CONCOD"));
      facturasQuery.set(c++,sujetosQuery.get("PORCENT"));
      facturasQuery.run();
   }

   private void fillSujetoRow()
   {
      // A subject row takes CONTIP, CONCOD, BASE, PORCENT and IMPORTE from #SUJETOS and the nine
      // contact columns from CONTACTOS.
      row.set("CONTIP",   sujetosQuery);
      row.set("CONCOD",   sujetosQuery);
      row.set("BASE",     sujetosQuery);
      row.set("PORCENT",  sujetosQuery);
      row.set("IMPORTE",  sujetosQuery);

      String[] columns = { "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2",
         "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "DNICIF" };
      for (String column : columns)
         row.set(column,sujetosQuery,"C."+column);

      // The detail query is bound before sujetosQuery advances, while it still holds this
      // subject's key.
      if (facturasQuery != null)
         bindFacturaParams();
      // Moving on here means the subject row is consumed only after its invoice query is set up.
      sujetosQuery.next();
   }

   private boolean nextTipoRetention()
   {
      // Header rows are emitted only for types "P" and "A"; rows of type "C" never produce one.
      String contip = sujetosQuery.getString("CONTIP");
      // las de clientes no tienen tiporet
      if (!contip.equals("C"))
      {
         assert (contip.equals("P") || contip.equals("A"));
         // comprobar si hay cambios
         Integer tiporet = (Integer) sujetosQuery.get("TIPORET");
         if (!tiporet.equals(lastTiporet))
         {
            // Returning true without advancing sujetosQuery makes the next call treat the same
            // subject again, this time as a subject row.
            lastTiporet = tiporet;
            row.set("TIPORET", tiporet);
            row.set("NOMBRE",  sujetosQuery,"T.NOMBRE");
            return true;
         }
      }
      return false;
   }

   public SQLRow next()
   {
      // Clearing first stops fields of a previous header, subject or invoice row from showing up
      // in a row of another kind.
      row.setNulls();

      // Pending invoices of the last subject come before the next subject or header row, giving
      // the order header, subject, its invoices, next subject.
      if (facturasQuery != null && facturasQuery.hasNext())
      {
         fillFacturaRow();
         return row;
      }

      if (sujetosQuery.hasNext())
      {
         if (nextTipoRetention()) return row;
         fillSujetoRow();
         return row;
      }

      // null signals the end of the report once both queries are exhausted.
      return null;
   }

   public void close() throws SQLException
   {
      // Every statement and query is nulled after closing, which the lazy preparation and the null
      // assertions depend on.
      close(tempStatement); tempStatement = null;
      close(insertFacturas); insertFacturas = null;
      close(facturasQuery); facturasQuery = null;
      close(insertSujetos); insertSujetos = null;
      close(updateSujetos); updateSujetos = null;
      close(sujetosQuery); sujetosQuery = null;
   }
}
