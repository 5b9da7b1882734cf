/*
 * Builds a per-third-party total of invoiced amounts from the VAT registers into temporary tables,
 * then returns it as report rows, over two separate calls. A worker call (an argument list of more
 * than four items) runs generate. generate reads the issued, received and DUA invoice queries in
 * registration-date order and groups consecutive rows of one contact. It then inserts or adds to
 * one #CONSUMOS row per document number, or per contact when there is none, and can record each
 * invoice in #FACTURAS and add cash collections and payments. The other call filters #CONSUMOS by
 * amount, and next() then returns each contact row followed by its invoice rows. run calls close
 * first, which resets the code counter and every query and statement.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.MutableValue;
import lib.util.XArray;
import lib.util.XDate;

public class INF_IVA_CONSUMOS extends SQLWorkerProcedure {
   /**
    * Plain statement used by the worker pass for the CREATE TABLE commands and the PARIVA read;
    * close() resets it, so each run creates its own.
    */
   private Statement statement;
   // Facturas emitidas, recibidas y DUA; cobros; pagos.
   private SQLQuery repQuery, sopQuery, duaQuery, cobrosQuery, pagosQuery;
   /**
    * resultQuery reads the filtered #CONSUMOS rows and facturasQuery the invoices of the current
    * contact; both are built only in the non-worker call and consumed by next().
    */
   private SQLQuery resultQuery, facturasQuery;
   /**
    * Lazily prepared on first use and reused for every row; close() nulls them so the next run
    * prepares them again.
    */
   private PreparedStatement insertConsumosStatement, updateConsumosStatement, insertFacturasStatement,
            contactStatement, findConsumoStatement;
   /**
    * CODIGO given to the next new #CONSUMOS row; close() sets it back to 1, so codes restart at 1
    * on every run and, with TIPO, stay unique per row.
    */
   private int nextCodigo;
   /**
    * Created on the first contact filter check and reused for the rest of the run.
    */
   private TIPOS_COMPROBAR tiposChecker;
   /**
    * Table and name handed to the contact filter, set by setTipo from the third-party type; both
    * stay unset when no type is given.
    */
   private String tiposTable, tipoNombre;
   /**
    * Passed to the contact filter unchanged.
    */
   private boolean conRecargo;
   /**
    * Read only in the worker call; generate leaves it null when a single contact is asked for.
    */
   private XArray filtroContactos; // Filtro de contactos. Si null, no hay filtro.
   /**
    * is347 and is349 are exclusive and both false when no regime is given; sinRequiv is the
    * inverse of the PARIVA REQUIV flag.
    */
   private boolean is347, is349, withFacturas, sinRequiv;
   /**
    * Created on the first quarter lookup and reused, since getTrimestre runs once per invoice in
    * the 347 regime.
    */
   private GregorianCalendar calendar;

   /**
    * One row object reused by every next() call; setNulls clears it each time, so a contact row
    * and an invoice row never share values.
    */
   private final SQLRow row = new SQLRow(rowType);
   /**
    * In the 347 regime a contact is kept when the absolute total reaches LIMITE_347, or when its
    * cash total reaches LIMITE_EFECTIVO.
    */
   private static final BigDecimal LIMITE_347 = new BigDecimal("3005.06"), LIMITE_EFECTIVO = BigDecimal.valueOf(6000);
   /**
    * Columns of the report rows from next(): contact data, then the total and four quarter amounts
    * for each of consumption, rent and transfer, then the invoice fields that only invoice rows
    * fill.
    */
   private static final SQLRowType rowType;
   static {
      rowType = new SQLRowType();
      rowType.add("TIPO", Types.CHAR);
      rowType.add("NOMBREF", Types.CHAR);
      rowType.add("NOMBREC", Types.CHAR);
      rowType.add("DOMICILIO", Types.CHAR);
      rowType.add("DOMICILIO2", Types.CHAR);
      rowType.add("CPOSTAL", Types.CHAR);
      rowType.add("POBLACION", Types.CHAR);
      rowType.add("PROVINCIA", Types.CHAR);
      rowType.add("PAIS", Types.CHAR);
      rowType.add("DNICIF", Types.CHAR);
      rowType.add("TIPONIF", Types.INTEGER);
      rowType.add("ISP", Types.BIT);
      rowType.add("CODPAIS", Types.CHAR);
      rowType.add("CONSUMO", Types.DECIMAL);
      rowType.add("CONSUMO1", Types.DECIMAL);
      rowType.add("CONSUMO2", Types.DECIMAL);
      rowType.add("CONSUMO3", Types.DECIMAL);
      rowType.add("CONSUMO4", Types.DECIMAL);
      rowType.add("EFECTIVO", Types.DECIMAL);
      rowType.add("ALQUILER", Types.DECIMAL);
      rowType.add("ALQUILER1", Types.DECIMAL);
      rowType.add("ALQUILER2", Types.DECIMAL);
      rowType.add("ALQUILER3", Types.DECIMAL);
      rowType.add("ALQUILER4", Types.DECIMAL);
      rowType.add("TRANSMISION", Types.DECIMAL);
      rowType.add("TRANSMISION1", Types.DECIMAL);
      rowType.add("TRANSMISION2", Types.DECIMAL);
      rowType.add("TRANSMISION3", Types.DECIMAL);
      rowType.add("TRANSMISION4", Types.DECIMAL);
      rowType.add("ANYO", Types.INTEGER);
      rowType.add("SERIE", Types.CHAR);
      rowType.add("NUMERO", Types.INTEGER);
      rowType.add("FECHAREG", Types.DATE);
      rowType.add("DOCUMENTO", Types.CHAR);
      rowType.add("FECHADOC", Types.DATE);
      rowType.add("IMPORTEFAC", Types.DECIMAL);
   }

   public INF_IVA_CONSUMOS() {}

   /**
    * The worker call passes eleven items plus two regime and flag items, while the report call
    * passes four (regime, two limits, withFacturas). A list longer than four therefore gets the
    * worker row type.
    */
   @Override
   public SQLRowType getReturnRowType(XArray args) {
      return ((XArray)args.get(0)).size() > 4 ? t_worker : rowType;
   }

   @Override
   public void run(XArray args) throws SQLException {
      assert args.size() == 1;
      Iterator iter = ((XArray)args.get(0)).iterator();
      // Releases everything left from a previous run before new queries and statements are built.
      close();
      if (isWorker()) {
         XDate fechaReg1 = (XDate)iter.next(), fechaReg2 = (XDate)iter.next();
         String tipo = (String)iter.next();
         Integer codigo = (Integer)iter.next();
         String serie = (String)iter.next();
         XDate fechaDoc1 = (XDate)iter.next(), fechaDoc2 = (XDate)iter.next();
         readRegimen(iter);
         String tipoFac = (String)iter.next();
         // A document-type restriction is only accepted in the 347 regime.
         assert is347 || tipoFac == null;
         withFacturas = (Boolean)iter.next();
         conRecargo = (Boolean)iter.next();
         filtroContactos = (XArray)iter.next();
         assert !iter.hasNext();
         // Asking for one contact by type and code makes the list filter pointless, so it is
         // dropped and every row of that contact is kept.
         if (tipo != null && codigo != null)
            filtroContactos = null; // anulo filtro si solamente se pide un contacto
         generate(fechaReg1, fechaReg2, tipo, codigo, serie, fechaDoc1, fechaDoc2, tipoFac);
      } else {
         readRegimen(iter);
         // Amount limits for the total; either may be null for no bound, and in the 347 regime
         // buildConsumosQuery replaces both.
         BigDecimal consumo1 = (BigDecimal)iter.next(), consumo2 = (BigDecimal)iter.next();
         withFacturas = (Boolean)iter.next();
         assert !iter.hasNext();
         buildConsumosQuery(consumo1, consumo2);
      }
   }

   /**
    * Reads one Integer: null leaves both regimes off, 347 or 349 sets the matching flag, and any
    * other value fails with an AssertionError.
    */
   private void readRegimen(Iterator iter) {
      is349 = is347 = false;
      Integer tipo = (Integer)iter.next();
      if (tipo != null) {
         if (tipo.intValue() == 347)
            is347 = true;
         else {
            if (tipo.intValue() != 349)
               throw new AssertionError();
            is349 = true;
         }
      }
   }

   /**
    * tipoFac "F" turns on the cash total (passed on as withDua) and "C" also adds collections and
    * payments; any other non-null value fails. The steps run in a fixed order: read PARIVA, create
    * the tables, set the filter table, build the queries, then process issued, received and DUA
    * rows, numbering each pass for the progress message.
    */
   private void generate(XDate fechaReg1, XDate fechaReg2, String tipo, Integer codigo, String serie,
            XDate fechaDoc1, XDate fechaDoc2, String tipoFac) throws SQLException {
      boolean withDua = false, withCobPag = false;
      if (tipoFac != null) {
         if (tipoFac.equals("F"))
            withDua = true;
         else {
            if (!tipoFac.equals("C"))
               throw new AssertionError();
            withCobPag = true;
         }
      }
      statement = createStatement();
      // The registration range is passed to INF_IVA.comprobarFechas before any table is created or
      // queried.
      INF_IVA.comprobarFechas(fechaReg1, fechaReg2);
      readRequiv();
      createConsumosTable();
      if (withFacturas)
         createFacturasTable();
      setTipo(tipo);
      prepareQueries(fechaReg1, fechaReg2, tipo, codigo, serie, fechaDoc1, fechaDoc2);
      int queryPos = 1;
      if (repQuery != null)
         processQuery(queryPos++, repQuery, withDua);
      if (sopQuery != null)
         processQuery(queryPos++, sopQuery, withDua);
      if (duaQuery != null)
         processQuery(queryPos++, duaQuery, withDua);
      if (withCobPag) {
         prepareCobrosPagos(fechaReg1, fechaReg2, tipo, codigo);
         if (cobrosQuery != null)
            processCobrosPagos(cobrosQuery);
         if (pagosQuery != null)
            processCobrosPagos(pagosQuery);
      }
   }

   /**
    * Takes the first PARIVA row with CODIGO 1. When REQUIV is off, accumulate also adds the
    * surcharge base of received invoices.
    */
   private void readRequiv() throws SQLException {
      ResultSet rs = statement.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
      rs.next();
      sinRequiv = !rs.getBoolean("REQUIV");
   }

   /**
    * One row per third party and side. CODIGO is the running number from nextCodigo. The first
    * UNIQUE key is the lookup used by findCodigo, and the second serves the name order of the
    * report.
    */
   private void createConsumosTable() throws SQLException {
      statement.executeUpdate("CREATE TABLE #CONSUMOS (TIPO         CHAR NOT NULL,"
               + "CODIGO       INTEGER NOT NULL,"
               + "CONTIP       CHAR,"
               + "CONCOD       INTEGER,"
               // Textos
               + "NOMBREF      CHAR(40) NOT NULL,"
               + "NOMBREC      CHAR(40),"
               + "DOMICILIO    CHAR(40),"
               + "DOMICILIO2   CHAR(40),"
               + "CPOSTAL      CHAR(8),"
               + "POBLACION    CHAR(40),"
               + "PROVINCIA    CHAR(40),"
               + "PAIS         CHAR(40),"
               + "DNICIF       CHAR(15),"
               + "TIPONIF      INTEGER,"
               + "ISP          BIT NOT NULL,"
               + "CODPAIS      CHAR(2),"
               // Importes
               + "CONSUMO      DECIMAL(2) NOT NULL,"
               + "CONSUMO1     DECIMAL(2) NOT NULL,"
               + "CONSUMO2     DECIMAL(2) NOT NULL,"
               + "CONSUMO3     DECIMAL(2) NOT NULL,"
               + "CONSUMO4     DECIMAL(2) NOT NULL,"
               + "ALQUILER     DECIMAL(2) NOT NULL,"
               + "ALQUILER1    DECIMAL(2) NOT NULL,"
               + "ALQUILER2    DECIMAL(2) NOT NULL,"
               + "ALQUILER3    DECIMAL(2) NOT NULL,"
               + "ALQUILER4    DECIMAL(2) NOT NULL,"
               + "TRANSMISION  DECIMAL(2) NOT NULL,"
               + "TRANSMISION1 DECIMAL(2) NOT NULL,"
               + "TRANSMISION2 DECIMAL(2) NOT NULL,"
               + "TRANSMISION3 DECIMAL(2) NOT NULL,"
               + "TRANSMISION4 DECIMAL(2) NOT NULL,"
               + "EFECTIVO     DECIMAL(2) NOT NULL,"
               + "PRIMARY KEY (TIPO,CODIGO),"
               + "UNIQUE (TIPO,ISP,DNICIF,CONTIP,CONCOD,CODIGO),"
               + "UNIQUE (TIPO,NOMBREF,CODIGO))");
   }

   /**
    * One row per invoice counted, keyed by the contact row (TIPO, CODIGO) it was added to, so the
    * report can list it after that contact.
    */
   private void createFacturasTable() throws SQLException {
      statement.executeUpdate("CREATE TABLE #FACTURAS (TIPO       CHAR NOT NULL,"
               + "CODIGO     INTEGER NOT NULL,"
               + "ANYO       INTEGER NOT NULL,"
               + "SERIE      CHAR(2) NOT NULL,"
               + "NUMERO     INTEGER NOT NULL,"
               + "FECHAREG   DATE NOT NULL,"
               + "DOCUMENTO  CHAR(15),"
               + "FECHADOC   DATE NOT NULL,"
               + "IMPORTEFAC DECIMAL(2) NOT NULL,"
               + "PRIMARY KEY (TIPO,CODIGO,ANYO,SERIE,NUMERO))");
   }

   /**
    * Maps C, P and A to the type table and name used by the contact filter; a null type leaves
    * both fields unset.
    */
   private void setTipo(String tipo) {
      if ("C".equals(tipo)) {
         tiposTable = "CLITIPOS";
         tipoNombre = "CLIENTE";
      } else if ("P".equals(tipo)) {
         tiposTable = "PROTIPOS";
         tipoNombre = "PROVEEDOR";
      } else if ("A".equals(tipo)) {
         tiposTable = "ACRTIPOS";
         tipoNombre = "ACREEDOR";
      } else
         assert tipo == null;
   }

   /**
    * Issued invoices are read only for clients or when no type is given, and received invoices
    * only for suppliers, creditors or no type. DUA import rows are read separately, and only
    * outside the 347 and 349 regimes.
    */
   private void prepareQueries(XDate fechaReg1, XDate fechaReg2, String tipo, Integer codigo,
            String serie, XDate fechaDoc1, XDate fechaDoc2) {
      if (tipo == null || tipo.equals("C"))
         repQuery = buildQuery("REP", fechaReg1, fechaReg2, tipo, codigo, serie, fechaDoc1,
                  fechaDoc2);
      if (tipo == null || tipo.equals("P") || tipo.equals("A")) {
         sopQuery = buildQuery("SOP", fechaReg1, fechaReg2, tipo, codigo, serie, fechaDoc1,
                  fechaDoc2);
         if (!is347 && !is349)
            duaQuery = buildDuaQuery(fechaReg1, fechaReg2, tipo, codigo, serie, fechaDoc1,
                     fechaDoc2);
      }
   }

   /**
    * Builds the invoice query over IVAREP or IVASOP joined to its series table S and FORMASPAGO F.
    * rec marks the received side, which also selects S.ISP. For example, tipo "SOP" gives tables
    * IVASOP and IVASSOP.
    */
   private SQLQuery buildQuery(String tipo, XDate fechaReg1, XDate fechaReg2, String tipoTerc,
            Integer codigo, String serie, XDate fechaDoc1, XDate fechaDoc2) {
      boolean rec = tipo.equals("SOP");
      String TABLa = "IVA" + tipo, TABLas = "IVAS" + tipo;
      final int nBase = 3;
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,");
      sb.append("CONTIP,CONCOD,CAMBIO,BASERET,PORRET,BASEEX,GASTOSF");
      // Three VAT bases, each with base, rate and amount for both VAT and surcharge; accumulate
      // reads the same three indexes.
      for (int i = 1; i <= nBase; i++) {
         sb.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i);
         sb.append(",RECBIM" + i + ",RECPOR" + i + ",RECIMP" + i);
      }
      if (rec)
         sb.append(",S.ISP");
      sb.append(",S.TIPOPER,S.TIPOFAC,S.INMUEBLE,F.TIPO FROM ");
      sb.append(TABLa + "," + TABLas + " S,FORMASPAGO F");
      // In the 347 regime, received invoices are joined to supplier and creditor records and their
      // withholding types, to test the IVA347 mark below.
      if (is347 && rec)
         sb.append(",PROVEEDORES P,TIPOSRET PT"
                  + ",ACREEDORES A,TIPOSRET AT");
      sb.append(" WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");
      if (is347 && rec)
         sb.append(" AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO"
                  + " AND P.TIPORET=PT.CODIGO" + " AND CONTIP*=A.TIPO"
                  + " AND CONCOD*=A.CODIGO" + " AND A.TIPORET=AT.CODIGO");
      // 347 keeps only domestic operations (TIPOPER N), excludes TIPOREG I, and takes rows with no
      // DIFANYO or of document type D. Other regimes drop type D instead.
      if (is347) {
         sb.append(" AND (DIFANYO=NULL OR S.TIPOFAC='D')"
                  + " AND S.TIPOREG<>'I'" + " AND S.TIPOPER='N'");
         if (rec) // Solamente si hay retencion ha de estar marcado IVA347
            sb.append(" AND (IMPRET=0" + " OR PT.IVA347=TRUE OR AT.IVA347=TRUE)");
      } else
         sb.append(" AND S.TIPOFAC<>'D'");
      // DUA rows are excluded here because buildDuaQuery reads them on their own; counting them in
      // both queries would add them twice.
      if (is349)
         sb.append(" AND S.TIPOPER='I'"); // Solamente operaciones intracomunitarias
      else if (rec)
         sb.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)"); // Los DUA se leen aparte
      // The document-date bounds are inclusive and optional; the registration-date range always
      // goes into the INDEX clause below.
      if (fechaDoc1 != null)
         sb.append(" AND FECHADOC>='" + fechaDoc1 + "'");
      if (fechaDoc2 != null)
         sb.append(" AND FECHADOC<='" + fechaDoc2 + "'");
      if (tipoTerc != null) {
         sb.append(" AND CONTIP='" + tipoTerc + "'");
         if (codigo != null)
            sb.append(" AND CONCOD=" + codigo);
      }
      // Rows come in registration-date order, not contact order, so one contact can appear in
      // several separate runs. When a series is given it leads the order and is bound as parameter
      // 1.
      if (serie == null)
         sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO INDEX ");
      else
         sb.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO" + " INDEX SERIE=?,");
      sb.append("FECHAREG>'" + fechaReg1 + "'," + "FECHAREG<'" + fechaReg2 + "'");
      SQLQuery query = newQuery(sb.toString());
      if (serie != null)
         query.set(1, serie);
      return query;
   }

   /**
    * Reads received invoices that are DUA imports (TIPOPER X with the DUA flag) in DUAFECHAREG
    * order, over their own DUA base and amount columns. The series, when given, is the only
    * parameter.
    */
   private SQLQuery buildDuaQuery(XDate fechaReg1, XDate fechaReg2, String tipoTerc, Integer codigo,
            String serie, XDate fechaDoc1, XDate fechaDoc2) {
      String TABLas = "IVASSOP";
      final int nBase = 3;
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ANYO,SERIE,NUMERO,DOCUMENTO,FECHADOC,");
      sb.append("CONTIP,CONCOD,DUAFECHAREG,DUABASEEX");
      for (int i = 1; i <= nBase; i++)
         sb.append(",DUABIM" + i + ",DUAIMP" + i);
      sb.append(",S.TIPOPER,S.TIPOFAC,F.TIPO ");
      sb.append("FROM IVASOP," + TABLas + " S,FORMASPAGO F ");
      sb.append("WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");
      sb.append(" AND S.TIPOFAC<>'D' AND S.TIPOPER='X' AND S.DUA");
      if (serie != null)
         sb.append(" AND SERIE=?");
      if (fechaDoc1 != null)
         sb.append(" AND FECHADOC>='" + fechaDoc1 + "'");
      if (fechaDoc2 != null)
         sb.append(" AND FECHADOC<='" + fechaDoc2 + "'");
      if (tipoTerc != null) {
         sb.append(" AND CONTIP='" + tipoTerc + "'");
         if (codigo != null)
            sb.append(" AND CONCOD=" + codigo);
      }
      sb.append(" ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
      sb.append("INDEX DUAFECHAREG>'" + fechaReg1 + "',");
      sb.append("DUAFECHAREG<'" + fechaReg2 + "'");
      SQLQuery query = newQuery(sb.toString());
      if (serie != null)
         query.set(1, serie);
      return query;
   }

   /**
    * Collections are read for clients or no type, and payments for suppliers, creditors or no
    * type, as in prepareQueries.
    */
   private void prepareCobrosPagos(XDate fechaReg1, XDate fechaReg2, String tipo, Integer codigo) {
      if (tipo == null || tipo.equals("C"))
         buildCobrosQuery(fechaReg1, fechaReg2, codigo);
      if (tipo == null || tipo.equals("P") || tipo.equals("A"))
         buildPagosQuery(fechaReg1, fechaReg2, tipo, codigo);
   }

   /**
    * Client collections with SITUACION 2 and no GESTIPO or GRUPO, limited to contacts with TIPONIF
    * 1, in payment-date order. codigo filters CLIENTE whenever it is given.
    */
   private void buildCobrosQuery(XDate fechaReg1, XDate fechaReg2, Integer codigo) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT CLIENTE,CAMBIO,IMPORTE ");
      sb.append("FROM COBROS,CONTACTOS C ");
      sb.append(
               "WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO AND C.TIPONIF=1 ");
      sb.append("AND GESTIPO=NULL AND SITUACION='2' AND GRUPO=NULL");
      if (codigo != null)
         sb.append(" AND CLIENTE=" + codigo);
      sb.append(" ORDER BY FECHAPAG,CODIGO INDEX");
      sb.append(" FECHAPAG>'" + fechaReg1 + "'," + "FECHAPAG<'" + fechaReg2 + "'");
      cobrosQuery = newQuery(sb.toString());
   }

   /**
    * Payments with SITUACION 2 and no BANCO, limited to contacts with TIPONIF 1; the type and code
    * filters match those of the invoice queries.
    */
   private void buildPagosQuery(XDate fechaReg1, XDate fechaReg2, String tipo, Integer codigo) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT CONTIP,CONCOD,CAMBIO,IMPORTE ");
      sb.append("FROM PAGOS,CONTACTOS C ");
      sb.append(
               "WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND C.TIPONIF=1 ");
      sb.append("AND BANCO=NULL AND SITUACION='2'");
      if (tipo != null) {
         sb.append(" AND CONTIP='" + tipo + "'");
         if (codigo != null)
            sb.append(" AND CONCOD=" + codigo);
      }
      sb.append(" ORDER BY FECHAPAG,CODIGO INDEX");
      sb.append(" FECHAPAG>'" + fechaReg1 + "'," + "FECHAPAG<'" + fechaReg2 + "'");
      pagosQuery = newQuery(sb.toString());
   }

   /**
    * Side code stored in #CONSUMOS.TIPO: R for issued invoices and collections, S for received
    * invoices, DUA and payments. Any other query fails with an AssertionError.
    */
   private String tipoOf(SQLQuery query) {
      String tipo;
      if (query == repQuery || query == cobrosQuery)
         tipo = "R";
      else {
         if (query != sopQuery && query != duaQuery && query != pagosQuery)
            throw new AssertionError();
         tipo = "S";
      }
      return tipo;
   }

   /**
    * The loop has no next() of its own: accumulate advances through one run of rows for a contact,
    * and a rejected contact is skipped inside matchesFilter. Each run becomes one insert or one
    * update of #CONSUMOS.
    */
   private void processQuery(int queryPos, SQLQuery query, boolean withDua) throws SQLException {
      String tipo = tipoOf(query), fieldFecha = query == duaQuery ? "DUAFECHAREG" : "FECHAREG";
      query.run();
      while (query.hasNext()) {
         message("Paso " + queryPos + ":  " + query.getDate(fieldFecha).getDMY());
         String tipoTerc = query.getString("CONTIP");
         Integer codigoTerc = (Integer)query.get("CONCOD");
         Boolean isp = isIspSop(query);
         if (!matchesFilter(query, tipoTerc, codigoTerc))
            continue;
         ResultSet rs = queryContact(tipoTerc, codigoTerc);
         // A contact already written by an earlier run or query gets its existing CODIGO, so its
         // amounts are added instead of starting a new row.
         Integer existente = findCodigo(tipo, isp, rs);
         // Codigo nuevo si el contacto aun no esta en #CONSUMOS
         Integer codigo = existente != null ? existente : nextCodigo++;
         // Index 0 holds the total and 1 to 4 the quarters; all start at zero so the update adds
         // only this run's amounts.
         BigDecimal[] consumo = { CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO };
         BigDecimal[] alquiler = { CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO };
         BigDecimal[] transmision = { CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO, CTES.CERO };
         MutableValue efectivo = new MutableValue(CTES.CERO);
         accumulate(query, isp, codigo, tipoTerc, codigoTerc, consumo, alquiler, transmision,
                  efectivo, withDua);
         if (existente == null)
            insertConsumo(tipo, isp, codigo, rs, consumo, alquiler, transmision,
                     (BigDecimal)efectivo.getValue());
         else
            updateConsumo(tipo, codigo, consumo, alquiler, transmision,
                     (BigDecimal)efectivo.getValue());
      }
   }

   /**
    * Each collection or payment adds its converted IMPORTE to the cash total only. Null amount
    * arrays are bound as zeros by bindAmounts. Unlike processQuery, this loop advances with its
    * own next() once per row, because neither accumulate nor the skip in matchesFilter runs here.
    */
   private void processCobrosPagos(SQLQuery query) throws SQLException {
      String tipo = tipoOf(query);
      int queryPos = 1;
      String msg = "Leyendo " + (query == cobrosQuery ? "Cobros" : "Pagos");
      query.run();
      while (query.hasNext()) {
         message(msg, queryPos++);
         String tipoTerc =
                  query == cobrosQuery ? "C" : query.getString("CONTIP");
         Integer codigoTerc =
                  query.getInteger(query == cobrosQuery ? "CLIENTE" : "CONCOD");
         Boolean isp = isIspSop(query);
         if (matchesFilter(query, tipoTerc, codigoTerc)) {
            ResultSet rs = queryContact(tipoTerc, codigoTerc);
            Integer existente = findCodigo(tipo, isp, rs);
            Integer codigo = existente != null ? existente : nextCodigo++;
            // Converted at the row's CAMBIO rate, the same way as invoice amounts.
            BigDecimal efectivo = getImporte(query, "IMPORTE");
            if (existente == null)
               insertConsumo(tipo, isp, codigo, rs, null, null, null, efectivo);
            else
               updateConsumo(tipo, codigo, null, null, null, efectivo);
         }
         query.next();
      }
   }

   /**
    * With no list filter every contact passes. Otherwise the contact checker decides. On a
    * rejection from an invoice query, every consecutive row of that contact is skipped, so
    * processQuery resumes at the next contact without counting any of them.
    */
   private boolean matchesFilter(SQLQuery query, String tipoTerc, Integer codigoTerc)
            throws SQLException {
      if (filtroContactos == null)
         return true;
      if (tiposChecker == null) {
         tiposChecker = new TIPOS_COMPROBAR();
         tiposChecker.init(this);
      }
      if (tiposChecker.run(tiposTable, tipoNombre, codigoTerc, conRecargo, filtroContactos))
         return true;
      // Salta todas las facturas del contacto descartado
      if ((query == repQuery || query == sopQuery || query == duaQuery)
               && sameContact(query, tipoTerc, codigoTerc))
         do
            query.next();
         while (sameContact(query, tipoTerc, codigoTerc));
      return false;
   }

   /**
    * Looks up a #CONSUMOS row by side, ISP flag and document key. When the contact has no document
    * number, its type and code stand in as the key, so contacts sharing one document number merge
    * into a single row. Returns that row's CODIGO, or null when none matches.
    */
   private Integer findCodigo(String tipo, Boolean isp, ResultSet rs) throws SQLException {
      if (findConsumoStatement == null) {
         findConsumoStatement = prepareStatement("SELECT CONTIP,CONCOD,CODIGO FROM #CONSUMOS"
                  + " ORDER BY TIPO,ISP,DNICIF,CONTIP,CONCOD,CODIGO INDEX"
                  + " TIPO=?,ISP=?,DNICIF=?,CONTIP=?,CONCOD=?");
         // Only the first match is read.
         findConsumoStatement.setFetchSize(1);
      }
      String dnicif = getDocumentoKey(rs);
      Object tipoTercKey = dnicif == null ? rs.getObject("TIPO") : null;
      Object codigoKey = dnicif == null ? rs.getObject("CODIGO") : null;
      int pos = 1;
      findConsumoStatement.setObject(pos++, tipo);
      findConsumoStatement.setObject(pos++, isp);
      findConsumoStatement.setObject(pos++, dnicif);
      findConsumoStatement.setObject(pos++, tipoTercKey);
      findConsumoStatement.setObject(pos++, codigoKey);
      ResultSet rs2 = findConsumoStatement.executeQuery();
      return rs2.next() ? (Integer)rs2.getObject("CODIGO") : null;
   }

   /**
    * Adds each consecutive row of one contact and ISP flag. For ordinary invoices the amount is
    * the exempt base plus financial costs, plus each of the three VAT bases. Unless in the 349
    * regime, VAT and surcharge amounts are added too, and surcharge bases when REQUIV is off on
    * received invoices. DUA rows add their own base and amount columns without currency
    * conversion.
    */
   private void accumulate(SQLQuery query, boolean isp, Integer codigo, String tipoTerc,
            Integer codigoTerc, BigDecimal[] consumo, BigDecimal[] alquiler,
            BigDecimal[] transmision, MutableValue efectivo, boolean withDua) throws SQLException {
      while (sameContact(query, tipoTerc, codigoTerc) && isp == isIspSop(query)) {
         boolean isDua = query == duaQuery;
         BigDecimal importe;
         if (isDua) {
            assert !is349;
            importe = query.getBigDecimal("DUABASEEX");
         } else
            importe = getImporte(query, "BASEEX").add(getImporte(query, "GASTOSF"));
         for (int i = 1; i <= 3; ++i) {
            if (isDua) {
               assert !is349;
               importe = importe.add(query.getBigDecimal("DUABIM" + i))
                        .add(query.getBigDecimal("DUAIMP" + i));
            } else {
               importe = importe.add(getImporte(query, "IVABIM" + i));
               if (!is349) {
                  importe = importe.add(getIva(query, "IVA", i)).add(getIva(query, "REC", i));
                  if (query == sopQuery && sinRequiv)
                     importe = importe.add(getImporte(query, "RECBIM" + i));
               }
            }
         }
         // Document type X is subtracted; for example, 100 issued and an X document of 30 leave a
         // total of 70.
         if (query.getString("S.TIPOFAC").equals("X"))
            importe = importe.negate();
         consumo[0] = consumo[0].add(importe);
         // Only the 347 regime splits by quarter and by property use: A counts as rent and T as
         // transfer, each also kept in its own total at index 0.
         if (is347) {
            int n = getTrimestre(query.getDate("FECHAREG"));
            consumo[n] = consumo[n].add(importe);
            String inmueble = query.getString("S.INMUEBLE");
            if ("A".equals(inmueble)) {
               alquiler[0] = alquiler[0].add(importe);
               alquiler[n] = alquiler[n].add(importe);
            } else if ("T".equals(inmueble)) {
               transmision[0] = transmision[0].add(importe);
               transmision[n] = transmision[n].add(importe);
            }
         }
         // Forma de pago de tipo 5: efectivo
         if (withDua && query.getInt("F.TIPO") == 5)
            efectivo.addDecimal(importe);
         if (withFacturas)
            insertFactura(query, codigo, importe, isDua);
         query.next();
      }
   }

   /**
    * hasNext is tested first so the column reads never run past the last row.
    */
   private boolean sameContact(SQLQuery query, String tipoTerc, Integer codigoTerc) {
      return query.hasNext() && tipoTerc.equals(query.get("CONTIP"))
               && codigoTerc.equals(query.get("CONCOD"));
   }

   /**
    * Positions the result on the contact's row before returning it. The caller must finish with it
    * before the next call re-runs the statement, since that replaces the result set.
    */
   private ResultSet queryContact(String tipoTerc, Integer codigoTerc) throws SQLException {
      if (contactStatement == null)
         contactStatement = prepareStatement("SELECT TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,"
                  + "DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,CODPAIS,TIPONIF,DNICIF FROM "
                  + "CONTACTOS" + " WHERE TIPO=? AND CODIGO=?");
      contactStatement.setObject(1, tipoTerc);
      contactStatement.setObject(2, codigoTerc);
      ResultSet rs = contactStatement.executeQuery();
      rs.next();
      return rs;
   }

   /**
    * Amounts are converted only when CAMBIO is not 1; for example, 10.00 at a rate of 1.2345 gives
    * 12.345, rounded half up to 12.35.
    */
   private BigDecimal getImporte(SQLQuery query, String field) {
      BigDecimal importe = query.getBigDecimal(field);
      BigDecimal cambio = query.getBigDecimal("CAMBIO");
      if (cambio.compareTo(CTES.UNO) != 0)
         importe = importe
                  .multiply(cambio)
                  .setScale(2, RoundingMode.HALF_UP);
      return importe;
   }

   private BigDecimal getIva(SQLQuery query, String iva, int i) {
      // Sin cambio devuelve el importe guardado; si no, base convertida por porcentaje
      if (query.getBigDecimal("CAMBIO").compareTo(CTES.UNO) == 0)
         return query.getBigDecimal(iva + "IMP" + i);
      else
         return getImporte(query, iva + "BIM" + i)
                  .multiply(query.getBigDecimal(iva + "POR" + i))
                  .divide(CTES.CIEN, 2, RoundingMode.HALF_UP);
   }

   /**
    * CONTIP and CONCOD are stored only when there is no document key, matching the key findCodigo
    * builds. The binding order follows the 32 columns listed in the prepareInsert call: 16 contact
    * fields, 15 amounts, then cash.
    */
   private void insertConsumo(String tipo, Boolean isp, Integer codigo, ResultSet rs,
            BigDecimal[] consumo, BigDecimal[] alquiler, BigDecimal[] transmision,
            BigDecimal efectivo) throws SQLException {
      if (insertConsumosStatement == null)
         insertConsumosStatement =
                  prepareInsert("#CONSUMOS", "TIPO", "CODIGO", "CONTIP", "CONCOD", "NOMBREF",
                           "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA",
                           "PAIS", "DNICIF", "TIPONIF", "ISP", "CODPAIS", "CONSUMO", "CONSUMO1",
                           "CONSUMO2", "CONSUMO3", "CONSUMO4", "ALQUILER", "ALQUILER1", "ALQUILER2",
                           "ALQUILER3", "ALQUILER4", "TRANSMISION", "TRANSMISION1", "TRANSMISION2",
                           "TRANSMISION3", "TRANSMISION4", "EFECTIVO");
      String dnicif = getDocumentoKey(rs);
      Object tipoTercKey = dnicif == null ? rs.getObject("TIPO") : null;
      Object codigoKey = dnicif == null ? rs.getObject("CODIGO") : null;
      int pos = 1;
      insertConsumosStatement.setObject(pos++, tipo);
      insertConsumosStatement.setObject(pos++, codigo);
      insertConsumosStatement.setObject(pos++, tipoTercKey);
      insertConsumosStatement.setObject(pos++, codigoKey);
      insertConsumosStatement.setObject(pos++, rs.getObject("NOMBREF"));
      insertConsumosStatement.setObject(pos++, rs.getObject("NOMBREC"));
      insertConsumosStatement.setObject(pos++, rs.getObject("DOMICILIO"));
      insertConsumosStatement.setObject(pos++, rs.getObject("DOMICILIO2"));
      insertConsumosStatement.setObject(pos++, rs.getObject("CPOSTAL"));
      insertConsumosStatement.setObject(pos++, rs.getObject("POBLACION"));
      insertConsumosStatement.setObject(pos++, rs.getObject("PROVINCIA"));
      insertConsumosStatement.setObject(pos++, rs.getObject("PAIS"));
      insertConsumosStatement.setObject(pos++, dnicif);
      // Requires the contact row to carry TIPONIF, DNICIF and CODPAIS, as queryContact selects
      // them.
      insertConsumosStatement.setObject(pos++, rs.getObject("TIPONIF"));
      insertConsumosStatement.setObject(pos++, isp);
      insertConsumosStatement.setObject(pos++, rs.getObject("CODPAIS"));
      pos = bindAmounts(insertConsumosStatement, pos, consumo);
      pos = bindAmounts(insertConsumosStatement, pos, alquiler);
      pos = bindAmounts(insertConsumosStatement, pos, transmision);
      insertConsumosStatement.setObject(pos++, efectivo);
      insertConsumosStatement.executeUpdate();
   }

   /**
    * Adds the amounts to the existing columns in place. A row found by findCodigo must still
    * exist, so zero rows updated is raised as an SQLException.
    */
   private void updateConsumo(String tipo, Integer codigo, BigDecimal[] consumo,
            BigDecimal[] alquiler, BigDecimal[] transmision, BigDecimal efectivo)
            throws SQLException {
      if (updateConsumosStatement == null)
         updateConsumosStatement =
                  prepareStatement("UPDATE #CONSUMOS "
                           + "SET CONSUMO=CONSUMO+?,CONSUMO1=CONSUMO1+?,CONSUMO2=CONSUMO2+?,CONSUMO3=CONSUMO3+?,CONSUMO4=CONSUMO4+?,"
                           + "ALQUILER=ALQUILER+?,ALQUILER1=ALQUILER1+?,ALQUILER2=ALQUILER2+?,ALQUILER3=ALQUILER3+?,ALQUILER4=ALQUILER4+?,"
                           + "TRANSMISION=TRANSMISION+?,TRANSMISION1=TRANSMISION1+?,TRANSMISION2=TRANSMISION2+?,TRANSMISION3=TRANSMISION3+?,TRANSMISION4=TRANSMISION4+?,EFECTIVO=EFECTIVO+? "
                           + "WHERE TIPO=? AND CODIGO=?");
      int pos = 1;
      pos = bindAmounts(updateConsumosStatement, pos, consumo);
      pos = bindAmounts(updateConsumosStatement, pos, alquiler);
      pos = bindAmounts(updateConsumosStatement, pos, transmision);
      updateConsumosStatement.setObject(pos++, efectivo);
      updateConsumosStatement.setObject(pos++, tipo);
      updateConsumosStatement.setObject(pos++, codigo);
      if (updateConsumosStatement.executeUpdate() == 0)
         throw new SQLException();
   }

   /**
    * Binds five values (total and four quarters) and returns the next position. A null array binds
    * zeros, as collections and payments do.
    */
   private int bindAmounts(PreparedStatement statement, int pos, BigDecimal[] amounts)
            throws SQLException {
      for (int i = 0; i < 5; ++i)
         statement.setObject(pos++, amounts == null ? CTES.CERO : amounts[i]);
      return pos;
   }

   /**
    * The last parameter is true for DUA rows, which carry their registration date in DUAFECHAREG.
    */
   private void insertFactura(SQLQuery query, Integer codigo, BigDecimal importe, boolean withDua)
            throws SQLException {
      if (insertFacturasStatement == null)
         insertFacturasStatement =
                  prepareStatement("INSERT INTO #FACTURAS (TIPO,CODIGO,ANYO,SERIE,NUMERO,"
                           + "FECHAREG,DOCUMENTO,FECHADOC,IMPORTEFAC) VALUES (?,?,?,?,?,?,?,?,?)");
      int pos = 1;
      insertFacturasStatement.setObject(pos++, tipoOf(query));
      insertFacturasStatement.setObject(pos++, codigo);
      insertFacturasStatement.setObject(pos++, query.get("ANYO"));
      insertFacturasStatement.setObject(pos++, query.get("SERIE"));
      insertFacturasStatement.setObject(pos++, query.get("NUMERO"));
      insertFacturasStatement.setObject(pos++,
               query.get(withDua ? "DUAFECHAREG" : "FECHAREG"));
      insertFacturasStatement.setObject(pos++, query.get("DOCUMENTO"));
      insertFacturasStatement.setObject(pos++, query.get("FECHADOC"));
      insertFacturasStatement.setObject(pos++, importe);
      insertFacturasStatement.executeUpdate();
   }

   /**
    * For TIPONIF 2 the country code is put in front unless the number already starts with it; for
    * example, CODPAIS FR and DNICIF 123 give FR123. Other types keep the number as read, which may
    * be null.
    */
   private String getDocumentoKey(ResultSet rs) throws SQLException {
      int tiponif = rs.getInt("TIPONIF");
      String dnicif = rs.getString("DNICIF"), country = rs.getString("CODPAIS");
      if (tiponif == 2 && country != null && dnicif != null
               && !dnicif.startsWith(country))
         dnicif = country + dnicif;
      return dnicif;
   }

   private int getTrimestre(XDate date) {
      if (calendar == null)
         calendar = new GregorianCalendar();
      calendar.setTime(date);
      // Calendar months count from 0, so May (4) gives 1 + 4/3 = 2, the second quarter.
      return 1 + calendar.get(GregorianCalendar.MONTH) / 3;
   }

   /**
    * True only for received invoices in the 349 regime. The other queries never read S.ISP, and
    * the issued query does not even select it.
    */
   private boolean isIspSop(SQLQuery query) {
      return is349 && query == sopQuery && query.getBoolean("S.ISP");
   }

   /**
    * In the 347 regime the caller's limits are replaced. The result is WHERE ( CONSUMO>=3005.06 OR
    * CONSUMO<=-3005.06) OR EFECTIVO>=6000. Otherwise limits 100 and 500 give WHERE CONSUMO>=100
    * AND CONSUMO<=500, and two nulls give no WHERE at all.
    */
   private void buildConsumosQuery(BigDecimal consumo1, BigDecimal consumo2) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM #CONSUMOS");
      if (is347) {
         consumo1 = LIMITE_347;
         consumo2 = null;
      }
      if (consumo1 != null || consumo2 != null) {
         sb.append(" WHERE");
         if (consumo1 != null) {
            sb.append(is347 ? " (" : " ");
            sb.append(" CONSUMO>=" + consumo1);
            if (is347)
               sb.append(" OR CONSUMO<=-" + consumo1 + ")");
         }
         if (consumo2 != null) {
            if (consumo1 != null)
               sb.append(" AND");
            sb.append(" CONSUMO<=" + consumo2);
         }
         if (is347)
            sb.append(" OR EFECTIVO>=" + LIMITE_EFECTIVO);
      }
      sb.append(" ORDER BY TIPO,NOMBREF,CODIGO");
      resultQuery = newQuery(sb.toString());
      resultQuery.run();
      // Built with the two key parameters unbound; next() binds and runs it for each contact row.
      if (withFacturas)
         facturasQuery =
                  newQuery("SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,IMPORTEFAC FROM"
                           + " #FACTURAS ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
   }

   @Override
   public SQLRow next() {
      row.setNulls();
      if (facturasQuery != null && facturasQuery.hasNext()) {
         row.set("ANYO", facturasQuery);
         row.set("SERIE", facturasQuery);
         row.set("NUMERO", facturasQuery);
         row.set("FECHAREG", facturasQuery);
         row.set("DOCUMENTO", facturasQuery);
         row.set("FECHADOC", facturasQuery);
         row.set("IMPORTEFAC", facturasQuery);
         facturasQuery.next();
      }
      else if (resultQuery != null && resultQuery.hasNext()) {
         String tipo = resultQuery.getString("TIPO");
         BigDecimal efectivo = resultQuery.getBigDecimal("EFECTIVO");
         // En el 347 el efectivo solo se informa para el tipo R
         if (is347 && tipo.equals("S"))
            efectivo = CTES.CERO;
         row.set("TIPO", tipo);
         row.set("NOMBREF", resultQuery);
         row.set("NOMBREC", resultQuery);
         row.set("DOMICILIO", resultQuery);
         row.set("DOMICILIO2", resultQuery);
         row.set("CPOSTAL", resultQuery);
         row.set("POBLACION", resultQuery);
         row.set("PROVINCIA", resultQuery);
         row.set("PAIS", resultQuery);
         row.set("DNICIF", resultQuery);
         row.set("TIPONIF", resultQuery);
         row.set("ISP", resultQuery);
         row.set("CODPAIS", resultQuery);
         row.set("EFECTIVO", efectivo);
         for (String consumo : new String[] { "CONSUMO", "ALQUILER", "TRANSMISION" }) {
            row.set(consumo, resultQuery);
            for (int i = 1; i <= 4; ++i)
               row.set(consumo + i, resultQuery);
         }
         // Binds this contact's TIPO and CODIGO before resultQuery moves on, so the following
         // calls list its invoices.
         if (facturasQuery != null) {
            facturasQuery.set(1, resultQuery.get("TIPO"));
            facturasQuery.set(2, resultQuery.get("CODIGO"));
            facturasQuery.run();
         }
         resultQuery.next();
      } else
         return null;
      return row;
   }

   @Override
   public void close() throws SQLException {
      nextCodigo = 1;
      close(statement);
      statement = null;
      close(repQuery);
      repQuery = null;
      close(sopQuery);
      sopQuery = null;
      close(duaQuery);
      duaQuery = null;
      close(cobrosQuery);
      cobrosQuery = null;
      close(pagosQuery);
      pagosQuery = null;
      close(resultQuery);
      resultQuery = null;
      close(facturasQuery);
      facturasQuery = null;
      close(insertConsumosStatement);
      insertConsumosStatement = null;
      close(updateConsumosStatement);
      updateConsumosStatement = null;
      close(insertFacturasStatement);
      insertFacturasStatement = null;
      close(contactStatement);
      contactStatement = null;
      close(findConsumoStatement);
      findConsumoStatement = null;
      close(tiposChecker);
   }
}
