/*
 * Settles remitted collections, meaning COBROS rows in SITUACION '1' attached to a remittance.
 * Each one is marked '2' with a payment date, and its amount comes off the client's pending total,
 * the bank's risk and the remittance's TOTALC, which moves into TOTPAG. For qualifying remittances
 * a two-line journal entry is also posted. Given a collection code, run settles that one at once
 * at its due date. Given a date and a bank, it opens a cursor over collections due before that
 * date, which next() then processes. Each helper reads the current row of the cursor r2.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class REMESAS_ACT_RIESGOS extends SQLResultSetProcedure {
   private PreparedStatement ps1;
   private PreparedStatement ps;
   private PreparedStatement ps2;
   private PreparedStatement ps3;
   private PreparedStatement ps4;
   private PreparedStatement ps6;
   /**
    * This cursor's current row is the collection that liquidarCobroPagado, insertAsiento,
    * insertApunte and needsAsiento all read from.
    */
   private ResultSet r2;
   private FRM_ASIENTOS a1;
   private FRM_APUNTES a2;
   private CUENTASMOV_DISPONER cd;
   private PAGOSPDT_ACTUALIZAR pp;
   private GregorianCalendar calendar = new GregorianCalendar();
   /**
    * Holds FECHA0 from PARCONT, read once by needsAsiento. close does not clear it.
    */
   private XDate ffecha0;
   private XDate fdate;
   private Integer banco;
   private Integer concepefecto;
   private SimpleDateFormat date_format = new SimpleDateFormat("dd-MM-yy");
   private static final SQLRowType rowType = new SQLRowType();
   static {
      rowType.add("FECHA", Types.DATE);
   }
   private static final String sql2Base;

   /**
    * The same row object is returned on each time-limited return from next.
    */
   private SQLRow returnRow = new SQLRow(rowType);

   /**
    * True only in date mode, from run until the cursor is used up or close is called.
    */
   private boolean pending;
   {
      setReturnRowType(rowType);
   }

   static {
      StringBuilder b = new StringBuilder();
      // This is the shared query that the loaders extend with filters and an ORDER/INDEX clause.
      // It ends with a space so appended text joins cleanly.
      b.append("SELECT EXCLUSIVE CODIGO,CLIENTE,FECHAVEN,CAMBIO,");
      b.append("IMPORTE,DOCUMENTO,C.REMESA,R.FECHA,R.BANCO,R.TIPO,");
      b.append("R.RCUEFDES,R.RCUDEFDES,R.ASIENTO,R.CONTABLE,");
      b.append("B.RDIAS,CB.CUENTA,CL.CUENTA ");
      b.append("FROM COBROS,COBROSREM C,REMESAS R,BANCOS B,");
      b.append("CONTACTOS CB,CLIENTES L,CONTACTOS CL ");
      b.append("WHERE CODIGO=C.COBRO ");
      b.append("AND C.REMESA=R.CODIGO ");
      b.append("AND R.BANCO=B.CODIGO ");
      b.append("AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO ");
      b.append("AND CLIENTE=L.CODIGO ");
      b.append("AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO ");
      sql2Base = b.toString();
   }

   @Override
   public void run(XArray args) throws SQLException {
      Iterator<?> it = args.iterator();
      // Una fecha (y banco) para varios cobros, o el código de un cobro.
      Object dato = it.next();
      // In date mode the second argument is the bank. It may be null, in which case no bank filter
      // is applied.
      if (dato instanceof XDate) {
         fdate = (XDate) dato;
         banco = (Integer) it.next();
      }
      assert !it.hasNext();

      close();
      loadConcepto();

      if (dato instanceof XDate) {
         cargaCobrosRemesas();
         pending = true;
      } else {
         loadPendingCobro((Integer) dato);
         // In code mode the collection is settled with its own due date and no bank days added.
         // Its statements are then closed.
         liquidarCobroPagado((XDate) r2.getObject("FECHAVEN"));
         close();
      }
   }

   private void loadConcepto() throws SQLException {
      ps1 = prepareStatement("SELECT RCONEFPAG FROM PARCYP WHERE CODIGO=1");
      ResultSet rs1 = ps1.executeQuery();
      rs1.next();
      concepefecto = (Integer) rs1.getObject("RCONEFPAG");
   }

   private void loadPendingCobro(Integer cobro) throws SQLException {
      StringBuilder b = new StringBuilder(sql2Base);
      b.append("AND SITUACION='1' ");
      b.append("ORDER BY CODIGO INDEX CODIGO=?");
      ps =
            prepareStatement(b.toString());
      ps.setObject(1, cobro);
      r2 = ps.executeQuery();
      if (!r2.next()) {
         throw new SQLException("No se ha podido actualizar los riesgos.");
      }
   }

   // Situación='1', Fecha de vencimiento < parametro(fdate)
   private void cargaCobrosRemesas() throws SQLException {
      StringBuilder b = new StringBuilder(sql2Base);
      if (banco != null) {
         b.append("AND R.BANCO=? ");
      }
      b.append("ORDER BY SITUACION,FECHAVEN ");
      // Selects only collections due strictly before fdate. next applies the bank's extra days
      // later.
      b.append("INDEX SITUACION='1',FECHAVEN<?");
      ps =
            prepareStatement(b.toString());
      int i = 1;
      if (banco != null) {
         ps.setObject(i++, banco);
      }
      ps.setObject(i++, fdate);
      r2 = ps.executeQuery();
   }

   private void liquidarCobroPagado(XDate faeco) throws SQLException {
      BigDecimal limpor = r2.getBigDecimal("IMPORTE");
      // D - Divisa
      BigDecimal limpore = limpor.multiply(r2.getBigDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP);

      // CÁLCULO DE RIESGOS BANCARIOS +++++++++++++++++++++++++++++++++++++++
      {
         if (ps2 == null)
            ps2 = prepareStatement("UPDATE COBROS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=?");
         ps2.setObject(1, faeco);
         ps2.setObject(2, r2.getObject("CODIGO"));
         if (ps2.executeUpdate() == 0)
            throw new SQLException("No se ha podido actualizar los riesgos.");

         // The client's pending total is updated with the negated amount under type "C".
         updatePagosPdt(r2.getObject("CLIENTE"), limpor.negate());

         if (ps3 == null)
            ps3 = prepareStatement("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
         ps3.setObject(1, limpore);
         ps3.setObject(2, r2.getObject("R.BANCO"));
         if (ps3.executeUpdate() == 0)
            throw new SQLException("No se ha podido actualizar los riesgos.");

         if (ps4 == null)
            ps4 = prepareStatement("UPDATE REMESAS SET TOTALC=TOTALC-?,TOTPAG=TOTPAG+? WHERE CODIGO=?");
         ps4.setObject(1, limpore);
         ps4.setObject(2, limpore);
         ps4.setObject(3, r2.getObject("C.REMESA"));
         if (ps4.executeUpdate() == 0)
            throw new SQLException("No se ha podido actualizar los riesgos.");
         // The code of the new journal entry is stored on the collection's COBROSREM row.
         if (needsAsiento()) {
            if (ps6 == null)
               ps6 = prepareStatement("UPDATE COBROSREM SET ASIENTO=? WHERE COBRO=?");
            ps6.setObject(1, insertAsiento(faeco, limpore));
            ps6.setObject(2, r2.getObject("CODIGO"));
            if (ps6.executeUpdate() == 0)
               throw new SQLException("No se ha podido actualizar los riesgos.");
         }
      }
   }

   private Integer insertAsiento(XDate fecha, BigDecimal importe) throws SQLException {
      if (a1 == null) {
         a1 = new FRM_ASIENTOS();
         a1.init(this);
      }
      // configure is called before each getRow and insert, so the helper can be reused for every
      // collection.
      a1.configure();
      SQLRow row1 = a1.getRow();
      row1.set("FECHA", fecha);
      row1.set("DIARIO", 1);

      a1.insert();
      // CODIGO is read back only after the insert has assigned it.
      Integer asiento = row1.getInteger("CODIGO");
      // cta debe: cuenta definitiva del cliente o banco.
      String ctad = resolveCuenta(r2.getString("CB.CUENTA"), r2.getString("R.RCUDEFDES"));
      // cta haber: cuenta efecto del cliente o banco.
      String ctah = resolveCuenta(r2.getString("CL.CUENTA"), r2.getString("R.RCUEFDES"));
      insertApunte(asiento, 1, fecha, ctad, ctah, true, importe);
      insertApunte(asiento, 2, fecha, ctah, ctad, false, importe);

      return asiento;
   }

   private void insertApunte(Integer asiento, int linea, XDate fecha, String cuenta, String contrap, boolean esdebe,
         BigDecimal valor) throws SQLException {
      if (a2 == null) {
         a2 = new FRM_APUNTES();
         a2.init(this);
      }
      // Fecha de vencimiento y DOCUMENTO, hasta 20 caracteres.
      String docum = date_format.format(r2.getDate("FECHAVEN"));
      docum += " ";
      docum += r2.getString("DOCUMENTO");
      if (docum.length() > 20) {
         docum = docum.substring(0, 20);
      }

      a2.configure();
      SQLRow row2 = a2.getRow();
      row2.set("ASIENTO", asiento);
      row2.set("LINEA", linea);
      row2.set("FECHA", fecha);
      row2.set("CUENTA", cuenta);
      row2.set("CONCEP", concepefecto);
      row2.set("DOCUM", docum);
      row2.set("CONTRAP", contrap);
      row2.set("ESDEBE", esdebe);
      row2.set("VALOR", valor);
      row2.set("OBSERV", "Remesa Nº " + r2.getObject("C.REMESA"));

      a2.insert();
   }

   private String resolveCuenta(String cuench, String cuenfec) throws SQLException {
      if (cd == null) {
         cd = new CUENTASMOV_DISPONER();
         cd.init(this);
      }
      return cd.run(cuench, cuenfec);
   }

   @Override
   public SQLRow next() throws SQLException {
      // Nothing is pending in code mode, after close, or once the cursor is exhausted.
      if (!pending) {
         return null;
      }
      long time = System.currentTimeMillis();
      while (r2.next()) {
         XDate fvenc = (XDate) r2.getDate("FECHAVEN");
         // Calcula fecha de liquidación.
         calendar.setTime(fvenc);
         // The settlement date is the due date plus the bank's RDIAS days, so a due day of 10 with
         // RDIAS 3 gives day 13. Only rows whose settlement date is on or before fdate are
         // settled; the rest stay in '1'.
         calendar.add(Calendar.DATE, r2.getInt("B.RDIAS"));
         XDate lfecha0 = new XDate(calendar);

         if (fdate.compareTo(lfecha0) >= 0) {
            liquidarCobroPagado(lfecha0);
         }

         // Each row is committed, so work already done is kept across the time-limited returns.
         commit();

         // Si han pasado más de 1 segundo, salgo.
         if (System.currentTimeMillis() - time > 1000) {
            returnRow.set(1, fvenc);
            return returnRow;
         }
      }
      close();
      return null;
   }

   // Devuelve true si la remesa es de tipo 'D', tiene cuentas de efectos y es contable,
   // y además ya tiene asiento o su fecha es anterior a FECHA0.
   private boolean needsAsiento() throws SQLException {
      // The remittance must be of type 'D', have both effect accounts set and be marked CONTABLE.
      if (r2.getObject("R.TIPO").equals("D") && r2.getObject("R.RCUEFDES") != null
            && r2.getObject("R.RCUDEFDES") != null && r2.getBoolean("R.CONTABLE")) {
         if (r2.getObject("R.ASIENTO") != null) {
            return true;
         }
         if (ffecha0 == null) {
            Statement st = createStatement();
            ResultSet rs = st.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
            rs.next();
            ffecha0 = (XDate) rs.getObject(1);
            st.close();
         }
         // Without an existing entry, the remittance date must be strictly before FECHA0.
         return r2.getDate("R.FECHA").compareTo(ffecha0) < 0;
      }
      return false;
   }

   private void updatePagosPdt(Object cliente, BigDecimal valor) throws SQLException {
      if (pp == null) {
         pp = new PAGOSPDT_ACTUALIZAR();
         pp.init(this);
      }
      pp.run("C", (Integer) cliente, valor);
   }

   @Override
   public void close() throws SQLException {
      // Cleared first so that next returns null after any close.
      pending = false;
      close(ps1);
      ps1 = null;
      close(ps);
      ps = null;
      r2 = null;
      close(ps2);
      ps2 = null;
      close(ps4);
      ps4 = null;
      close(ps6);
      ps6 = null;
      close(ps3);
      ps3 = null;
      close(a2);
      close(a1);
      close(cd);
      close(pp);
   }
}
