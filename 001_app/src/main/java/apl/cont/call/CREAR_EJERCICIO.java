/*
 * Creates a new fiscal year for a company. It records the year in BDDATOS and builds a separate
 * database named after the current database, the year and the company. It loads that database's
 * schema from a classpath script in two passes and seeds it with accounting setup rows, plus
 * optional demo master data. Finally it grants access to the year to DBA and to each loaded user.
 * run calls the steps in a fixed order because later steps read fields that earlier steps set:
 * zeroPadding, fiscalYear, fiscalDates, users and databaseName. Two connections are in use: the
 * worker's own connection supplies accounts, procedures, version and balance tables, and a
 * connection to the new database receives the rest; if building fails after that connection opens,
 * the new database is dropped.
 */
package apl.cont.call;

import db.jdbc.SQLRow;
import db.jdbc.SQLWorkerProcedure;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Keeps its working state in fields written during run, so each private step relies on the earlier
 * steps having already set the fields it reads.
 */
public class CREAR_EJERCICIO extends SQLWorkerProcedure
{
   private int companyId;
   /**
    * Calendar year of the first day of the initial month; together with companyId it keys the
    * BDDATOS and ACCESOS rows and forms part of databaseName.
    */
   private int fiscalYear;
   /**
    * Full length of movement account codes; it must be at least 4, because zeroPadding is built
    * from accountDigits minus four.
    */
   private int accountDigits;
   /**
    * Slot 0 holds the initial date, slots 1 to 12 the last day of each of twelve consecutive
    * months starting with the initial month, and slot 13 the final date; PARCONT receives them in
    * this order as FECHA0 to FECHA13.
    */
   private XDate[] fiscalDates=new XDate[14];
   /**
    * Rows returned by readUsers; each row is read through its LOGIN key for ACCESOS, and the whole
    * list is also passed to createUsers on the new database.
    */
   private List users;
   /**
    * Null until registerFiscalYear has run; it is used unquoted in DROP and CREATE DATABASE
    * statements and to open the new connection.
    */
   private String databaseName;
   /**
    * Zeros appended to four-digit account prefixes so that they reach accountDigits characters.
    */
   private String zeroPadding;


   @Override
   public void run(XArray parameters) throws SQLException
   {
      // Parameters are positional: company id, account digits, initial date, final date, and an
      // optional Boolean that defaults to false. A value of the wrong type fails with
      // ClassCastException at its cast.
      Iterator iterator=parameters.iterator();
      this.companyId=((Integer)iterator.next()).intValue();
      this.accountDigits=((Integer)iterator.next()).intValue();
      XDate initialDate=(XDate)iterator.next();
      XDate finalDate=(XDate)iterator.next();
      boolean copyBasicData=iterator.hasNext()?((Boolean)iterator.next()).booleanValue():false;
      assert !iterator.hasNext();
      // Only the ADMIN user runs the steps between sudoBegin and sudoEnd; the finally block calls
      // sudoEnd even when a step throws.
      boolean isAdmin="ADMIN".equals(getUserName());

      try
      {
         if (isAdmin)  sudoBegin();
         // Order matters: padding and fiscal dates must exist before any insert;
         // registerFiscalYear rejects an existing year before anything is created and sets
         // databaseName; loadUsers must come before both createUsers in buildDatabase and
         // grantAccesses. grantAccesses runs only if the build did not throw.
         buildZeroPadding();
         computeFiscalDates(initialDate,finalDate);
         loadUsers();
         registerFiscalYear();
         buildDatabase(copyBasicData);
         grantAccesses();
      }
      finally
      {
         if (isAdmin)  sudoEnd();
      }
   }


   /**
    * Being protected, this can be overridden; the same script is read twice, once to create tables
    * and once to run its ALTER TABLE statements.
    */
   protected String getScriptResource()
   {
      return "/apl/cont/prog/secuencia.txt";
   }


   private String getUrlDatabaseName() throws SQLException
   {
      String url=getConnection().getMetaData().getURL();
      // Takes the text after the last slash of the JDBC URL, e.g. a URL ending in /CONTA gives
      // CONTA. With no slash, lastIndexOf returns -1, so the whole URL is used.
      return url.substring(url.lastIndexOf('/')+1);
   }


   private void buildZeroPadding()
   {
      // Yields accountDigits minus four zeros: with 8 digits it gives "0000", so "4770" becomes
      // "47700000". With exactly 4 digits it is empty; with fewer, the StringBuilder capacity is
      // negative and construction throws.
      StringBuilder buffer=new StringBuilder(accountDigits-4);
      for (int counter=4;counter<accountDigits;counter++)  buffer.append('0');
      zeroPadding=buffer.toString();
   }


   private void computeFiscalDates(XDate initialDate,XDate finalDate)
      throws SQLException
   {
      fiscalDates[0]=initialDate;
      fiscalDates[13]=finalDate;
      GregorianCalendar calendar=new GregorianCalendar();
      calendar.setTime(finalDate);
      // Only calendar years are compared: the final date may fall anywhere in the year after
      // fiscalYear, but not in any later year.
      int finalYear=calendar.get(Calendar.YEAR);
      calendar.setTime(initialDate);
      calendar.set(Calendar.DAY_OF_MONTH,1);  // Por si no empezara en un día 1
      // Moving to day 1 keeps the month and year, so fiscalYear is the year of the initial date,
      // and the loop below starts from the first of the initial month.
      fiscalYear=calendar.get(Calendar.YEAR);
      if (finalYear>fiscalYear+1)  throw new SQLException("La fecha máxima no debe superar el ejercicio siguiente.");
      // Each pass moves to the first of the next month, steps back one day to the end of the
      // current month, stores that date, then returns to the first. From a mid-March start, slot 1
      // is the end of March and slot 12 the end of February of the next year; the calendar handles
      // leap years.
      for (int counter=1;counter<=12;counter++)
      {
         calendar.add(Calendar.MONTH,1);
         calendar.add(Calendar.DATE,-1);
         fiscalDates[counter]=new XDate(calendar);
         calendar.add(Calendar.DATE,1);
      }
   }


   private void loadUsers() throws SQLException
   {
      // readUsers gets an extra table and a join condition, so only logins whose joined USUARIOS
      // row satisfies U.EACCESO are loaded.
      users=readUsers(getConnection(),"USUARIOS U","LOGIN=U.USUARIO AND U.EACCESO");
   }


   private void registerFiscalYear() throws SQLException
   {
      PreparedStatement statement;

      // Se inserta el ejercicio en BDDATOS
      statement=prepareStatement("UPDATE BDDATOS WHERE EMPRESA=? AND ANYO=?");
      statement.setObject(1,companyId);
      statement.setObject(2,fiscalYear);
      // A non-zero update count means a BDDATOS row already exists for this company and year. The
      // year is then rejected before any row or database is created.
      int updatedCount=statement.executeUpdate();
      statement.close();
      if (updatedCount!=0)  throw new SQLException("Ya existe el ejercicio "+fiscalYear+" en la empresa "+companyId+".");

      // The year is registered here, before buildDatabase runs.
      statement=prepareStatement("INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (?,?)");
      statement.setObject(1,companyId);
      statement.setObject(2,fiscalYear);
      statement.executeUpdate();
      statement.close();

      // For example, current database CONTA, fiscal year Y and company 3 give CONTA_Y_3.
      databaseName=getUrlDatabaseName()+"_"+fiscalYear+"_"+companyId;
   }


