/*
 * Closes a company's accounting year by building the next year's database, or, when reopening,
 * redoes the closing against a next-year database that already exists. run reads the arguments,
 * registers the next year in BDDATOS, locks tables, reads the PARCONT period dates and runs checks
 * on the old year before it touches the new database. It then copies schema, procedures, data,
 * users and ALTER TABLE statements into a new database, or opens the existing one and removes its
 * special entries. It posts the regularization, closing and opening entries through the entry
 * forms and sets the old year's lock date. Steps share state through fields (connections, forms,
 * the date arrays, balanceDifference), so the call order in run must be kept; on a failed close,
 * the finally block tries to drop the new database.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLWorkerProcedure;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Proceso para cerrar el ejercicio o revertir un cierre.
 */
public class CERRAR_EJERCICIO extends SQLWorkerProcedure
{
     // Argumentos.
     private boolean reopening;	// Si se reabre un ejercicio ya cerrado.
     /**
      * When null, every entry-related step (renumbering, entry checks, special and old/next entry
      * deletion, accumulation, regularization, closing and opening entries, previous sums) returns
      * early, so only the database copy and the date updates run.
      */
     private String summaryAccount; // Cuenta de contrapartida de la regularización.
     /**
      * Running total built by createRegularizationEntry as the negated sum of the regularized
      * balances; createClosingEntries reads it to adjust the summary account, so the
      * regularization must run first.
      */
     private BigDecimal balanceDifference;

     // Para conectar con la BD antigua y con la nueva.
     protected Connection mainConnection;
     /**
      * Next year's database, opened by createDatabase or reopenDatabase; opening forms,
      * deleteNextEntries, carryPreviousSums and the final renumbering write through it.
      */
     protected Connection newConnection;

     // Formularios de Asientos y Apuntes.
     private FRM_ASIENTOS closingEntries, openingEntries;
     /**
      * Closing forms write to the old year through this worker and opening forms to newConnection;
      * initEntryForms only builds them when summaryAccount is set.
      */
     private FRM_APUNTES closingLines, openingLines;

     // Para llamar a RECOVER_CONT.
     private RECOVER_CONT recoverer;
     /**
      * Reused argument list for RECOVER_CONT, cleared before each run.
      */
     private XArray workerArgs = new XArray();

        /**
         * oldYear and companyId are parsed from the worker connection URL in registerNewDatabase;
         * newYear is always oldYear + 1.
         */
        private Integer oldYear;
        private Integer newYear;
        private Integer companyId;

        /**
         * NIVMOV from PARCONT; the regularization and closing queries only read CUENTAS rows at
         * this level.
         */
        private Integer accountLevel;
        /**
         * Shared scratch calendar for readAccountingParams and checkPendingReceipts; each use
         * resets it with setTime first.
         */
        private GregorianCalendar calendar = new GregorianCalendar();
        /**
         * True only when oldYear is 2007; it enables the NIC_CERRAR_EJERCICIO steps, skips copying
         * six tables, maps opening accounts through NIC_EQUIV_CUENTAS and skips carryPreviousSums.
         */
        private boolean nic2007;
        private NIC_CERRAR_EJERCICIO nicClosing;

