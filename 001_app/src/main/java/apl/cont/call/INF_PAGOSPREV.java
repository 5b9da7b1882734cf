/*
 * Expands the scheduled payments in PAGOSPREV into one forecast row per due date and returns them
 * ordered by date and code. A worker call to run builds a filtered query over the payments and
 * creates the temporary table #PREVISIONES. It then steps each payment from FECHAINI in units of
 * PERIODO days, months or years, and inserts each date that falls inside the requested range. A
 * later call to run with no parameters opens a query over #PREVISIONES; next then hands out its
 * rows one at a time, and close releases the queries and the insert statement.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_PAGOSPREV extends SQLWorkerProcedure
{
   /**
    * pagosQuery is built and read only by the worker path; previsionesQuery is opened only by the
    * reader path and must exist before next is called.
    */
   private SQLQuery pagosQuery, previsionesQuery;

   private PreparedStatement insertStatement;
   private GregorianCalendar calendar = new GregorianCalendar();
   /**
    * One instance is refilled and returned by every next call, so a caller must copy its values
    * before asking for the next row.
    */
   private final SQLRow row = new SQLRow(rowType);

   private static final SQLRowType rowType;
   static
   {
      rowType = new SQLRowType();
      rowType.add("FECHAVEN", Types.DATE);
      rowType.add("CODIGO",   Types.INTEGER);
      rowType.add("NOMBRE",   Types.CHAR);
      rowType.add("NOMBRE2",  Types.CHAR);
      rowType.add("FECHAFIN", Types.DATE);
      rowType.add("BANCO",    Types.INTEGER);
      rowType.add("GESTIPO",  Types.CHAR);
      rowType.add("IMPORTE",  Types.DECIMAL);
   }

   //////////
   // API //
   ////////

   public SQLRowType getReturnRowType(XArray params)
   {
      // An empty inner list marks the reader call that returns forecast rows; any other list marks
      // a worker call.
      return (((XArray)params.get(0)).size() > 0 ? t_worker : rowType);
   }

   public void run(XArray params) throws SQLException
   {
      assert (params.size() == 1);
      Iterator i = ((XArray) params.get(0)).iterator();

      if (isWorker())
      {
         // Worker parameters come in a fixed order: codigo, fdesde, fhasta, gesTipo, banco; any of
         // them may be null.
         Integer codigo = (Integer) i.next();
         XDate   fdesde = XDate.get(i.next());
         XDate   fhasta = XDate.get(i.next());
         String  gesTipo= (String) i.next();
         Integer banco  = (Integer) i.next();

         assert (!i.hasNext());
         createForecasts(codigo,fdesde,fhasta,gesTipo,banco);
      }
      else
      {
         assert (!i.hasNext());
         throwPendingError();
      }
   }

   private void createForecasts(Integer codigo, XDate fdesde, XDate fhasta, String gesTipo, Integer banco) throws SQLException
   {
      // isRunning creates #PREVISIONES, and it has to run first because insertPrevision writes
      // into that table during calculate.
      isRunning();
      buildQuery(codigo,fdesde,fhasta,gesTipo,banco);
      calculate(fdesde,fhasta);
   }

   private void isRunning() throws SQLException
   {
      message("Creando tabla PREVISIONES...");

      Statement st = createStatement();
      // The key (FECHAVEN,CODIGO) means inserting a second forecast with the same date and code
      // fails with an SQLException.
      st.executeUpdate(
         "CREATE TABLE #PREVISIONES"+
         " (FECHAVEN DATE NOT NULL,"+
         "CODIGO INTEGER NOT NULL,"+
         "NOMBRE CHAR(40) NOT NULL,"+
         "NOMBRE2 CHAR(40),"+
         "FECHAFIN DATE NOT NULL,"+
         "BANCO INTEGER,"+
         "GESTIPO CHAR(40) NOT NULL,"+
         "IMPORTE DECIMAL(2) NOT NULL,"+
         "PRIMARY KEY (FECHAVEN,CODIGO))");

      st.close();
   }

   private void buildQuery(Integer codigo, XDate fdesde, XDate fhasta, String gesTipo, Integer banco)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT CODIGO,NOMBRE,NOMBRE2,TIPO,PERIODO,");
      sb.append("IMPORTE,FECHAINI,FECHAFIN,BANCO,B.NOMBREF ");
      sb.append("FROM PAGOSPREV,CONTACTOS B ");

      // The outer joins (*=) fetch the bank contact's NOMBREF while still keeping payments that
      // have no BANCO.
      sb.append("WHERE 'B'*=B.TIPO AND BANCO*=B.CODIGO");
      if (banco != null)
      {
         assert ("B".equals(gesTipo));
         // A specific bank narrows the query to that bank; gesTipo is only checked by the
         // assertion.
         sb.append(" AND BANCO=" +banco);
      }
      else if (gesTipo != null)
      {
         assert (banco == null);
         // Without a bank, "B" keeps payments that have a bank and any other gesTipo keeps those
         // without one.
         if (gesTipo.equals("B"))
            sb.append(" AND BANCO<>NULL");
         else sb.append(" AND BANCO=NULL");
      }
      else assert(banco == null && gesTipo == null);

      // The two bounds keep every payment whose FECHAINI..FECHAFIN span overlaps the requested
      // period, even if it starts before fdesde.
      if (fdesde != null) sb.append(" AND FECHAFIN>='" +fdesde +"'");
      if (fhasta != null) sb.append(" AND FECHAINI<='" +fhasta +"'");

      // codigo appears only in the INDEX clause, never in the WHERE conditions.
      if (codigo != null)
      {
         sb.append(" ORDER BY CODIGO");
         sb.append(" INDEX CODIGO=" +codigo);
      }
      else if (fdesde != null)
      {
         sb.append(" ORDER BY FECHAFIN,CODIGO");
         sb.append(" INDEX FECHAFIN>'" +fdesde +"'");
      }
      else sb.append(" ORDER BY CODIGO");

      pagosQuery = newQuery(sb.toString());
   }

   private void calculate(XDate fdesde, XDate fhasta) throws SQLException
   {
      pagosQuery.run();
      while (pagosQuery.hasNext())
      {
         String msg = "Calculando Previsión   " +pagosQuery.get("CODIGO");
         message(msg);

         // TIPO chooses the calendar unit: "D" days, "M" months, "A" years; any other value throws
         // AssertionError.
         String _tipo = pagosQuery.getString("TIPO");
         int _periodo = pagosQuery.getInt("PERIODO");
         XDate _finx = pagosQuery.getDate("FECHAFIN");
         XDate _fini = pagosQuery.getDate("FECHAINI");

         calendar.setTime(_fini);
         int field; // del calendar
         if (_tipo.equals("D")) field = Calendar.DATE;
         else if (_tipo.equals("M")) field = Calendar.MONTH;
         else if (_tipo.equals("A")) field = Calendar.YEAR;
         else throw new AssertionError();

         // p counts the steps already taken and is used only by the month branch to recompute the
         // date from FECHAINI.
         int p = 1;
         while (true)
         {
            XDate fdoc = new XDate(calendar);
            message(msg +"  :  " +fdoc.getDMY());
            // Each exit from this loop advances pagosQuery; the outer loop relies on that to move
            // to the next payment.
            if ((fdoc.compareTo(_finx) > 0) ||
               (fhasta != null && fdoc.compareTo(fhasta) > 0))
            {
               pagosQuery.next();
               break;
            }
            else
            {
               // Dates before fdesde are still stepped through so the series stays aligned with
               // FECHAINI, but they are not inserted.
               if (fdesde == null || fdoc.compareTo(fdesde) >= 0)
                  insertPrevision(fdoc);

               // A PERIODO of zero yields at most one forecast, on FECHAINI itself.
               if (_periodo == 0)
               {
                  pagosQuery.next();
                  break;
               }
               else
               {
                  // Months are recomputed from FECHAINI so a short month does not shorten later
                  // dates: starting 31 Jan with PERIODO 1, p=1 gives 28 Feb and p=2 gives 31 Mar,
                  // where adding one month each time would stay on the 28th.
                  if (field == Calendar.MONTH)
                  {
                     calendar.setTime(_fini);
                     calendar.add(field,(_periodo * p));
                  }
                  else calendar.add(field,_periodo);
               }
            }
            p++;
         }
      }
   }

   private void insertPrevision(XDate fven) throws SQLException
   {
      // Prepared on first use and reused for every later insert until close.
      if (insertStatement == null) insertStatement = prepareStatement(
            "INSERT INTO #PREVISIONES (FECHAVEN,CODIGO,NOMBRE,NOMBRE2,"+
            "FECHAFIN,BANCO,GESTIPO,IMPORTE) "+
         "VALUES (?,?,?,?,?,?,?,?)");

      // obtener cgesTipo del banco
      Integer banco = (Integer) pagosQuery.get("BANCO");
      String cgesTipo;
      // GESTIPO gets the literal "Caja" for payments without a bank, otherwise the bank contact's
      // NOMBREF.
      if (banco == null) cgesTipo = "Caja";
      else cgesTipo = pagosQuery.getString("B.NOMBREF");

      int c = 1;
      insertStatement.setObject(c++,fven);
      insertStatement.setObject(c++,pagosQuery.get("CODIGO"));
      insertStatement.setObject(c++,pagosQuery.getString("NOMBRE"));
      insertStatement.setObject(c++,pagosQuery.getString("NOMBRE2"));
      insertStatement.setObject(c++,pagosQuery.get("FECHAFIN"));
      insertStatement.setObject(c++,banco);
      insertStatement.setObject(c++,cgesTipo);
      insertStatement.setObject(c++,pagosQuery.get("IMPORTE"));
      insertStatement.executeUpdate();
   }

   private void throwPendingError()
   {
      // Created once; later reader calls rerun the same query.
      if (previsionesQuery == null) previsionesQuery = newQuery(
         "SELECT * FROM #PREVISIONES ORDER BY FECHAVEN,CODIGO");
      previsionesQuery.run();
   }

   public SQLRow next()
   {
      // Returns null once every row of #PREVISIONES has been handed out.
      if (!previsionesQuery.hasNext()) return null;

      row.set("FECHAVEN",previsionesQuery);
      row.set("CODIGO",previsionesQuery);
      row.set("NOMBRE",previsionesQuery);
      row.set("NOMBRE2",previsionesQuery);
      row.set("FECHAFIN",previsionesQuery);
      row.set("BANCO",previsionesQuery);
      row.set("GESTIPO",previsionesQuery);
      row.set("IMPORTE",previsionesQuery);
      previsionesQuery.next();
      return row;
   }

   public void close() throws SQLException
   {
      // Each resource is nulled after closing so that a later run prepares a new one.
      close(pagosQuery); pagosQuery = null;
      close(previsionesQuery); previsionesQuery = null;
      close(insertStatement); insertStatement = null;
   }
}