   private void grantAccesses() throws SQLException
   {
      PreparedStatement statement;

      // One ACCESOS row per user for this company and year: DBA first, then each loaded LOGIN.
      // Only parameter 3 changes between executions, because JDBC keeps the other bound values in
      // force.
      statement=prepareStatement("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)");
      statement.setObject(1,companyId);
      statement.setObject(2,fiscalYear);
      statement.setObject(3,"DBA");
      statement.executeUpdate();
      for (SQLRow row:(List<SQLRow>)users)
      {
         statement.setObject(3,row.get("LOGIN"));
         statement.executeUpdate();
      }
      statement.close();
   }


   private void buildDatabase(boolean copyBasicData) throws SQLException
   {
      Connection connection=null;
      try
      {
         // Uses the worker's own connection; the new database is then reached through a separate
         // connection opened as DBA.
         recreateDatabase();
         message("Conectando con "+databaseName+"...");
         connection=getConnection(databaseName,"DBA");
         // Exclusive mode lasts for the whole build and is switched back to shared just before the
         // normal close.
         setExclusiveMode(connection);
         message("Usuarios...");
         createUsers(connection,users);
         // Tables are created without foreign keys, data is loaded, and only then are the ALTER
         // TABLE statements run. As a result the inserts do not depend on the order of referenced
         // tables, and crearCuentas can write a child row before its fill-in rows.
         createTablesWithoutForeignKeys(connection);

         populateSchema(connection);

         createForeignKeys(connection);
         // The demo rows use codes that populateSchema inserted, such as currency 1 and payment
         // method 1, so they must come after it.
         if (copyBasicData)  insertMasterData(connection);
         setSharedMode(connection);
         connection.close();
         // Clearing the reference marks success; the finally block acts only while the reference
         // is still set.
         connection=null;
      }
      finally
      {
         // After any failure past the connect step, the connection is closed and the new database
         // is dropped through the worker's own connection, with errors from both ignored; the
         // original exception still propagates. If the failure happens before connecting,
         // connection is null and nothing is dropped here.
         if (connection!=null)
         {
            try
            {
               connection.close();
            }
            catch (SQLException exception)
            {
            }

            try
            {
               Statement statement=createStatement();
               statement.executeUpdate("DROP DATABASE "+databaseName);
               statement.close();
            }
            catch (SQLException exception)
            {
            }
         }
      }
   }


   private void setExclusiveMode(Connection connection) throws SQLException
   {
      Statement statement=connection.createStatement();
      statement.executeUpdate("SET EXCLUSIVE MODE");
      statement.close();
   }


   private void setSharedMode(Connection connection) throws SQLException
   {
      Statement statement=connection.createStatement();
      statement.executeUpdate("SET SHARED MODE");
      statement.close();
   }


   /**
    * Being protected, this can be overridden to change what goes into the new schema. Procedures
    * come first, then VERSION rows copied from the current database and keyed by CODIGO, then the
    * accounting data.
    */
   protected void populateSchema(Connection connection) throws SQLException
   {
      copyProcedures(connection);
      transferTable("Versión",connection,"VERSION","CODIGO");
      insertAccountingData(connection);
   }


   private void recreateDatabase() throws SQLException
   {
      message("Creando base de datos "+databaseName+"...");
      Statement statement=createStatement();
      try
      {
         // Dropping first clears any existing database with the same name; the error raised when
         // none exists is ignored. A CREATE failure propagates.
         statement.executeUpdate("DROP DATABASE "+databaseName);
      }
      catch (SQLException exception)
      {
      }
      statement.executeUpdate("CREATE DATABASE "+databaseName);
      statement.close();
   }