     /**
      * PARCONT FECHA0..FECHA13 of the old year; index 12 is the date given to the closing entries
      * and used by the checks.
      */
     protected XDate[] periodStarts = new XDate[14];
     /**
      * Each element is the matching periodStarts date moved one year ahead; index 0 is the new
      * year's opening date, and all 14 become the new database's PARCONT dates.
      */
     protected XDate[] periodEnds = new XDate[14];
//Run
@Override
public void run(XArray args) throws SQLException
  {
      // Arguments are positional: the summary account (String, may be null), then the reopening
      // flag as a Boolean.
      Iterator iter = args.iterator();
      summaryAccount = (String)iter.next();
      reopening = ((Boolean)iter.next()).booleanValue();
      assert (!iter.hasNext());
  message("Iniciando proceso...");
        // Only a newly built database is dropped on failure; when reopening, the existing
        // next-year database is never dropped.
        boolean oldDatabaseDeletion = !reopening;

     // Register the new database.
     String newDataBaseName = null;
        // Only the ADMIN user gets sudoBegin, matched by sudoEnd in the inner finally so it runs
        // even if closing connections throws.
        boolean isAdmin = "ADMIN".equals (getUserName());
        try
            {
                if (isAdmin) sudoBegin();
                String oldCompanyName = getCompanyName();
                message("Conectando con " + oldCompanyName + "...");
                // Separate DBA connection to the same company database with manual commit;
                // BDDATOS, ACCESOS and the NIC steps go through it and are committed together near
                // the end.
                mainConnection = getConnection (oldCompanyName, "DBA");
                mainConnection.setAutoCommit(false);
                // Also sets companyId, oldYear, newYear, nic2007 and nicClosing, which the later
                // steps depend on.
                newDataBaseName = registerNewDatabase (oldCompanyName);
                // The old year's entries are renumbered before its tables are locked.
                renumberEntries(getConnection());
                lockTables(getConnection());
                // Fills periodStarts, periodEnds and accountLevel; every later date-based step
                // needs them.
                readAccountingParams();
                //
                if (nic2007)
                    {
                        nicClosing.configurar (mainConnection,accountLevel);
                        nicClosing.comprobarCuentasMovimiento();
                    }
                //
                unlockEntries();
                // Each check throws on the first problem found, which stops the process before any
                // work on the new database.
                checkUnbalancedEntries();
                checkAmortization();
                checkPendingReceipts();
                // Reopening reuses the existing database and removes the previous regularization,
                // closing and opening entries so they can be posted again.
                if (reopening) reopenDatabase (newDataBaseName);
                else buildNewDatabase (newDataBaseName);
                accumulateLines();
                //
                createRegularizationEntry();
                createClosingEntries();
                if (!nic2007) carryPreviousSums();
                markLockDate();
                // Final renumbering runs on the new database after the opening entry has been
                // forced to number 1.
                renumberEntries(newConnection);
                //
                message("Finalizando proceso...");
            // When reopening, the new database work is committed here; when closing, the new
            // database goes back to shared mode and the new year's ACCESOS rows are added on
            // mainConnection before it commits.
            if (reopening)
            {
                newConnection.commit();
            }
            else
            {
                setSharedMode();
                throwPendingError();
            }
            // The main connection commits before the worker, so the old year's changes are
            // committed only after the new BDDATOS row has been committed.
            mainConnection.commit();
                // This is cleared once the new database is registered, so the new database is kept
                // if the worker commit below fails.
                oldDatabaseDeletion = false;
            // Commits the work done through the worker's own statements and forms, such as the old
            // year's entries and PARCONT changes.
            commit();
            }
        finally
            {
                try
                    {
                        if (mainConnection!=null)
                            mainConnection.close();
                        if (newConnection!=null)
                            newConnection.close();
                        if (oldDatabaseDeletion && newDataBaseName!=null)
                            {
                                // Drop the new database.
                                try
                                    {
                                        // The drop goes through the worker connection and any
                                        // error is swallowed, so the exception from the try block
                                        // is the one that propagates.
                                        Statement st = this.createStatement();
                                        st.executeUpdate ("DROP DATABASE "+newDataBaseName);
                                        st.close();
                                    }
                                catch (SQLException oho)
                                    {
                                    }
                            }
                    }
                finally
                    {
                        if (isAdmin) sudoEnd();
                    }
            }
  }
/**
 * Parses the tail of the worker URL as name_year_company: for a URL ending in EMP_2006_3,
 * companyId is 3, oldYear is 2006, newYear is 2007, and the returned name is oldName_2007_3.
 */
private String registerNewDatabase (String oldName) throws SQLException
  {
  message ("Registrando la nueva base de datos...");
  String connURL = getConnection().getMetaData().getURL();
  int num = connURL.lastIndexOf('_');
  String numEmp = connURL.substring (num + 1);
  companyId = Integer.valueOf(numEmp);
  String connName = connURL.substring(0,num);
  num = connName.lastIndexOf('_');
  String anyo = connName.substring (num + 1);
  oldYear = Integer.valueOf(anyo);
      //
      newYear = Integer.valueOf(oldYear.intValue()+1);
  //
  connName = oldName+"_"+newYear+"_"+companyId;
  // NIC2007...
  nic2007 = 2007 == oldYear.intValue();
  // NIC_CERRAR_EJERCICIO is created once and bound to this worker.
  if (nic2007)
      {
          if (nicClosing==null)
              {
                  nicClosing = new NIC_CERRAR_EJERCICIO();
                  nicClosing.init(this);
              }
      }
  //
  PreparedStatement st;
  // Locks the BDDATOS row of the next year; a row there means the year is already closed, so
  // closing requires it to be absent and reopening requires it to be present.
  st = mainConnection.prepareStatement
      ("SELECT EXCLUSIVE EMPRESA FROM BDDATOS WHERE EMPRESA=? AND ANYO=?");
  st.setObject(1,companyId);
  st.setObject(2,newYear);
  ResultSet r = st.executeQuery();
  if (r.next())
  	{
		if (!reopening) throw new SQLException("El ejercicio "+oldYear+" ya está cerrado.");
  	}
  else
	{
		if (reopening) throw new SQLException("El ejercicio "+oldYear+" no está registrado.");
	}
  st.close();
  // The registration is made on mainConnection and becomes permanent only when mainConnection
  // commits in run.
  if (reopening==false)
  	{
		st = mainConnection.prepareStatement
			("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)");
		st.setObject(1,companyId);
		st.setObject(2,newYear);
  		st.executeUpdate();
		st.close();
  	}
  return connName;
  }
/**
 * Copies each ACCESOS user of (companyId, oldYear) to a new row for (companyId, newYear), reusing
 * one insert whose first two parameters stay fixed.
 */
private void throwPendingError() throws SQLException
{
   PreparedStatement ps1, ps2;
   ps1 = mainConnection.prepareStatement
            ("SELECT USUARIO FROM ACCESOS ORDER BY EMPRESA,ANYO INDEX EMPRESA=?,ANYO=?");
	ps1.setObject(1, companyId);
	ps1.setObject(2, oldYear);
	ps2 = mainConnection.prepareStatement
            ("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)");
	ps2.setObject(1, companyId);
	ps2.setObject(2, newYear);
   ResultSet rs = ps1.executeQuery();
   while (rs.next())
   {
		ps2.setObject(3, rs.getObject("USUARIO"));
		ps2.executeUpdate();
	}
	ps1.close();
	ps2.close();
}
/**
 * Opens the existing next-year database with manual commit and exclusive table locks, builds the
 * forms and removes the special entries; no data is copied.
 */
private void reopenDatabase (String connName) throws SQLException
  {
  newConnection = getConnection(connName,"DBA");
  newConnection.setAutoCommit(false);
  lockTables(newConnection);
  initEntryForms();
  deleteSpecialEntries();
  }
/**
 * The order matters: tables are created without the ALTER TABLE statements, procedures are stored,
 * isRunning copies the data, the NIC chart and PARCONT dates are set, and only then are the ALTER
 * TABLE statements applied, followed by users and the two entry deletions.
 */
private void buildNewDatabase (String connName) throws SQLException
     {
     createDatabase(connName);
     stopWorker();
     copyScript();
     copyProcedures();
     initEntryForms();
     isRunning();
     if (nic2007) nicClosing.crearNuevoPlanGeneralContable(newConnection);
     updateAccountingParams();
     createForeignKeys();
     copyUsersAndGrants();
     deleteOldEntries();
     deleteNextEntries();
     }
private void createDatabase (String connName) throws SQLException
{
    message("Creando base de datos "+connName+"...");
    Statement st = this.createStatement();
    try
    {
        // A database left with the same name is dropped first; any error here, such as it not
        // existing, is ignored.
        st.executeUpdate ("DROP DATABASE "+connName);
    }
    catch (SQLException oho)
    {
    }
    st.executeUpdate ("CREATE DATABASE "+connName);
    st.close();
    message("Conectando con "+connName+"...");
    newConnection = getConnection(connName,"DBA");
}
/**
 * Puts the new database in exclusive mode for the whole build; setSharedMode reverses it at the
 * end of a successful close.
 */
private void stopWorker() throws SQLException
  {
  Statement st = newConnection.createStatement();
  st.executeUpdate("SET EXCLUSIVE MODE");
  st.close();
  }
private void setSharedMode() throws SQLException
  {
  Statement st = newConnection.createStatement();
  st.executeUpdate("SET SHARED MODE");
  st.close();
  }
/**
 * Replays the old database's script on the new one, skipping each statement that starts with ALTER
 * TABLE; createForeignKeys applies those after the data copy. The progress counter advances only
 * on CREATE TABLE statements.
 */
private void copyScript() throws SQLException
  {
  Statement st = this.createStatement();
  Statement stDst = newConnection.createStatement();
  String script;
  int num = 1;
  ResultSet r = st.executeQuery ("GET DATABASE SCRIPT");
  while (r.next())
     {
     script = r.getString(1);
     if (script.startsWith("CREATE TABLE"))
        message ("Creando base de datos...",num++);
     if (!script.startsWith("ALTER TABLE")) stDst.executeUpdate(r.getString(1));
     }
  st.close();
  stDst.close();
  }
/**
 * Re-creates each stored procedure in the new database from its name, passing its stored class
 * file as the statement parameter.
 */
private void copyProcedures() throws SQLException
  {
  Statement st = this.createStatement();
  ResultSet r = st.executeQuery
        ("SELECT NAME,CLASSFILE FROM SYS.PROCEDURES ORDER BY NAME");
  while (r.next())
     {
     String name = r.getString(1);
     String className = name;
     message ("Almacenando... "+name);
     PreparedStatement stmt =
        newConnection.prepareStatement ("CREATE PROCEDURE "+className+",?");
     stmt.setObject (1,r.getObject(2));
     stmt.executeUpdate();
     stmt.close();
     }
  st.close();
  }
private void copyUsersAndGrants() throws SQLException
  {
  message ("Creando usuarios y permisos...");
  transferUsersAndGrants(newConnection);
  }
private void initEntryForms()
  {
  if (summaryAccount==null) return;
  closingEntries = new FRM_ASIENTOS();
  closingEntries.init(this);
  openingEntries = new FRM_ASIENTOS();
  openingEntries.init(newConnection);
  closingLines = new FRM_APUNTES();
  closingLines.init(this);
  openingLines = new FRM_APUNTES();
  openingLines.init(newConnection);
  }
/**
 * Applies exactly the ALTER TABLE statements that copyScript skipped, in script order.
 */
private void createForeignKeys() throws SQLException
  {
  message ("Creando claves ajenas...");
  Statement stSrc = createStatement();
  Statement stDst = newConnection.createStatement();
  String script;
  int num = 1;
  ResultSet r = stSrc.executeQuery ("GET DATABASE SCRIPT");
  while (r.next())
     {
     script = r.getString(1);
     if (script.startsWith("ALTER TABLE"))
        {
        message ("Creando claves ajenas...",num++);
        stDst.executeUpdate(script);
        }
     }
  stSrc.close();
  stDst.close();
  }
/**
 * Locks every table of the given database exclusively; run uses it on the worker connection and
 * reopenDatabase on the new database.
 */
private void lockTables (Connection targetConn) throws SQLException
  {
  message("Bloqueando tablas...");
  Statement st = targetConn.createStatement();
  st.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
  st.close();
  }
private void readAccountingParams() throws SQLException
{
    message ("Leyendo parámetros contables...");
    StringBuilder sql = new StringBuilder();
    sql.append ("SELECT NIVMOV");
    for (int i=0;i<14;i++)
        {
            sql.append (",FECHA"+i);
        }
    sql.append (" FROM PARCONT WHERE CODIGO=1");
    Statement st = createStatement();
    ResultSet r=st.executeQuery (sql.toString());
    r.next();
    accountLevel = (Integer)r.getObject("NIVMOV");
    for (int i=0;i<14;i++)
        {
            periodStarts[i]= (XDate)r.getDate("FECHA"+i);
            //+1 año 1 dia y se vuelve a calcular el dia.
            calendar.setTime (periodStarts[i]);
            // Each new date is built as old date + 1 day + 1 year − 1 day, so month ends stay
            // month ends: 2007-02-28 becomes 2007-03-01, then 2008-03-01, then 2008-02-29.
            calendar.add (Calendar.DATE,1);
            calendar.add (Calendar.YEAR,1);
            calendar.add (Calendar.DATE,-1);
            periodEnds[i] = new XDate (calendar);
        }
    //comprobamos que la fecha0 corresponde con la 12+1dia
    calendar.setTime (periodStarts[12]);
    calendar.add (Calendar.DATE,1);
    XDate compDate = new XDate (calendar);
    if (compDate.compareTo(periodEnds[0])!=0)
        throw new SQLException ("Error calculando de las fechas de los periodos.");
    st.close();
}
private void unlockEntries() throws SQLException
  {
  message ("Desbloqueando asientos...");
  Statement st = createStatement();
  st.executeUpdate ("UPDATE PARCONT SET FECHABLOQ=NULL WHERE CODIGO=1");
  st.close();
  }
/**
 * Runs ASIENTOS_RENUMERAR on the given connection and drains its rows only to report each entry
 * number and date.
 */
private void renumberEntries (Connection connection) throws SQLException
  {
  if (summaryAccount==null) return;
  SQLResultSetProcedure procedure;
  SQLRow row;
  String title;
  //
  title = "Renumerando Asientos...";
  message (title);
  procedure = new ASIENTOS_RENUMERAR();
  procedure.init (connection);
  procedure.run (null);
  while ((row=procedure.next())!=null)
     {
     message (title+" "+row.get(1)+" : "+row.getDate(2).getDMY());
     }
  procedure.close();
  }
/**
 * Runs AMORTIZ_CALCULAR up to FECHA12; any returned row is a record not amortized up to that date,
 * and the process stops with its TIPO:CODIGO and date.
 */
private void checkAmortization() throws SQLException
     {
     message ("Comprobando amortización...");
     AMORTIZ_CALCULAR procedure = new AMORTIZ_CALCULAR();
     procedure.init (this);
     procedure.run (false,periodStarts[12],null,null,null,null);
     SQLRow row = procedure.next();
     if (row!=null)
     	{
			Integer type = row.getInteger("TIPO");
			Integer code = row.getInteger("CODIGO");
			XDate date = row.getDate("FECHA");
			throw new SQLException ("La ficha de amortización '"+
								type+":"+code+"' no está amortizada hasta "+date.getDMY());
     		}
     procedure.close();
     }
/**
 * Only receipts in SITUACION '1' are scanned, joined to their remittance and bank. A receipt due
 * 2006-12-20 at a bank with RDIAS 5 gives 2006-12-25, which is on or before a FECHA12 of
 * 2006-12-31, so the loop stops and the process fails.
 */
private void checkPendingReceipts() throws SQLException
  {
  String title = "Comprobando cobros remesados...";
  message (title);
  String sql = "SELECT FECHAVEN,B.RDIAS "+
        "FROM COBROS,COBROSREM C,REMESAS R,BANCOS B "+
        "WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO AND R.BANCO=B.CODIGO "+
        "ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO INDEX SITUACION='1'";
  int num=1;
  boolean compErr=false;
  Statement st = createStatement();
  ResultSet rs = st.executeQuery(sql);
  while (rs.next())
     {
     message (title,num++);
     	// Vencimiento más los días de riesgo del banco.
     	calendar.setTime (rs.getDate("FECHAVEN"));
     	calendar.add (Calendar.DATE,rs.getInt("B.RDIAS"));
     	XDate scheduledDate = new XDate (calendar);
     if (scheduledDate.compareTo(periodStarts[12]) <= 0)
        {
        compErr = true;
        break;
        }
     }
  st.close();
  if (compErr)
     {
     throw new SQLException
         ("Sólo puede haber cobros en situación 'Remesado' si la fecha '"+
          periodStarts[12].getDMY() +
          "' es anterior a "+
          "la de vencimiento más los días de riesgo del banco. "+
          "\nEjecute el proceso de actualización de riesgos.");
     }
  }
private void checkUnbalancedEntries() throws SQLException
  {
  if (summaryAccount==null) return;
  message("Comprobando descuadres...");
  Statement st = createStatement();
  ResultSet r = st.executeQuery
        ("SELECT CODIGO "+
         "FROM ASIENTOS,APUNTES L "+
         "WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA "+
         "AND (DEBE<>HABER OR L.ASIENTO=NULL) "+
         "ORDER BY CODIGO");
  if(r.next())
    throw new SQLException ("El asiento "+r.getObject(1)+" está descuadrado.");
  st.close();
  }
/**
 * Removes entries found by line concept: 2 and 3 from the old year and 1 from the new database.
 * Each loop calls findEntryId until no line with that concept is left, deleting one whole entry
 * through the form on each pass.
 */
private void deleteSpecialEntries() throws SQLException
	{
	if (summaryAccount==null) return;
	Integer entryId;
	message ("Borrando asiento de regularización...");
	while ((entryId=findEntryId(getConnection(),Integer.valueOf(2)))!=null)
		deleteEntry (closingEntries,entryId);
	message ("Borrando asiento de cierre...");
	while ((entryId=findEntryId(getConnection(),Integer.valueOf(3)))!=null)
		deleteEntry (closingEntries,entryId);
	message ("Borrando asiento de apertura...");
	while ((entryId=findEntryId(newConnection,Integer.valueOf(1)))!=null)
		deleteEntry (openingEntries,entryId);
	}
/**
 * Returns the ASIENTO of the first APUNTES row with the given CONCEP, or null when there is none.
 */
private Integer findEntryId (Connection connection,Integer concept) throws SQLException
  {
  PreparedStatement st = connection.prepareStatement (
        "SELECT ASIENTO FROM APUNTES ORDER BY CONCEP INDEX CONCEP=?");
  st.setFetchSize(1);
  st.setObject(1,concept);
  ResultSet r = st.executeQuery();
  Integer entryId = r.next() ? (Integer)r.getObject("ASIENTO") : null;
  st.close();
  return entryId;
  }
private void deleteEntry (FRM_ASIENTOS entriesForm,Integer entryId) throws SQLException
  {
  entriesForm.configure();
  entriesForm.select (entryId);
  entriesForm.delete();
  }
/**
 * Copies each table listed in SYS.TABLES into the new database through transferTable, using
 * REMARKS as the label, or the name when REMARKS is null. ACUMDIA is never copied; with nic2007
 * the six chart and balance tables are skipped and buildNewDatabase then calls
 * crearNuevoPlanGeneralContable. APUNTES keeps only rows dated after the new FECHA0.
 */
protected void isRunning() throws SQLException
  {
  // Copia las tablas a la nueva base de datos.
  Statement st = createStatement();
  ResultSet r = st.executeQuery("SELECT NAME,REMARKS FROM SYS.TABLES ORDER BY CREATOR,NAME");
  String name, description;
  String condition;
  while (r.next())
     {
     name = r.getString(1);
     description = r.getString(2);
     condition = null;
     if (name.equals("ACUMDIA")) continue;
     if (nic2007)
     	if(			name.equals("CUENTAS") ||
    				name.equals("PARINVEN") ||
           			name.equals("BALANCES") ||
           			name.equals("BALANEPI") ||
           			name.equals("BALEPICU") ||
           			name.equals("BALEPISUM")
     			)
     	continue;
     if (description==null) description = name;
     if (name.equals("APUNTES"))
        condition = "CUENTA,FECHA INDEX FECHA>'"+periodEnds[0]+"'";
     transferTable (description,newConnection,name,condition);
     }
  st.close();
  }
/**
 * Writes the shifted dates into the new database's PARCONT and clears its lock date; parameter i+1
 * holds FECHAi.
 */
private void updateAccountingParams() throws SQLException
  {
  message ("Parámetros contables...");
  StringBuilder sql = new StringBuilder();
  sql.append ("UPDATE PARCONT SET FECHABLOQ=NULL");
  for (int i=0;i<14;i++)
      {
          sql.append (",FECHA"+i+"=?");
      }
  sql.append (" WHERE CODIGO=1");
  PreparedStatement st = newConnection.prepareStatement (sql.toString());
  for (int i=0;i<14;i++)
      {
          st.setObject (i+1, periodEnds[i]);
      }
  st.executeUpdate();
  st.close();
  }
/**
 * Works on the old year through the worker connection. Each entry dated after the new FECHA0 is
 * removed with its documents and lines, after updateBalances takes its REPASO lines out of
 * RDEBE/RHABER. Then every account has DEBE13/HABER13 reset and its ACUMDIA rows after that date
 * deleted.
 */
private void deleteOldEntries() throws SQLException
     {
     if (summaryAccount==null) return;
     String title = "Borrando Asientos (anterior)...";
     message (title);
     int num = 1;
     Integer entryId;
     Statement st = createStatement();
     PreparedStatement delDoc = prepareStatement ("DELETE FROM DOCASIENTOS WHERE CODIGO=?");
     PreparedStatement delEntry = prepareStatement ("DELETE FROM ASIENTOS WHERE CODIGO=?");
     PreparedStatement delLine = prepareStatement ("DELETE FROM APUNTES WHERE ASIENTO=?");
     ResultSet rsEntries = st.executeQuery
            ("SELECT CODIGO FROM ASIENTOS ORDER BY FECHA INDEX FECHA>'"+periodEnds[0]+"'");
     //PreparedStatement para balances
     PreparedStatement lineBalStatement = prepareStatement("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE REPASO ORDER BY ASIENTO INDEX ASIENTO=?");
     PreparedStatement balanceSt = prepareStatement ("UPDATE CUENTAS SET RDEBE=RDEBE-?,RHABER=RHABER-? WHERE CODIGO=?");
     //while entradas
     while(rsEntries.next())
        {
        message (title,num++);
        entryId = (Integer)rsEntries.getObject(1);
        //RDEBE y RHABER.
        updateBalances(entryId, lineBalStatement, balanceSt);
        // Documents and lines are deleted before the entry row; only the ASIENTOS delete must hit
        // a row, or the process fails.
        delDoc.setObject (1,entryId);
        delDoc.executeUpdate();
        delLine.setObject (1,entryId);
        delLine.executeUpdate();
        delEntry.setObject (1,entryId);
        if (delEntry.executeUpdate()==0) throw new SQLException ("Error borrando asientos.");
        }
    //
    delEntry.close();
    delLine.close();
    delDoc.close();
    lineBalStatement.close();
    balanceSt.close();
    //
    PreparedStatement update2;
    ResultSet rs2;
    String cuenta;
    update2 = prepareStatement ("UPDATE CUENTAS SET DEBE13=0,HABER13=0 WHERE CODIGO=?");
    PreparedStatement select = prepareStatement("SELECT FECHA FROM ACUMDIA ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA>'"+periodEnds[0]+"'");
    //
    PreparedStatement delete = prepareStatement ("DELETE FROM ACUMDIA WHERE CUENTA=? AND FECHA=?");
    //
    ResultSet rs = st.executeQuery ("SELECT CODIGO FROM CUENTAS ORDER BY CODIGO");
        while (rs.next())
            {
                title = "Actualizando Acumulados...";
                    //
                message (title,num++);
                cuenta = rs.getString(1);
                update2.setObject(1,cuenta);
                if (update2.executeUpdate()==0) throw new SQLException ("Error acualizando acumulados.");
                //el rs2
                select.setObject(1, cuenta);
                delete.setObject(1,cuenta);
                rs2 = select.executeQuery();
                //borrar cada fecha posterior al inicio del nuevo ejercicio para esa cuenta
                while (rs2.next())
                    {
                        message (title,num++);
                        // Each listed ACUMDIA date must delete a row; num keeps counting on from
                        // the entry loop.
                        delete.setObject(2,rs2.getObject(1));
                        //por cada fecha el executeUpdate
                        if (delete.executeUpdate()==0) throw new SQLException ("Error borrando acumulados diarios.");
                   }
            }
        update2.close();
        select.close();
        delete.close();
        //
     st.close();
    }
/**
 * For each REPASO line of the entry, subtracts VALOR from RDEBE when ESDEBE is true, otherwise
 * from RHABER, passing CTES.CERO for the other column; a line whose account is not in CUENTAS
 * throws.
 */
private void updateBalances(Integer entryId, PreparedStatement lineBalStatement, PreparedStatement balanceSt) throws SQLException
    {
       lineBalStatement.setObject(1,entryId);
       ResultSet rsLines = lineBalStatement.executeQuery();
       while(rsLines.next())
       {
           boolean isDebe = rsLines.getBoolean("ESDEBE");
           BigDecimal value = rsLines.getBigDecimal("VALOR");
           balanceSt.setObject(1,isDebe ? value : CTES.CERO);
           balanceSt.setObject(2,isDebe ? CTES.CERO : value);
           balanceSt.setObject(3,rsLines.getObject("CUENTA"));
           if (balanceSt.executeUpdate()==0) throw new SQLException();
       }
    }
/**
 * On the new database, removes entries dated before the old FECHA12 together with their
 * DOCASIENTOS rows; their APUNTES rows were already left out by the date filter in isRunning.
 */
private void deleteNextEntries() throws SQLException {
     if (summaryAccount==null) return;
     String title = "Borrando Asientos (siguiente)...";
     message (title);
     int num = 1;
     Integer entryId;
     Statement st = newConnection.createStatement();
     PreparedStatement delDoc = newConnection.prepareStatement ("DELETE FROM DOCASIENTOS WHERE CODIGO=?");
     PreparedStatement delEntry = newConnection.prepareStatement ("DELETE FROM ASIENTOS WHERE CODIGO=?");
     ResultSet rsEntries = st.executeQuery ("SELECT CODIGO FROM ASIENTOS ORDER BY FECHA INDEX FECHA<'"+periodStarts[12]+"'");
    while(rsEntries.next())
        {
        message (title,num++);
        entryId = (Integer)rsEntries.getObject(1);
        delDoc.setObject (1,entryId);
        delDoc.executeUpdate();
        delEntry.setObject (1,entryId);
        if (delEntry.executeUpdate() == 0) throw new SQLException ("Error borrando asientos.");
        }
     delEntry.close();
     delDoc.close();
     st.close();
  }
/**
 * Runs RECOVER_CONT on the new database with the arguments UPDATE, ASIENTOS and drains its rows
 * for progress; the recoverer is created once, and closeWorker runs even when a step fails.
 */
private void accumulateLines() throws SQLException
      {
      if (summaryAccount==null) return;
      String title = "Acumulando apuntes...";
      message (title);
     if (recoverer==null)
       {
       recoverer = new RECOVER_CONT();
       recoverer.init (newConnection);
       }
     try
        {
        workerArgs.clear();
        workerArgs.add ("UPDATE");
        workerArgs.add ("ASIENTOS");
        recoverer.runWorker (workerArgs);
        int num=1;
        while (recoverer.nextWorker()!=null)
           message (title,num++);
        }
     finally
        {
        recoverer.closeWorker();
        }
        }
/**
 * Builds one entry dated FECHA12 in the old year. For each account at level NIVMOV with a code
 * between '6' and '8', the balance is -DEBE0+HABER0 through -DEBE12+HABER12, and a nonzero balance
 * becomes a debit line of that signed value with concept 2 and counterpart summaryAccount.
 */
private void createRegularizationEntry() throws SQLException
  {
  if (summaryAccount==null) return;
  String title = "Asiento Regularización...";
  message (title);
  closingEntries.configure();
  SQLRow entry = closingEntries.getRow();
  entry.set ("FECHA",periodStarts[12]);
  entry.set ("DIARIO",Integer.valueOf(1));
  closingEntries.insert();
  Integer entryId = (Integer)entry.get("CODIGO");
  //
  int lineNum = 1;
  StringBuilder sql = new StringBuilder();
  sql.append ("SELECT CODIGO,-DEBE0+HABER0");
  //periodos
  for (int i=1;i<=12;i++)
      {
          sql.append ("-DEBE"+i+"+HABER"+i);
      }
    sql.append (" FROM CUENTAS ORDER BY NIVEL,CODIGO");
    sql.append (" INDEX NIVEL="+accountLevel+",CODIGO>'6',CODIGO<'8'");
    //
  balanceDifference = CTES.CERO;
  Statement st = createStatement();
  //comprobacion del estado de las sumas del balance
  ResultSet r = st.executeQuery (sql.toString());
  String account;
  BigDecimal balance;
  while (r.next())
     {
     account = r.getString(1);
     balance = r.getBigDecimal(2);
     // Worked case: balances of -100 and +40 give lines of -100 and +40 and a balanceDifference of
     // 60, posted as a final debit to summaryAccount, so the lines add up to zero.
     balanceDifference = balanceDifference.subtract(balance);
     if (balance.signum()==0) continue;
     message (title,lineNum);
     //
     closingLines.configure();
     SQLRow line = closingLines.getRow();
     line.set ("ASIENTO",entryId);
     line.set ("LINEA",Integer.valueOf(lineNum++));
     line.set ("FECHA",periodStarts[12]);
     line.set ("CUENTA",account);
     line.set ("CONCEP",Integer.valueOf(2));
     line.set ("CONTRAP",summaryAccount);
     line.set ("ESDEBE",Boolean.TRUE);
     line.set ("VALOR",balance);
     closingLines.insert();
     }
     //apunte contramovimiento balance
     if (balanceDifference.signum()!=0) {
         //
     message (title,lineNum);
     //
     closingLines.configure();
     SQLRow line = closingLines.getRow();
     line.set ("ASIENTO",entryId);
     line.set ("LINEA",Integer.valueOf(lineNum++));
     line.set ("FECHA",periodStarts[12]);
     line.set ("CUENTA",summaryAccount);
     line.set ("CONCEP",Integer.valueOf(2));
     line.set ("ESDEBE",Boolean.TRUE);
     line.set ("VALOR",balanceDifference);
     closingLines.insert();
  }
    //Si no hay apuntes se elimina el asiento
  if (lineNum == 1) st.executeUpdate ("DELETE FROM ASIENTOS WHERE CODIGO="+entryId);
  st.close();
  }
/**
 * Posts a closing entry dated FECHA12 in the old year and opening entry 1, dated the new FECHA0,
 * in the new database, from the accounts at level NIVMOV with a code between '1' and '6'.
 */
private void createClosingEntries() throws SQLException
  {
  if (summaryAccount==null) return;
  String title = "Asientos Cierre y Apertura...";
  message (title);
  //closing
  closingEntries.configure();
  SQLRow entry = closingEntries.getRow();
  entry.set ("FECHA",periodStarts[12]);
  entry.set ("DIARIO",Integer.valueOf(1));
  closingEntries.insert();
  Integer entryId = (Integer)entry.get("CODIGO");
  //opening
  openingEntries.configure();
  SQLRow entry2 = openingEntries.getRow();
  entry2.set ("CODIGO",Integer.valueOf(1));
  entry2.set ("FECHA",periodEnds[0]);
  entry2.set ("DIARIO",Integer.valueOf(1));
  openingEntries.insert();
  // El asiento de apertura debe ser el 1.
  if (entry2.getInt("CODIGO") != 1)
  	{
	int Nuevo = entry2.getInt("CODIGO");
	PreparedStatement comp = newConnection.prepareStatement ("UPDATE CASCADE ASIENTOS SET CODIGO=? WHERE CODIGO=?");
	comp.setObject (1,Integer.valueOf(Nuevo+1));
	comp.setObject (2,Integer.valueOf(1));
	comp.executeUpdate();
	comp.setObject (1,Integer.valueOf(1));
	comp.setObject (2,Integer.valueOf(Nuevo));
	comp.executeUpdate();
	comp.close();
	}
  //
  Statement st = createStatement();
  Statement stDst = newConnection.createStatement();
  int idx = 1;
  StringBuilder sql = new StringBuilder();
  sql.append ("SELECT CODIGO,-DEBE0+HABER0");
  //periodos
  for (int i=1;i<=12;i++)
      {
          sql.append ("-DEBE"+i+"+HABER"+i);
      }
  sql.append (",NOMBRE ");
  sql.append ("FROM CUENTAS ORDER BY NIVEL,CODIGO ");
  sql.append ("INDEX NIVEL="+accountLevel+",CODIGO>'1',CODIGO<'6'");
  //
  int lineNum = 1;
  int lineNumFrca = 1;
  String account, description;
  BigDecimal balance;
  /** Important fetchSize */
  st.setFetchSize(0);
  ResultSet r = st.executeQuery (sql.toString());
   //
   while (r.next())
     {
     message (title,idx++);
     account = r.getString(1);
     description = null;
     balance = r.getBigDecimal(2);
     // The summary account's balance is reduced by balanceDifference, matching the debit posted to
     // it by createRegularizationEntry.
     if (account.equals(summaryAccount)) balance = balance.subtract(balanceDifference);
     if (balance.signum()==0) continue;
     //
     closingLines.configure();
     SQLRow line2 = closingLines.getRow();
     line2.set ("ASIENTO",entryId);
     line2.set ("LINEA",Integer.valueOf(lineNum++));
     line2.set ("FECHA",periodStarts[12]);
     line2.set ("CUENTA",account);
     line2.set ("CONCEP",Integer.valueOf(3));
     line2.set ("ESDEBE",Boolean.TRUE);
     // The closing line debits the balance as read, and the opening line debits its negation: an
     // account with DEBE 500 and HABER 200 has a balance of -300, so closing posts -300 and
     // opening posts 300.
     line2.set ("VALOR",balance);
     closingLines.insert();
     // Equivalencia de cuentas NIC 2007.
  if (nic2007)
      {
       	  String newAccount = NIC_EQUIV_CUENTAS.get(account);
       	  if (!account.equals(newAccount))
       	  	{
       	  		description = account + " : " + r.getString("NOMBRE");
       	  		account = newAccount;
       	  	}
      }
     //
     openingLines.configure();
     SQLRow line3 = openingLines.getRow();
     line3.set ("ASIENTO",Integer.valueOf(1));
     line3.set ("LINEA",Integer.valueOf(lineNumFrca++));
     line3.set ("FECHA",periodEnds[0]);
     line3.set ("CUENTA",account);
     line3.set ("CONCEP",Integer.valueOf(1));
     line3.set ("ESDEBE",Boolean.TRUE);
     line3.set ("VALOR",balance.negate());
     line3.set ("OBSERV",description);
     openingLines.insert();
     }
  //eliminar asiento vacio
     if (lineNum == 1)
     {
      // lineNum and lineNumFrca advance together, so no closing line also means no opening line,
      // and both entries are removed.
      st.executeUpdate ("DELETE FROM ASIENTOS WHERE CODIGO="+entryId);
      stDst.executeUpdate ("DELETE FROM ASIENTOS WHERE CODIGO=1");
     }
  st.close();
  stDst.close();
  }
private void carryPreviousSums() throws SQLException
 /** procesa las sumas ANT y ANT2 de CUENTAS desde DEBE0..12 y HABER0..12
  */
   {
   if (summaryAccount==null) return;
   String title = "Sumas ejercicio anterior...";
   message (title);
   PreparedStatement update = newConnection.prepareStatement
        ("UPDATE CUENTAS SET DEBEANT=?,HABERANT=?,DEBEANT2=?,HABERANT2=? WHERE CODIGO=?");
   StringBuilder sql = new StringBuilder();
   sql.append ("SELECT CODIGO,DEBEANT,HABERANT,DEBE0");
   //periodos
   for (int i=1;i<=12;i++)
       {
           sql.append ("+DEBE"+i);
       }
   sql.append (",HABER0");
   for (int i=1;i<=12;i++)
       {
           sql.append ("+HABER"+i);
       }
   sql.append (" FROM CUENTAS ORDER BY CODIGO ");
   int num = 1;
   Statement st = createStatement();
   ResultSet r = st.executeQuery (sql.toString());

   // The old year's totals of DEBE0..12 and HABER0..12 become DEBEANT/HABERANT in the new
   // database, and its old DEBEANT/HABERANT move to DEBEANT2/HABERANT2; each account read must
   // exist in the new database.
   while (r.next())
          {
          message (title,num++);
          String account = r.getString("CODIGO");
          BigDecimal debAnt = r.getBigDecimal("DEBEANT");
          BigDecimal haAnt = r.getBigDecimal("HABERANT");
          BigDecimal deb = r.getBigDecimal(4);
          BigDecimal ha = r.getBigDecimal(5);
          update.setObject(1,deb);
          update.setObject(2,ha);
          update.setObject(3,debAnt);
          update.setObject(4,haAnt);
          update.setObject(5,account);
          if (update.executeUpdate() == 0)
              throw new SQLException("Error en sumas ejercicio anterior, no existe la cuenta: "+account);
          }
   st.close();
   update.close();
   }
/**
 * In the old year, sets FECHA13 and the lock date FECHABLOQ to FECHA12; throws if PARCONT row 1 is
 * not updated.
 */
private void markLockDate() throws SQLException
  {
  String sql = "UPDATE PARCONT SET FECHA13=FECHA12,FECHABLOQ=FECHA12 WHERE CODIGO=1";
  Statement st = createStatement();
  if (st.executeUpdate(sql)==0) throw new SQLException();
  st.close();
  }
/**
 * Takes the URL part after the last '/' and cuts it at the first '_' when that is not the first
 * character: .../EMP_2006_3 gives EMP.
 */
private String getCompanyName() throws SQLException
     {
     String connURL = getConnection().getMetaData().getURL();
     String emprLocal = connURL.substring (connURL.lastIndexOf('/')+1);
     int num = emprLocal.indexOf('_');
     if(num>0) emprLocal=emprLocal.substring(0,num);
     return emprLocal;
     }
}