   private void insertAccountingParams(Connection connection) throws SQLException
   {
      message("Parámetros contables...");
      // Builds 20 columns (six fixed plus FECHA0 to FECHA13) with 20 placeholders, all bound in
      // the same order below.
      StringBuilder builder=new StringBuilder();
      builder.append("INSERT INTO PARCONT (CODIGO,NIVMOV");
      builder.append(",GCLIENTES,GACREEDORES,GPROVEEDORES,GBANCOS");
      for (int counter=0;counter<14;counter++)  builder.append(",FECHA"+counter);
      builder.append(") VALUES (?,?,?,?,?,?");
      for (int counter=0;counter<14;counter++)  builder.append(",?");
      builder.append(')');

      PreparedStatement statement=connection.prepareStatement(builder.toString());
      int fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(1));  // CODIGO
      statement.setObject(fieldCount++,Integer.valueOf(accountDigits));  // NIVMOV
      statement.setObject(fieldCount++,"4300");  // GCLIENTES
      statement.setObject(fieldCount++,"4100");  // GACREEDORES
      statement.setObject(fieldCount++,"4000");  // GPROVEEDORES
      statement.setObject(fieldCount++,"5720");  // GBANCOS
      // fiscalDates slot n fills FECHAn.
      for (int counter=0;counter<14;counter++)  statement.setObject(fieldCount++,fiscalDates[counter]);
      statement.executeUpdate();
      statement.close();
   }


   private void insertVatTypes(Connection connection) throws SQLException
   {
      // Three VAT types with codes 1 to 3; all their account columns get a padded four-digit
      // prefix.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO IVATIPOS (CODIGO,PORCENT,REQUIV,CIVAR,CIVAS,CRECR,CRECS) VALUES (?,?,?,?,?,?,?)");
      int fieldCount=1;

      statement.setObject(fieldCount++,Integer.valueOf(1));
      statement.setObject(fieldCount++,new BigDecimal("21"));  // % IVA
      statement.setObject(fieldCount++,new BigDecimal("5.2"));  // % RE
      statement.setObject(fieldCount++,"4770"+zeroPadding);
      statement.setObject(fieldCount++,"4720"+zeroPadding);
      statement.setObject(fieldCount++,"4770"+zeroPadding);
      statement.setObject(fieldCount++,"4720"+zeroPadding);
      statement.executeUpdate();

      // Rows 2 and 3 rebind only parameters 1 to 3; the four account codes bound for row 1 stay in
      // force and are reused.
      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(2));
      statement.setObject(fieldCount++,new BigDecimal("10"));  // % IVA
      statement.setObject(fieldCount++,new BigDecimal("1.4"));  // % RE
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(3));
      statement.setObject(fieldCount++,new BigDecimal("4"));  // % IVA
      statement.setObject(fieldCount++,new BigDecimal("0.5"));  // % RE
      statement.executeUpdate();
      statement.close();
   }


   private void insertWithholdingTypes(Connection connection) throws SQLException
   {
      ResultSet rows;
      Statement statement=connection.createStatement();
      // Must run after insertVatParams, because it reads RETFISS from PARIVA row 1. If that row is
      // missing, next() returns false and getString throws.
      rows=statement.executeQuery("SELECT RETFISS FROM PARIVA WHERE CODIGO=1");
      rows.next();
      String fiscalRetentionAccount=rows.getString(1);

      // The account is written into the SQL text itself, so all three rows get the same CUENTA.
      PreparedStatement preparedStatement=connection.prepareStatement("INSERT INTO TIPOSRET (CODIGO,NOMBRE,PORCENT,IVA347,CUENTA) VALUES (?,?,?,?,'"+fiscalRetentionAccount+"')");
      Object[][] retentionTypes=
         {{"Profesionales",BigDecimal.valueOf(15L),false},
          {"Alquileres",BigDecimal.valueOf(19L),true},
          {"Módulos",CTES.UNO,false}};
      // Codes are array index plus one (Profesionales 1, Alquileres 2, Módulos 3), and each insert
      // is committed at once.
      for (int counter=0;counter<retentionTypes.length;counter++)
      {
         preparedStatement.setObject(1,Integer.valueOf(counter+1));
         preparedStatement.setObject(2,retentionTypes[counter][0]);
         preparedStatement.setObject(3,retentionTypes[counter][1]);
         preparedStatement.setObject(4,retentionTypes[counter][2]);
         preparedStatement.executeUpdate();
         connection.commit();
      }
      statement.close();
      preparedStatement.close();
   }


   private void insertVatParams(Connection connection) throws SQLException
   {
      // Single PARIVA row with code 1: the 16 account columns are bound, and the rest are
      // literals. DIARIOR and DIARIOS are 1, the TDIARIOS row; CONPOSR, CONNEGR, CONPOSS and
      // CONNEGS are 4 to 7, which in the CONCONT list are N/Factura, N/Abono, S/Factura and
      // S/Abono.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO PARIVA (CODIGO,DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS,IVARECC,IVAIMPORT,INTRAREP,INTRASOP,ISPRNACION,ISPRIMPORT,ISPRINTRA,ISPSNACION,ISPSIMPORT,ISPSINTRA,DIARIOR,DIARIOS,CONPOSR,CONNEGR,CONPOSS,CONNEGS,PORRET,PRORRATA,REGASIR,REGASIS,REGCOB,REGPAG,REQUIV,ERRNUMR,AVINUMS) VALUES (1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,1,4,5,6,7,0,0,TRUE,TRUE,TRUE,TRUE,FALSE,TRUE,TRUE)");
      int fieldCount=1;
      statement.setObject(fieldCount++,"7060"+zeroPadding);  // DPPAGOR
      statement.setObject(fieldCount++,"6060"+zeroPadding);  // DPPAGOS
      statement.setObject(fieldCount++,"6690"+zeroPadding);  // GASFINR
      statement.setObject(fieldCount++,"6690"+zeroPadding);  // GASFINS
      statement.setObject(fieldCount++,"4730"+zeroPadding);  // RETFISR
      statement.setObject(fieldCount++,"4751"+zeroPadding);  //  RETFISS
      statement.setObject(fieldCount++,"4721"+zeroPadding);  // IVARECC
      statement.setObject(fieldCount++,"4720"+zeroPadding);  // IVAIMPORT
      statement.setObject(fieldCount++,"4770"+zeroPadding);  // INTRAREP
      statement.setObject(fieldCount++,"4720"+zeroPadding);  // INTRASOP
      statement.setObject(fieldCount++,"4770"+zeroPadding);  // ISPRNACION
      statement.setObject(fieldCount++,"4770"+zeroPadding);  // ISPRIMPORT
      statement.setObject(fieldCount++,"4770"+zeroPadding);  // ISPRINTRA
      statement.setObject(fieldCount++,"4720"+zeroPadding);  // ISPSNACION
      statement.setObject(fieldCount++,"4720"+zeroPadding);  // ISPSIMPORT
      statement.setObject(fieldCount++,"4720"+zeroPadding);  // ISPSINTRA
      statement.executeUpdate();
      statement.close();
   }


   private void insertCashParams(Connection connection) throws SQLException
   {
      // 30 columns and 30 placeholders, bound in order. Most accounts get zeroPadding, but
      // RCUEFIMP, RCUEFDES, RCUDEFDES, TCUEPRO and TCUEACR stay at four digits. The integers point
      // into CONCONT, e.g. 8 Cobro Efectivo, 9 Cobro Banco, 25 N/Cheque, 26 N/Pagaré. CDIARIO and
      // PDIARIO 1 is the general journal.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO PARCYP (CODIGO,CUENTACAJA,CDIARIO,CCONCAJ,CCONBAN,PDIARIO,PCONCAJ,PCONBAN,PCONCHE,PCONPAG,RCUEFIMP,RCUEFDES,RCUDEFDES,RCONEFE,RCONTOT,RCONEFPAG,RCONEFIMP,RCONEFREC,RCONGASIMP,RCONGASREC,RCUENTARET,RCONRETINT,RCUENTACOM,RCONCOMIMP,RCONCOMREC,RCUENTACOR,RCONCORIMP,RCONCORREC,TCUEPRO,TCUEACR) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      int fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(1));  // CODIGO
      statement.setObject(fieldCount++,"5700"+zeroPadding);  // CUENTACAJA
      statement.setObject(fieldCount++,Integer.valueOf(1));  // CDIARIO
      statement.setObject(fieldCount++,Integer.valueOf(8));  // CCONCAJ
      statement.setObject(fieldCount++,Integer.valueOf(9));  // CCONBAN
      statement.setObject(fieldCount++,Integer.valueOf(1));  // PDIARIO
      statement.setObject(fieldCount++,Integer.valueOf(10));  // PCONCAJ
      statement.setObject(fieldCount++,Integer.valueOf(11));  // PCONBAN
      statement.setObject(fieldCount++,Integer.valueOf(25));  // PCONCHE
      statement.setObject(fieldCount++,Integer.valueOf(26));  // PCONPAG
      statement.setObject(fieldCount++,"4315");  // RCUEFIMP
      statement.setObject(fieldCount++,"4311");  // RCUEFDES
      statement.setObject(fieldCount++,"5208");  // RCUDEFDES
      statement.setObject(fieldCount++,Integer.valueOf(12));  // RCONEFE
      statement.setObject(fieldCount++,Integer.valueOf(13));  // RCONTOT
      statement.setObject(fieldCount++,Integer.valueOf(14));  // RCONEFPAG
      statement.setObject(fieldCount++,Integer.valueOf(15));  // RCONEFIMP
      statement.setObject(fieldCount++,Integer.valueOf(16));  // RCONEFREC
      statement.setObject(fieldCount++,Integer.valueOf(17));  // RCONGASIMP
      statement.setObject(fieldCount++,Integer.valueOf(18));  // RCONGASREC
      statement.setObject(fieldCount++,"6653"+zeroPadding);  // RCUENTARET
      statement.setObject(fieldCount++,Integer.valueOf(19));  // RCONRETINT
      statement.setObject(fieldCount++,"6260"+zeroPadding);  // RCUENTACOM
      statement.setObject(fieldCount++,Integer.valueOf(20));  // RCONCOMIMP
      statement.setObject(fieldCount++,Integer.valueOf(21));  // RCONCOMREC
      statement.setObject(fieldCount++,"6290"+zeroPadding);  // RCUENTACOR
      statement.setObject(fieldCount++,Integer.valueOf(22));  // RCONCORIMP
      statement.setObject(fieldCount++,Integer.valueOf(23));  // RCONCORREC
      statement.setObject(fieldCount++,"4010");  // TCUEPRO
      statement.setObject(fieldCount++,"4110");  // TCUEACR
      statement.executeUpdate();
      statement.close();
   }


   private void insertJournalParams(Connection connection) throws SQLException
   {
      // Journal 1 and concept 24, which is Amortización in the CONCONT list.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO PARAMOR (CODIGO,DIARIO,CONCEPTO) VALUES (1,1,24)");
      statement.executeUpdate();
      statement.close();
   }


   private void insertCurrencies(Connection connection) throws SQLException
   {
      // Currency code 1 is the value that the demo customer, supplier and creditor rows bind for
      // MONEDA.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO MONEDAS (CODIGO,NOMBRE,SIMBOLO) VALUES (1,'Euros','€')");
      statement.executeUpdate();
      statement.close();
   }


   private void insertPaymentMethods(Connection connection) throws SQLException
   {
      // Payment types 1 to 5; every row rebinds all three parameters, so no value carries over
      // between rows.
      PreparedStatement statement=connection.prepareStatement("INSERT INTO FORMASPAGOT (CODIGO,NOMBRE,REMESAS) VALUES (?,?,?)");
      int fieldCount=1;

      statement.setObject(fieldCount++,Integer.valueOf(1));
      statement.setObject(fieldCount++,"Giro");
      statement.setObject(fieldCount++,Boolean.valueOf(true));
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(2));
      statement.setObject(fieldCount++,"Recibo");
      statement.setObject(fieldCount++,Boolean.valueOf(true));
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(3));
      statement.setObject(fieldCount++,"Reposición");
      statement.setObject(fieldCount++,Boolean.valueOf(false));
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(4));
      statement.setObject(fieldCount++,"Pagaré");
      statement.setObject(fieldCount++,Boolean.valueOf(true));
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(5));
      statement.setObject(fieldCount++,"Contado");
      statement.setObject(fieldCount++,Boolean.valueOf(false));
      statement.executeUpdate();
      statement.close();

      // Payment method 1 is of type 5, the Contado row above, and is the FORMAPAGO value used by
      // the demo contacts.
      statement=connection.prepareStatement("INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (1,'Contado',5,FALSE)");
      statement.executeUpdate();
      statement.close();
   }


   /**
    * Copies the chart of accounts from origin to target with zero balances. It also adds the
    * accounts each leaf lacks: intermediate codes up to four digits and one movement account of
    * maxDigits, each accumulating into the code before it.
    */
   public void crearCuentas(Connection origin,Connection target,int maxDigits)
      throws SQLException
   {
      message("Creando cuentas...");
      Statement sourceStatement=origin.createStatement();
      // Ordering by code as text places each account right after its parent, which the length
      // comparison below depends on.
      ResultSet sourceRows=sourceStatement.executeQuery("SELECT CODIGO,NOMBRE,OBSERV,NIVEL,CACUM FROM CUENTAS ORDER BY CODIGO");

      StringBuilder buffer=new StringBuilder();
      buffer.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,OBSERV,NIVEL,CACUM");
      buffer.append(",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
      for (int counter=0;counter<14;counter++)
      {
         buffer.append(",DEBE"+counter+",HABER"+counter);
      }
      // Six fixed balance columns and DEBE0..13/HABER0..13 all receive literal zeros; only the
      // first five columns are parameters.
      buffer.append(") VALUES (?,?,?,?,?,0,0,0,0,0,0");
      for (int counter=0;counter<14;counter++)
      {
         buffer.append(",0,0");
      }
      buffer.append(')');

      PreparedStatement targetStatement=target.prepareStatement(buffer.toString());
      // lastCode, lastName and lastObserv describe the previous source row; the empty strings mean
      // no row has been read yet.
      String code="";
      String lastCode="";
      String name="";
      String lastName="";
      String observ="";
      String lastObserv="";

      while (true)
      {
         // Each source row is written at once with its five columns; the fill-in for the previous
         // row runs afterwards in the same pass.
         if (sourceRows.next())
         {
            code=sourceRows.getString(1);
            name=sourceRows.getString(2);
            observ=sourceRows.getString(3);
            message("Creando cuenta... "+code);
            for (int counter=1;counter<=5;counter++)
            {
               targetStatement.setObject(counter,sourceRows.getObject(counter));
            }
            targetStatement.executeUpdate();
         }
         else
         {
            // After the last row, one extra pass runs with an empty code so the final account gets
            // its fill-in; the pass after that breaks. An empty source breaks on the first pass.
            if (code.length()==0)  break;
            code="";
         }
         // A code no longer than the previous one means the previous account has no subaccounts.
         // For example, with maxDigits 8, when 2 follows 100, the loop adds 1000 (level 4, CACUM
         // 100) and 10000000 (level 8, CACUM 1000), both named like 100.
         if (code.length()<=lastCode.length())
         {
            // La cuenta anterior no tiene subcuentas: se crean las cuentas que le faltan hasta 4 dígitos y la de movimientos
            targetStatement.setObject(2,lastName);
            targetStatement.setObject(3,lastObserv);
            // One account per missing digit up to four, each accumulating into the code it extends
            // and with its length as NIVEL.
            while (lastCode.length()<4)
            {
               targetStatement.setObject(5,lastCode);
               lastCode=lastCode+"0";
               targetStatement.setObject(1,lastCode);
               targetStatement.setObject(4,Integer.valueOf(lastCode.length()));
               targetStatement.executeUpdate();
            }
            // A single movement account padded directly to maxDigits and accumulating into the
            // current code; it is skipped when the code already has that length.
            if (lastCode.length()<maxDigits)
            {
               targetStatement.setObject(5,lastCode);
               while (lastCode.length()<maxDigits)  lastCode=lastCode+"0";
               targetStatement.setObject(1,lastCode);
               targetStatement.setObject(4,Integer.valueOf(lastCode.length()));
               targetStatement.executeUpdate();
            }
         }
         // Parameters 1 to 5 are all rebound by the next source row, so the values overwritten by
         // the fill-in do not leak into it.
         lastCode=code;
         lastName=name;
         lastObserv=observ;
      }
      sourceStatement.close();
      targetStatement.close();
   }


   private void insertDepreciationData(Connection connection) throws SQLException
   {
      message("Métodos de amortización...");
      // AMORMET
      PreparedStatement statement=connection.prepareStatement("INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (?,?)");
      // Depreciation methods with codes 0 to 5.
      statement.setObject(1,Integer.valueOf(0));
      statement.setObject(2,"Amortización Acumulada Anterior");
      statement.executeUpdate();
      statement.setObject(1,Integer.valueOf(1));
      statement.setObject(2,"Lineal");
      statement.executeUpdate();
      statement.setObject(1,Integer.valueOf(2));
      statement.setObject(2,"Degresiva según Porcentaje Constante");
      statement.executeUpdate();
      statement.setObject(1,Integer.valueOf(3));
      statement.setObject(2,"Degresiva según Suma de Dígitos");
      statement.executeUpdate();
      statement.setObject(1,Integer.valueOf(4));
      statement.setObject(2,"Progresiva según Suma de Dígitos");
      statement.executeUpdate();
      statement.setObject(1,Integer.valueOf(5));
      statement.setObject(2,"Bien no Amortizable");
      statement.executeUpdate();
      statement.close();

      // AMORTIP
      message("Tipos de amortización...");
      // METODO is 1 for every type. MATERIAL and CUDOTAC are bound only for rows 1 and 11, and the
      // rows in between reuse them: codes 1 to 10 get true with the 6810-prefixed charge account,
      // and codes 11 to 19 get false with the 6800-prefixed one.
      statement=connection.prepareStatement("INSERT INTO AMORTIP (CODIGO,NOMBRE,CUINMOV,CUAMACU,MATERIAL,CUDOTAC,METODO) VALUES (?,?,?,?,?,?,1)");
      int recordCounter=0;
      int fieldCount=1;

      // recordCounter numbers the 19 types from 1 by pre-incrementing; the asset and accumulated
      // accounts stay four-digit and may be null.
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Terrenos y Bienes Naturales");
      statement.setObject(fieldCount++,"2100");
      statement.setObject(fieldCount++,null);
      statement.setObject(fieldCount++,Boolean.valueOf(true));
      statement.setObject(fieldCount++,"6810"+zeroPadding);
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Construcciones");
      statement.setObject(fieldCount++,"2110");
      statement.setObject(fieldCount++,"2811");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Instalaciones Técnicas");
      statement.setObject(fieldCount++,"2120");
      statement.setObject(fieldCount++,"2812");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Maquinaria");
      statement.setObject(fieldCount++,"2130");
      statement.setObject(fieldCount++,"2813");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Utillaje");
      statement.setObject(fieldCount++,"2140");
      statement.setObject(fieldCount++,"2814");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Instalaciones");
      statement.setObject(fieldCount++,"2150");
      statement.setObject(fieldCount++,"2815");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Mobiliario");
      statement.setObject(fieldCount++,"2160");
      statement.setObject(fieldCount++,"2816");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Equipos para Procesos de Información");
      statement.setObject(fieldCount++,"2170");
      statement.setObject(fieldCount++,"2817");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Elementos de Transporte");
      statement.setObject(fieldCount++,"2180");
      statement.setObject(fieldCount++,"2818");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Otro Inmovilizado Material");
      statement.setObject(fieldCount++,"2190");
      statement.setObject(fieldCount++,"2819");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Gastos I+D No Terminados");
      statement.setObject(fieldCount++,"2000");
      statement.setObject(fieldCount++,"2800");
      statement.setObject(fieldCount++,Boolean.valueOf(false));
      statement.setObject(fieldCount++,"6800"+zeroPadding);
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Gastos I+D Terminados");
      statement.setObject(fieldCount++,"2000");
      statement.setObject(fieldCount++,"2800");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Concesiones Administrativas");
      statement.setObject(fieldCount++,"2020");
      statement.setObject(fieldCount++,"2802");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Propiedad Industrial");
      statement.setObject(fieldCount++,"2030");
      statement.setObject(fieldCount++,"2803");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Fondo de Comercio");
      statement.setObject(fieldCount++,"2040");
      statement.setObject(fieldCount++,null);
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Derechos de Traspaso");
      statement.setObject(fieldCount++,"2050");
      statement.setObject(fieldCount++,"2805");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Aplicaciones Informáticas");
      statement.setObject(fieldCount++,"2060");
      statement.setObject(fieldCount++,"2806");
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Derechos Bienes Régimen Arrendam. Finan.");
      statement.setObject(fieldCount++,null);
      statement.setObject(fieldCount++,null);
      statement.executeUpdate();

      fieldCount=1;
      statement.setObject(fieldCount++,Integer.valueOf(++recordCounter));
      statement.setObject(fieldCount++,"Anticipos Inmovilizaciones Inmateriales");
      statement.setObject(fieldCount++,"2090");
      statement.setObject(fieldCount++,null);
      statement.executeUpdate();

      statement.close();
   }


   /**
    * Copies five balance and inventory configuration tables from parent into connection; the last
    * argument names each table's key columns.
    */
   public void definirBalances(Connection parent,Connection connection)
      throws SQLException
   {
      transferTable("Balances",parent,connection,"BALANCES","CODIGO");
      transferTable("Epígrafes de balances",parent,connection,"BALANEPI","BALANCE,GRUPO,EPIGRAFE");
      transferTable("Cuentas de epígrafes de balances",parent,connection,"BALEPICU","BALANCE,GRUPO,EPIGRAFE,CUENTA");
      transferTable("Sumandos de epígrafes de balances",parent,connection,"BALEPISUM","BALANCE,GRUPO,EPIGRAFE");
      transferTable("Configuración Inventario",parent,connection,"PARINVEN","CODIGO");
   }


   /**
    * Order matters where a step reads earlier rows: insertWithholdingTypes reads PARIVA written by
    * insertVatParams. The accounts and balance definitions are copied from the worker's current
    * database through getConnection().
    */
   protected void insertAccountingData(Connection connection) throws SQLException
   {
      insertAccountingConcepts(connection);
      crearCuentas(getConnection(),connection,accountDigits);
      insertAccountingParams(connection);
      insertVatTypes(connection);
      insertVatParams(connection);
      insertCashParams(connection);
      insertJournalParams(connection);
      insertCurrencies(connection);
      insertPaymentMethods(connection);
      insertWithholdingTypes(connection);
      insertDepreciationData(connection);
      definirBalances(getConnection(),connection);
   }


   private void insertAccountingConcepts(Connection connection) throws SQLException
   {
      message("Conceptos contables...");
      // Concept codes are index plus one, 1 to 30; the parameter tables filled above refer to
      // these numbers.
      String[] concepts={"Apertura","Regularización","Cierre","N/Factura","N/Abono","S/Factura","S/Abono","Cobro Efectivo","Cobro Banco","Pago Efectivo","Pago Banco","Efecto Vto.","N/Remesa Nº","Efecto Vencido","Impagado Vto.","Ef.Reclam.Vto.","Gtos.Impag.Vto.","Gtos.Reclam.Vto","Retroc.Gto.Efec","Comis.Impagado","Comis.Ef.Reclam","Correo Impagado","Correo Ef.Recl.","Amortización","N/Cheque","N/Pagaré","TPV Efectivo","TPV Tarjeta","TPV Varios","TPV Cierre"};
      PreparedStatement statement=connection.prepareStatement("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (?,?)");
      for (int counter=0;counter<concepts.length;counter++)
      {
         statement.setObject(1,Integer.valueOf(counter+1));
         statement.setObject(2,concepts[counter]);
         statement.executeUpdate();
      }
      statement.close();

      message("Diario general...");
      // Journal code 1 is the one named by PARIVA, PARCYP and PARAMOR.
      statement=connection.prepareStatement("INSERT INTO TDIARIOS (CODIGO,NOMBRE) VALUES (?,?)");
      statement.setObject(1,Integer.valueOf(1));
      statement.setObject(2,"Diario General");
      statement.executeUpdate();
      statement.close();
   }


   private void copyProcedures(Connection connection) throws SQLException
   {
      message("Creando procedimientos...");
      Statement statement=createStatement();
      // Reads every procedure from the current database's SYS.PROCEDURES, in name order, and
      // creates each by name in the new database with its stored class file bound as the
      // parameter.
      ResultSet rows=statement.executeQuery("SELECT NAME,CLASSFILE FROM SYS.PROCEDURES ORDER BY NAME");
      while (rows.next())
      {
         String name=rows.getString(1);
         message("Creando procedimiento "+name);
         PreparedStatement preparedStatement=connection.prepareStatement("CREATE PROCEDURE "+name+",?");
         preparedStatement.setObject(1,rows.getObject(2));
         preparedStatement.executeUpdate();
         preparedStatement.close();
      }
      statement.close();
   }


   private static Reader openResourceReader(String resource) throws UnsupportedEncodingException
   {
      // Script resources are decoded as Cp1252 and buffered.
      return new BufferedReader(new InputStreamReader(CREAR_EJERCICIO.class.getResourceAsStream(resource),"Cp1252"));
   }


   private void createTablesWithoutForeignKeys(Connection connection) throws SQLException
   {
      // Passes this worker as the target for progress messages.
      crearTablasSinClavesAjenas(this,connection,getScriptResource());
   }


   /**
    * First pass over the script: it runs every CREATE TABLE, DROP TABLE and COMMENT statement and
    * skips ALTER TABLE, with the progress counter advancing once per CREATE TABLE.
    */
   public static void crearTablasSinClavesAjenas(SQLWorkerProcedure parent,Connection connection,String resource)
      throws SQLException
   {
      String activity="Creando base de datos...";
      parent.message(activity);

      try
      {
         // readStatement pushes a whole line plus its newline back, so any line that starts a
         // statement must fit, with that newline, in the 4096-character buffer.
         PushbackReader reader=new PushbackReader(openResourceReader(resource),4096);
         Statement statement=connection.createStatement();
         String sql;
         int counter=1;

         while ((sql=readStatement(reader))!=null)
         {
            if (sql.startsWith("CREATE TABLE"))
            {
               parent.message(activity,counter++);
            }
            if (!sql.startsWith("ALTER TABLE"))
            {
               try
               {
                  statement.executeUpdate(sql);
               }
               catch (SQLException exception)
               {
                  // When a statement fails, the statement and reader are closed and the original
                  // SQLException is rethrown.
                  statement.close();
                  reader.close();
                  throw exception;
               }
            }
         }
         statement.close();
         reader.close();
      }
      catch (IOException exception)
      {
         // An IOException, including readStatement's rejection of a first line that is not a
         // schema statement, becomes an SQLException carrying the same message.
         throw new SQLException(exception.getMessage());
      }
   }


   private void createForeignKeys(Connection connection) throws SQLException
   {
      crearClavesAjenas(this,connection,getScriptResource());
   }


   /**
    * Second pass over the same script: it runs only the ALTER TABLE statements, each one numbered
    * in the progress message, after the tables exist and hold their data.
    */
   public static void crearClavesAjenas(SQLWorkerProcedure parent,Connection connection,String resource)
      throws SQLException
   {
      String activity="Creando claves ajenas...";
      parent.message(activity);

      try
      {
         PushbackReader reader=new PushbackReader(openResourceReader(resource),4096);
         Statement statement=connection.createStatement();
         String sql;
         int counter=1;

         while ((sql=readStatement(reader))!=null)
         {
            if (sql.startsWith("ALTER TABLE"))
            {
               parent.message(activity,counter++);
               statement.executeUpdate(sql);
            }
         }
         statement.close();
         reader.close();
      }
      catch (IOException exception)
      {
         throw new SQLException(exception.getMessage());
      }
   }


   // Lee una sentencia completa: sus líneas llegan hasta la siguiente que empiece otra sentencia
   private static String readStatement(PushbackReader script) throws IOException
   {
      // Returns null only at the end of the script. The first line must start a schema statement,
      // and later lines are joined with newlines until one does. Because only TABLE forms and
      // COMMENT count as starts, a line such as CREATE INDEX is folded into the preceding
      // statement.
      StringBuilder buffer=new StringBuilder();
      String line=readLine(script);
      if (line==null)  return null;
      if (!isSchemaStatement(line))  throw new IOException("Sólo admito sentencias CREATE TABLE, ALTER TABLE, DROP TABLE y COMMENT");

      while (true)
      {
         buffer.append(line);
         line=readLine(script);
         if (line==null || isSchemaStatement(line))
         {
            if (line!=null)
            {
               // Pushback is last-in-first-out, so the newline goes back before the line; the next
               // call then reads the line followed by its newline and finds the start of the next
               // statement.
               script.unread('\n');
               script.unread(line.toCharArray());
            }
            return buffer.toString();
         }
         buffer.append('\n');
      }
   }


   private static String readLine(Reader script) throws IOException
   {
      // Reads up to CR or LF, expands each tab to four spaces, trims, and cuts everything from the
      // first "//", even inside quotes. A line left empty, including the blank between CR and LF,
      // makes the loop read again.
      String line=null;
      int character;

      do
      {
         StringBuilder buffer=new StringBuilder();
         while (true)
         {
            character=script.read();
            if (character==-1)
            {
               // Returns null only when end of input arrives with nothing read; a last line
               // without a newline is still returned.
               if (buffer.length()==0)  return null;
               break;
            }
            else if (character=='\n' || character=='\r')  break;
            else if (character=='\t')  buffer.append("    ");
            else  buffer.append((char)character);
         }
         line=buffer.toString().trim();
         int position=line.indexOf("//");
         if (position!=-1)  line=line.substring(0,position);
      } while (line.length()==0);
      return line;
   }


   private static boolean isSchemaStatement(String line)
   {
      // Case-insensitive: COMMENT as the first word qualifies on its own, while CREATE, ALTER or
      // DROP qualify only when followed by TABLE. A blank line returns false.
      StringTokenizer parser=new StringTokenizer(line.toUpperCase());
      String word;

      if (!parser.hasMoreTokens())  return false;
      word=parser.nextToken();
      if (word.equals("COMMENT"))  return true;
      if (!word.equals("CREATE") && !word.equals("ALTER") && !word.equals("DROP"))  return false;
      if (!parser.hasMoreTokens())  return false;
      if (!parser.nextToken().equals("TABLE"))  return false;
      return true;
   }


   /**
    * Runs only when run received true for copying basic data. Print settings go first because the
    * invoice format refers to logo 1 and letterhead 1.
    */
   protected void insertMasterData(Connection connection) throws SQLException
   {
      insertPrintSettings(connection);
      insertVatRegisters(connection);
      insertContacts(connection);
   }


   /**
    * Builds the column list and placeholders from the map's keys in insertion order and binds the
    * values in that same order. For example, {CODIGO=1, NOMBRE=Formato} on T gives INSERT INTO
    * T(CODIGO,NOMBRE) VALUES (?,?). An empty map fails at the first next().
    */
   protected void insertMap(Connection connection,String table,LinkedHashMap map)
      throws SQLException
   {
      Iterator fieldIterator=map.keySet().iterator();
      Iterator valueIterator=map.values().iterator();

      StringBuilder buffer=new StringBuilder();
      buffer.append("INSERT INTO "+table+"("+fieldIterator.next());
      while (fieldIterator.hasNext())  buffer.append(","+fieldIterator.next());
      buffer.append(") VALUES (?");
      // One placeholder is already written, so size minus one more are added.
      for (int position=1;position<map.size();position++)  buffer.append(",?");
      buffer.append(')');

      PreparedStatement statement=connection.prepareStatement(buffer.toString());
      int count=1;
      while (valueIterator.hasNext())  statement.setObject(count++,valueIterator.next());
      statement.executeUpdate();
      statement.close();
   }


   protected void insertPrintSettings(Connection connection) throws SQLException
   {
      insertLogo(connection);
      insertLetterhead(connection);
      insertInvoiceFormat(connection);
   }


   private void insertLogo(Connection connection) throws SQLException
   {
      Class aClass=CREAR_EJERCICIO.class;
      // Reads the classpath image into memory in 1024-byte chunks until read returns -1, then
      // stores it as logo 1 under its file name.
      byte[] buffer=new byte[1024];
      InputStream stream=aClass.getResourceAsStream("/man/img/LogoDemo.gif");
      ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
      try
      {
         int numRead;
         while ((numRead=stream.read(buffer))>0)  byteStream.write(buffer,0,numRead);
         stream.close();
      }
      catch (IOException exception)
      {
         throw new SQLException(exception.getMessage());
      }

      PreparedStatement statement=connection.prepareStatement("INSERT INTO LOGOTIPOS (CODIGO,NOMBRE,IMAGEN) VALUES (1,?,?)");
      statement.setObject(1,"LogoDemo.gif");  // NOMBRE
      statement.setObject(2,byteStream.toByteArray());  // IMAGEN
      statement.executeUpdate();
      statement.close();
   }


   private void insertLetterhead(Connection connection) throws SQLException
   {
      Statement statement=connection.createStatement();
      // The Java \n escapes put real line breaks into MEMBRETR.
      statement.executeUpdate("INSERT INTO MEMBRETES (CODIGO,NOMBRE,MEMBRETN,MEMBRETR) VALUES (1,'Membrete','Nombre Empresa','Dirección Empresa\nPoblación (Provincia)\n...')");
      statement.close();
   }


   private void insertInvoiceFormat(Connection connection) throws SQLException
   {
      // A single FORIVAREP row whose keys are column names. LOGOTIPO and MEMBRETE 1 are the rows
      // inserted just before, and the margins are stored as strings.
      LinkedHashMap map=new LinkedHashMap();

      map.put("CODIGO",Integer.valueOf(1));
      map.put("NOMBRE","Formato");
      map.put("FACTURA","Nº Factura");
      map.put("FECHA","Fecha Factura");
      map.put("DNICIF","D.N.I. o C.I.F.");
      map.put("PAGINA","Página");
      map.put("RECTIFD","Facturas Rectificadas");
      map.put("RECTIFM","Motivo de la Rectificación");
      map.put("CONCEPTO","Concepto");
      map.put("IMPORTE","Importe");
      map.put("VENCIMIENTO","Vencimiento");
      map.put("BRUTO","Total Bruto");
      map.put("DTOPPAG","Descuento por Pronto Pago");
      map.put("GASTOSF","Gastos Financieros");
      map.put("FORMAPAGO","Forma de Pago");
      map.put("DFPAGO","Días Fijos de Pago");
      map.put("BANCO","Domiciliación Bancaria");
      map.put("BASE","Base Imponible");
      map.put("IVAPOR","% IVA");
      map.put("IVAIMP","Importe IVA");
      map.put("RECPOR","% Rec");
      map.put("RECIMP","Importe Rec");
      map.put("TOTALF","Total Factura");
      map.put("RETBASE","Base Retención");
      map.put("RETPOR","% Ret");
      map.put("RETIMP","Importe Ret");
      map.put("TOTPAG","Total a Pagar");

      map.put("XDNICIF",Boolean.valueOf(true));
      map.put("XVENCIMIENTO",Boolean.valueOf(true));
      map.put("XFORMAPAGO",Boolean.valueOf(true));
      map.put("XDFPAGO",Boolean.valueOf(true));
      map.put("XBANCO",Boolean.valueOf(true));
      map.put("TITULO","FACTURA");
      map.put("XTITULO",Boolean.valueOf(true));
      map.put("LOGOTIPO",Integer.valueOf(1));
      map.put("MEMBRETE",Integer.valueOf(1));
      map.put("COPIA","COPIA");
      map.put("LENGUAJE","es");
      map.put("FFECHA","d 'de' MMMMMMMMMM 'de' yyyy");
      map.put("FFECHAVTO","dd-MM-yyyy");
      map.put("COMADECIMAL",Boolean.valueOf(true));
      map.put("FONTOBSERV","1");
      map.put("PAGMARSUP","15");
      map.put("PAGMARIZQ","10");
      map.put("PAGMARINF","15");
      map.put("PAGMARDER","10");
      map.put("COLORORG",Boolean.valueOf(true));
      map.put("COLORCOP",Boolean.valueOf(true));
      map.put("DUPLEX",Boolean.valueOf(false));
      insertMap(connection,"FORIVAREP",map);
   }


   private void insertVatRegisters(Connection connection) throws SQLException
   {
      StringBuilder buffer=new StringBuilder();
      // Counterpart account is 7 followed by zeros up to accountDigits, e.g. 70000000 for 8
      // digits. It is reused for the tickets register, then its first character becomes 6
      // (60000000) for the purchases register.
      buffer.append('7');
      while (buffer.length()<accountDigits)  buffer.append('0');
      // The map returned by buildSalesValues gets CONTRAP added, so an override must return a new,
      // mutable map.
      LinkedHashMap map=buildSalesValues();
      map.put("CONTRAP",buffer.toString());
      insertMap(connection,"IVASREP",map);

      LinkedHashMap map2=new LinkedHashMap();
      map2.put("CODIGO","T");
      map2.put("NOMBRE","Tickets");
      map2.put("CONTRAP",buffer.toString());
      map2.put("TIPOFAC","N");
      map2.put("TIPOREG","V");
      map2.put("TIPOPER","N");
      map2.put("ISP", Boolean.valueOf(false));
      map2.put("REBU",Boolean.valueOf(false));
      map2.put("EXENTO",Boolean.valueOf(false));
      insertMap(connection,"IVASREP",map2);

      buffer.setCharAt(0,'6');
      LinkedHashMap map3=new LinkedHashMap();
      map3.put("CODIGO","C");
      map3.put("NOMBRE","Compras");
      map3.put("CONTRAP",buffer.toString());
      map3.put("TIPOFAC","N");
      map3.put("TIPOREG","C");
      map3.put("TIPOPER","N");
      map3.put("ISP", Boolean.valueOf(false));
      map3.put("DUA",Boolean.valueOf(false));
      map3.put("EXENTO",Boolean.valueOf(false));
      insertMap(connection,"IVASSOP",map3);
   }


   /**
    * Being protected, this can be overridden; its keys become IVASREP columns through insertMap,
    * and the caller appends CONTRAP last.
    */
   protected LinkedHashMap buildSalesValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO","V");
      map.put("NOMBRE","Ventas");
      map.put("TIPOFAC","N");
      map.put("TIPOREG","V");
      map.put("TIPOPER","N");
      map.put("ISP", Boolean.valueOf(false));
      map.put("REBU",Boolean.valueOf(false));
      map.put("EXENTO",Boolean.valueOf(false));
      return map;
   }


   private void insertContacts(Connection connection) throws SQLException
   {
      // Starts as 43 padded with zeros, e.g. 43000000. The buffer is then edited in place: the
      // second digit becomes 0 for the supplier (40000000), then 1 for the creditor (41000000),
      // and the first three characters become 572 for the bank (57200000).
      StringBuilder buffer=new StringBuilder("43");
      while (buffer.length()<accountDigits)  buffer.append('0');
      // One map is reused for all five CONTACTOS rows. Putting an existing key keeps its position
      // in a LinkedHashMap, so the column list stays the same and only TIPO, NOMBREF and CUENTA
      // change. CODIGO stays 1, matching the code of each detail row.
      LinkedHashMap map=new LinkedHashMap();
      map.put("TIPO","C");
      map.put("CODIGO",Integer.valueOf(1));
      map.put("CUENTA",buffer.toString());
      map.put("NOMBREF","Ventas Contado");
      map.put("FALTA",new XDate());

      insertMap(connection,"CONTACTOS",map);
      // Each CONTACTOS row is followed by the detail row for the same type, built by a protected
      // builder that can be overridden.
      insertMap(connection,"CLIENTES",buildCustomerValues());

      // Proveedor 1
      buffer.setCharAt(1,'0');
      map.put("TIPO","P");
      map.put("NOMBREF","Proveedor Uno");
      map.put("CUENTA",buffer.toString());
      insertMap(connection,"CONTACTOS",map);
      insertMap(connection,"PROVEEDORES",buildSupplierValues());

      // Acreedor 1
      buffer.setCharAt(1,'1');
      map.put("TIPO","A");
      map.put("NOMBREF","Acreedor Uno");
      map.put("CUENTA",buffer.toString());
      insertMap(connection,"CONTACTOS",map);
      insertMap(connection,"ACREEDORES",buildCreditorValues());

      // Representante 1
      map.put("TIPO","R");
      map.put("NOMBREF","Representante Uno");
      // The agent row has no account, so CUENTA is bound as null.
      map.put("CUENTA",null);
      insertMap(connection,"CONTACTOS",map);
      insertMap(connection,"REPRESENTANTES",buildAgentValues());

      // Banco 1
      buffer.replace(0,3,"572");
      map.put("TIPO","B");
      map.put("NOMBREF","Banco Uno");
      map.put("CUENTA",buffer.toString());
      insertMap(connection,"CONTACTOS",map);
      insertMap(connection,"BANCOS",buildBankValues());
   }


   /**
    * MONEDA 1 and FORMAPAGO 1 are the currency and the Contado payment method inserted by
    * populateSchema.
    */
   protected LinkedHashMap buildCustomerValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO",Integer.valueOf(1));
      map.put("TIPO","C");
      map.put("IVA",Boolean.valueOf(true));
      map.put("REQUIV",Boolean.valueOf(false));
      map.put("MONEDA",Integer.valueOf(1));
      map.put("FORMAPAGO",Integer.valueOf(1));
      map.put("PAGOSPDT",CTES.CERO);
      map.put("REPASIGCOBROS",Boolean.valueOf(false));
      return map;
   }


   /**
    * Supplier detail row with code 1, with the same currency and payment method as the customer.
    */
   protected LinkedHashMap buildSupplierValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO",Integer.valueOf(1));
      map.put("TIPO","P");
      map.put("IVA",Boolean.valueOf(true));
      map.put("RECC",Boolean.valueOf(false));
      map.put("MONEDA",Integer.valueOf(1));
      map.put("FORMAPAGO",Integer.valueOf(1));
      map.put("RETENCION",CTES.CERO);
      map.put("PAGOSPDT",CTES.CERO);
      return map;
   }


   /**
    * Creditor detail row; it has the same columns and values as the supplier apart from TIPO.
    */
   protected LinkedHashMap buildCreditorValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO",Integer.valueOf(1));
      map.put("TIPO","A");
      map.put("IVA",Boolean.valueOf(true));
      map.put("RECC",Boolean.valueOf(false));
      map.put("MONEDA",Integer.valueOf(1));
      map.put("FORMAPAGO",Integer.valueOf(1));
      map.put("RETENCION",CTES.CERO);
      map.put("PAGOSPDT",CTES.CERO);
      return map;
   }


   /**
    * Agent detail row carries only its code and type.
    */
   protected LinkedHashMap buildAgentValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO",Integer.valueOf(1));
      map.put("TIPO","R");
      return map;
   }


   /**
    * Bank detail row with zero-filled account fields and zero risk limits.
    */
   private LinkedHashMap buildBankValues()
   {
      LinkedHashMap map=new LinkedHashMap();
      map.put("CODIGO",Integer.valueOf(1));
      map.put("TIPO","B");
      map.put("ENTIDAD","0000");
      map.put("SUCURSAL","0000");
      map.put("DCONTROL","00");
      map.put("NCUENTA","0000000000");
      map.put("RLIMITE",CTES.CERO);
      map.put("RACTUAL",CTES.CERO);
      map.put("RDIAS",Integer.valueOf(0));
      map.put("REMSUFIJO","000");
      return map;
   }
}
