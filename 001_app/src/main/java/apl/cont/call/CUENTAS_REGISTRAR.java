/*
 * Maintains the CUENTAS table as a tree of accounts keyed by code prefix: an account's level is
 * its code length, and CACUM holds the code of the account it accumulates into. The deepest level
 * is NIVMOV in PARCONT, and amounts of accounts at that level are what gets added to every
 * ancestor. run takes a command and its argument array, locks CUENTAS exclusively, loads that
 * deepest level, and then inserts, accumulates or deletes; insertar and borrar are public entry
 * points that skip the lock. Inserting resolves the parent and writes the row, then either moves
 * existing sub-accounts under a new intermediate account or adds a deepest-level account's opening
 * amounts to its ancestors. Deleting undoes both inside a savepoint.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Se encarga de registrar las cuentas. Tiene entre otras funcionalidades,
 * acumular los grupos.
 */

public class CUENTAS_REGISTRAR extends SQLProcedure
{
   /**
    * Each statement below is prepared on first use and reused by later calls; close closes and
    * nulls them so a later call prepares them again.
    */
   private PreparedStatement insertStatement;
   private PreparedStatement selectByCodeStatement;
   private PreparedStatement deleteStatement;
   private PreparedStatement updateCacumStatement;
   private PreparedStatement updateRowStatement;
   private PreparedStatement lockStatement;
   private PreparedStatement updateSumsStatement;
   private PreparedStatement ancestorStatement;
   private PreparedStatement selectByLevelStatement;

  
   
   /**
    * Deepest account level, read from PARCONT; 0 means not yet loaded, and close does not reset
    * it.
    */
   private int maxLevel;

   /**
    * 1-based position of CODIGO, used to read the first column of queryChildren results.
    */
   private static final int CODIGO = 1;
   /**
    * 1-based position of DEBEANT in columnType; addAmounts and updateRecord treat it and every
    * later column as a balance, and their asserts check this against the definition below.
    */
   private static final int DEBEANT = 6;

   /**
    * Column order matters: every column from DEBEANT to the end is a balance column for addAmounts
    * and updateRecord.
    */
   private static final SQLRowType columnType = new SQLRowType();

   /**
    * Defines 39 columns in table order: five descriptive columns, four opening balances,
    * RDEBE/RHABER and 14 DEBE/HABER pairs. toRow, insertRecord and queryAccount map values by
    * these positions.
    */
   static
   {
      columnType.add("CODIGO",Types.CHAR);
      columnType.add("NOMBRE",Types.CHAR);
      columnType.add("OBSERV",Types.CHAR);
      columnType.add("NIVEL",Types.INTEGER);
      columnType.add("CACUM",Types.CHAR);

      columnType.add("DEBEANT",Types.DECIMAL);
      columnType.add("HABERANT",Types.DECIMAL);
      columnType.add("DEBEANT2",Types.DECIMAL);
      columnType.add("HABERANT2",Types.DECIMAL);

      columnType.add("RDEBE",Types.DECIMAL);
      columnType.add("RHABER",Types.DECIMAL);

      for (int m = 0; m < 14; m++)
      {
         columnType.add("DEBE" + m,Types.DECIMAL);
         columnType.add("HABER" + m,Types.DECIMAL);
      }
   }

   /**
    * Comandos:
    * INSERT (columnas)
    * ACUMULAR (cuenta,debeant,haberant,debeant2,haberant2)
    * DELETE (cuenta)
    */
   @Override
   public void run(XArray array) throws SQLException
   {
      // The array holds exactly two items: the command name and that command's own argument array.
      Iterator it = array.iterator();
      String cmd = (String)it.next();
      XArray arg = (XArray)it.next();
      assert !it.hasNext();

      // The exclusive lock is taken before any read, so the parent lookups and the chained balance
      // updates are not interleaved with other writers of CUENTAS.
      lockTable();
      loadMaxLevel();

      // An unknown command raises AssertionError, which is thrown even when assertions are
      // disabled.
      if (cmd.equals("INSERT"))
         insertFromArray(arg);
      else if (cmd.equals("ACUMULAR"))
         accumulateFromArray(arg);
      else if (cmd.equals("DELETE"))
         deleteFromArray(arg);
      else
         throw new AssertionError();
   }

   /**
    * Inserta una cuenta con los saldos a cero, sin bloquear la tabla CUENTAS.
    */
   public void insertar(String codigo,String nombre, String observ) throws SQLException
   {
      // maxLevel must be known before the length check and before insertRow chooses its branch.
      loadMaxLevel();

      int codigoLength = codigo.length();
      assert codigoLength > 0 && codigoLength <= maxLevel;

      SQLRow csrRow = new SQLRow(columnType);
      csrRow.set("CODIGO",codigo);
      csrRow.set("NOMBRE",nombre);
      csrRow.set("OBSERV",observ);
      // NIVEL is the code length, so '4300001' gives 7; CACUM is filled later by
      // resolveParentAccount.
      csrRow.set("NIVEL",codigoLength);

      // With every balance at zero, the deepest-level branch of insertRow adds zero to each
      // ancestor, and an intermediate account ends up holding only the sum of the sub-accounts it
      // takes over.
      csrRow.set("DEBEANT",CTES.CERO);
      csrRow.set("HABERANT",CTES.CERO);
      csrRow.set("DEBEANT2",CTES.CERO);
      csrRow.set("HABERANT2",CTES.CERO);
      csrRow.set("RDEBE",CTES.CERO);
      csrRow.set("RHABER",CTES.CERO);

      for (int m = 0; m < 14; m++)
      {
         csrRow.set("DEBE" + m,CTES.CERO);
         csrRow.set("HABER" + m,CTES.CERO);
      }
      
      insertRow(csrRow);
   }
   
   private void lockTable() throws SQLException
   {
      if (lockStatement==null)
         lockStatement = prepareStatement("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
      lockStatement.executeUpdate();
   }

   private void loadMaxLevel() throws SQLException
   {
      // Adquirir NIVMOV para saber el nivel de movimientos
      if (maxLevel==0)
      {
         // Reads the PARCONT row with CODIGO 1 without checking that rs1.next() found it, so that
         // row must exist. If NIVMOV is 0 the cache stays empty and the query repeats on every
         // call.
         PreparedStatement stm1 = prepareStatement("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
         ResultSet rs1 = stm1.executeQuery();
         rs1.next();
         maxLevel = rs1.getInt("NIVMOV");
         stm1.close();
      }
   }

   private void insertFromArray(XArray arg) throws SQLException
   {
      SQLRow csrRow = toRow(arg);
      insertRow(csrRow);
   }
   
   private void insertRow(SQLRow csrRow) throws SQLException
   {
      int Nivel = csrRow.getInt("NIVEL");

      // busca la cuenta superior y la guarda en CACUM
      resolveParentAccount(csrRow);

      insertRecord(csrRow);

      // Levels 1 to 4 are only linked to their parent. An intermediate level takes over existing
      // sub-accounts. A deepest-level account pushes its four opening amounts up the chain,
      // starting at its parent, because its own row already holds them.
      if (Nivel > 4 && Nivel < maxLevel)
      {
         // las cuentas inferiores pasan a colgar de la nueva y sus saldos se le acumulan
         accumulateChildren(csrRow);
      }
      else if (Nivel == maxLevel)
      {
         // acumula los saldos en las cuentas superiores
         acumularSumasAnt(
            csrRow.getString("CACUM"),
            csrRow.getBigDecimal("DEBEANT"),
            csrRow.getBigDecimal("HABERANT"),
            csrRow.getBigDecimal("DEBEANT2"),
            csrRow.getBigDecimal("HABERANT2"));
      }
   }
   
   private SQLRow toRow(XArray arg)
   {
      // Values are positional, one per columnType column (39 in all), so the caller must send them
      // in that order.
      assert arg.size()==columnType.getColumnCount();

      SQLRow csrRow = new SQLRow(columnType);
      for (int m=0; m<columnType.getColumnCount(); m++)
         csrRow.set(m+1,arg.get(m));
      
      // Nivel asumido por la extension del codigo de cuenta
      int codigoLength = csrRow.getString("CODIGO").length();
      assert codigoLength>0 && codigoLength<=maxLevel;

      // Any NIVEL the caller sent is replaced by the code length. CACUM is later overwritten by
      // resolveParentAccount, except at level 1, which keeps the value from the array.
      csrRow.set("NIVEL",codigoLength);
      return csrRow;
   }
   
   /**
    * Recorre la tabla cuentas hacia atras para saber a que cuenta acumula la
    * nueva cuenta.
    */
   private void resolveParentAccount(SQLRow csrRow) throws SQLException
   {
      int Nivel = csrRow.getInt("NIVEL");

      // las cuentas de nivel 1 no tienen superior
      if (Nivel==1)
         return;

      // utiliza un statement pero hace un SELECT con un ORDER
      if (ancestorStatement==null)
         ancestorStatement = prepareStatement(
            "SELECT CODIGO FROM CUENTAS "+
            "ORDER BY NIVEL,CODIGO "+
            "INDEX NIVEL=?,CODIGO=?");
      
      String Codigo = csrRow.getString("CODIGO");
      boolean encontrado = false;
      String CodigoSuperior = null;

      // empieze buscando su cuenta superior
      if (Nivel > 4)
      {
         // Above level 4 a parent may skip levels: shorter prefixes are tried down to level 4, and
         // the first one that exists wins. For example, '4300001' tries '430000', then '43000',
         // then '4300'; if none exists, the exception reports level 4.
         while (Nivel>4)
         {
            Nivel--;
            CodigoSuperior = Codigo.substring(0,Nivel);
            ancestorStatement.setInt(1,Nivel);
            ancestorStatement.setString(2,CodigoSuperior);
            if (ancestorStatement.executeQuery().next())
            {
               encontrado = true;
               break;

            }
         }
      }
      else
      {
         // Levels 2 to 4 need the prefix exactly one character shorter, so '430' needs '43'.
         Nivel--;
         CodigoSuperior = Codigo.substring(0,Nivel);
         ancestorStatement.setInt(1,Nivel);
         ancestorStatement.setString(2,CodigoSuperior);
         if (ancestorStatement.executeQuery().next())
            encontrado = true;
      }
      
      if (!encontrado)
         throw new SQLException("No existe una cuenta de nivel " + Nivel +
         " para '" + Codigo + "'.");

      csrRow.set("CACUM",CodigoSuperior);
   }
   
   private void insertRecord(SQLRow csrRow) throws SQLException
   {
      // Builds 'INSERT INTO CUENTAS (CODIGO,...,HABER13) VALUES (?,...)' with one placeholder per
      // columnType column, bound in the same order below.
      if (insertStatement==null)
      {
         StringBuilder buffer = new StringBuilder();
         buffer.append("INSERT INTO CUENTAS (" + columnType.getName(1));
         for (int m=2; m<=columnType.getColumnCount(); m++)
            buffer.append("," + columnType.getName(m));
         buffer.append(") VALUES (?");
         for (int m=2; m<=columnType.getColumnCount(); m++)
            buffer.append(",?");
         buffer.append(")");

         insertStatement = prepareStatement(buffer.toString());
      }

      for (int m=1; m<=columnType.getColumnCount(); m++)
         insertStatement.setObject(m,csrRow.get(m));
      insertStatement.executeUpdate();
   }

   /**
    * Se llama cuando insertas una cuenta intermedia: las cuentas inferiores que
    * colgaban de su superior pasan a colgar de ella y sus saldos se le acumulan.
    */
   private void accumulateChildren(SQLRow csrRow) throws SQLException
   {
      int Nivel = csrRow.getInt("NIVEL");
      // Only intermediate levels have sub-accounts to take over; insertRow applies the same guard.
      if (Nivel < 5 || Nivel == maxLevel)
         return;

      // Buscar las cuentas inferiores a partir del nivel siguiente
      String Codigo = csrRow.getString("CODIGO");
      // The sub-accounts to take over are those that currently hang from the new account's parent.
      String Cacum = csrRow.getString("CACUM");
      SQLRow csrChild = new SQLRow(columnType);

      // empieze buscando su cuenta inferior
      for (int n=Nivel+1; n<=maxLevel; n++)
      {
         // cd, que contiene las cuentas que cuelgan de este nivel
         boolean encontrado = false;
         // Levels are scanned from the next one down. The first level with any code that starts
         // with the new code holds its direct sub-accounts, and deeper accounts keep hanging from
         // those. For example, a new '43000' with CACUM '4300' and maxLevel 7 finds nothing at
         // level 6, then takes over '4300001' and '4300002' at level 7.
         ResultSet rs = queryChildren(Codigo,n);
         while (rs.next())
         {
            String codigo2 = rs.getString(CODIGO);
            // Results are ordered by code starting after the new code, so all prefixed codes come
            // first and the first non-matching code ends the block.
            if (!codigo2.startsWith(Codigo))
               break;

            // A matching account whose CACUM is not the new account's parent stops the insert with
            // an SQLException.
            if (!rs.getString("CACUM").equals(Cacum))
               throw new SQLException();

            updateCacum(codigo2,Codigo);
            encontrado = true;

            // acumula los saldos de todos los hijos
            csrChild.set("CODIGO",codigo2);
            // The child's full row is reloaded so that all 34 balance columns can be added into
            // the new account's row in memory.
            loadRow(codigo2,csrChild);
            addAmounts(csrRow,csrChild);
         }

         // Balances are written only when some sub-account was found; otherwise the new account
         // keeps the balances it was inserted with.
         if (encontrado)
         {
            // se guardan los saldos acumulados de la nueva cuenta
            updateRecord(csrRow);
            return;
         }
      }
   }

   private void addAmounts(SQLRow csrRow1,SQLRow csrRow2)
   {
      assert DEBEANT == columnType.getId("DEBEANT");
      // Adds columns 6 to 39 (34 balances) of the second row into the first; the descriptive
      // columns are untouched.
      for (int m=DEBEANT; m<=columnType.getColumnCount(); m++)
      {
         BigDecimal Valor = csrRow2.getBigDecimal(m);
         csrRow1.set(m,csrRow1.getBigDecimal(m).add(Valor));
      }
   }
   
   private void updateRecord(SQLRow csrRow) throws SQLException
   {
      assert DEBEANT == columnType.getId("DEBEANT");
      int CSRCOLS = columnType.getColumnCount();
      // Builds 'UPDATE CUENTAS SET DEBEANT=?,HABERANT=?,...,HABER13=? WHERE CODIGO=?'. Each loop
      // step closes the previous name with '=?,', and the last '=?' comes after the loop, giving
      // 35 parameters.
      if (updateRowStatement==null)
      {
         // actualiza todas las columnas de saldos, desde DEBEANT
         StringBuilder buffer = new StringBuilder();
         buffer.append("UPDATE CUENTAS SET ");
         buffer.append(columnType.getName(DEBEANT));
         for (int m=DEBEANT+1; m<=CSRCOLS; m++)
            buffer.append("=?," + columnType.getName(m));
         buffer.append("=? WHERE CODIGO=?");

         updateRowStatement = prepareStatement(buffer.toString());
      }

      int cc = 1;
      for (int m=DEBEANT; m<=CSRCOLS; m++)
         updateRowStatement.setObject(cc++,csrRow.get(m));
      updateRowStatement.setObject(cc++,csrRow.get("CODIGO"));

      // No updated row means the code does not exist, and this is reported as an SQLException.
      if (updateRowStatement.executeUpdate()==0)
         throw new SQLException();
   }

   /**
    * Acumular un valor recien insertado en una cuenta determinada.
    */
   private void accumulateFromArray(XArray arg) throws SQLException
   {
      Iterator it = arg.iterator();
      String codigoCta = (String)it.next();
      BigDecimal debeant = (BigDecimal)it.next();
      BigDecimal haberant = (BigDecimal)it.next();
      BigDecimal debeant2 = (BigDecimal)it.next();
      BigDecimal haberant2 = (BigDecimal)it.next();
      assert !it.hasNext();

      // Accumulation starts at the account's parent, so the named account itself is not changed;
      // only its ancestors are.
      ResultSet csrRow = queryAccount(codigoCta);
      acumularSumasAnt(csrRow.getString("CACUM"),debeant,haberant,debeant2,haberant2);
   }

   /** Suma los importes a la cuenta indicada y a todas sus superiores. */
   public void acumularSumasAnt(String CuentaSuperior, BigDecimal debeant, BigDecimal haberant,
      BigDecimal debeant2, BigDecimal haberant2) throws SQLException
   {
      if (updateSumsStatement==null)
         updateSumsStatement = prepareStatement(
            "UPDATE CUENTAS SET "+
            "DEBEANT=DEBEANT+?,"+
            "HABERANT=HABERANT+?,"+
            "DEBEANT2=DEBEANT2+?,"+
            "HABERANT2=HABERANT2+? "+
            "WHERE CODIGO=?");

      // The four amounts are bound once, and each step rebinds only the code in parameter 5.
      int cc = 1;
      updateSumsStatement.setObject(cc++,debeant);
      updateSumsStatement.setObject(cc++,haberant);
      updateSumsStatement.setObject(cc++,debeant2);
      updateSumsStatement.setObject(cc++,haberant2);

      // Walks up by CACUM until an account has none. For example, starting at '4300' with the
      // chain '430', '43', '4' runs four updates. A null start does nothing.
      while (CuentaSuperior != null)
      {
         updateSumsStatement.setObject(cc,CuentaSuperior);
         // Anything other than exactly one updated row ends the walk with an exception; earlier
         // steps stay applied unless the caller rolls back.
         if (updateSumsStatement.executeUpdate()!=1)
            throw new SQLException("CUENTAS : no se ha podido acumular");

         // subir en escalera hacia las cuentas superiores
         ResultSet csrRow = queryAccount(CuentaSuperior);
         // CACUM is read straight away because the next queryAccount call reuses the statement and
         // closes this ResultSet.
         CuentaSuperior = csrRow.getString("CACUM");
      }
   }

   private void deleteFromArray(XArray arg) throws SQLException
   {
      assert arg.size()==1;
      String Codigo = (String)arg.get(0);
      borrar(Codigo);
   }

   public void borrar(String Codigo) throws SQLException
   {
      // The level is taken from the code length. The branches below compare it with maxLevel,
      // which must already be loaded by run or insertar; while maxLevel is 0, neither branch
      // applies.
      int Nivel = Codigo.length();

      // Buscar su cuenta superior para acumular los saldos
      ResultSet csrRow = queryAccount(Codigo);
      String CuentaSuperior = csrRow.getString("CACUM");
      BigDecimal DebeAnt = csrRow.getBigDecimal("DEBEANT");
      BigDecimal HaberAnt = csrRow.getBigDecimal("HABERANT");
      BigDecimal DebeAnt2 = csrRow.getBigDecimal("DEBEANT2");
      BigDecimal HaberAnt2 = csrRow.getBigDecimal("HABERANT2");

      // The savepoint makes moving sub-accounts, subtracting amounts and deleting all-or-nothing:
      // roll stays true on any exception, and the finally block rolls back to the savepoint.
      Savepoint save = setSavepoint();
      boolean roll = true;
      try
      {
         if (Nivel > 4 && Nivel < maxLevel)
         {
            // empieze buscando su cuenta inferior para reaccumular
            for (int n=Nivel+1; n<=maxLevel; n++)
            {
               // cd, que contiene las cuentas que cuelgan de este nivel
               boolean encontrado = false;

               // This is the same scan as in accumulateChildren: the first level with codes under
               // this account holds its direct sub-accounts, which must point to it and are moved
               // to its parent. Intermediate balances are not subtracted from ancestors, since
               // ancestors only ever receive deepest-level amounts.
               ResultSet rs = queryChildren(Codigo,n);
               while (rs.next())
               {
                  String Codigo2 = rs.getString("CODIGO");
                  if (!Codigo2.startsWith(Codigo))
                     break;

                  if (!rs.getString("CACUM").equals(Codigo))
                     throw new SQLException();

                  encontrado = true;
                  updateCacum(Codigo2,CuentaSuperior);
               }

               if (encontrado)
                  break;
            }
         }

         // En movimientos, acumule en las cuentas superiores
         if (Nivel == maxLevel)
            acumularSumasAnt(CuentaSuperior,DebeAnt.negate(),HaberAnt.negate(),
               DebeAnt2.negate(),HaberAnt2.negate());

         // proceder al borrado de la tabla CUENTAS
         deleteAccount(Codigo);

         // Released only after the delete has run; the changes then stay in the enclosing
         // transaction.
         releaseSavepoint(save);
         roll = false;
      }
      finally
      {
         if (roll)
            rollback(save);
      }
   }

   private void loadRow(String codigo,SQLRow csrRow) throws SQLException
   {
      // Copies all 39 columns by position; queryAccount selects them in columnType order, so the
      // positions match.
      ResultSet rs = queryAccount(codigo);
      for (int m=1; m<=columnType.getColumnCount(); m++)
         csrRow.set(m,rs.getObject(m));
   }

   private ResultSet queryAccount(String Codigo) throws SQLException
   {
      // Selecting the columns by name keeps result positions equal to columnType positions, which
      // loadRow relies on.
      if (selectByCodeStatement==null)
      {
         // has de seleccionar solo las columnas conocidas
         StringBuilder buffer = new StringBuilder();
         buffer.append("SELECT " + columnType.getName(1));
         for (int m=2; m<=columnType.getColumnCount(); m++)
            buffer.append("," + columnType.getName(m));
         buffer.append(" FROM CUENTAS WHERE CODIGO=?");

         selectByCodeStatement = prepareStatement(buffer.toString());
      }

      selectByCodeStatement.setObject(1,Codigo);
      ResultSet rs = selectByCodeStatement.executeQuery();
      // The cursor is moved to the first row without checking that it exists, and callers read
      // from it directly. Because the statement is reused, each call closes the ResultSet returned
      // by the previous call.
      rs.next();
      return rs;
   }

   private ResultSet queryChildren(String Codigo, int n) throws SQLException
   {
      // Returns accounts at level n whose code sorts after Codigo, in code order; callers stop at
      // the first code without the prefix.
      if (selectByLevelStatement==null)
         selectByLevelStatement = prepareStatement("SELECT CODIGO,CACUM FROM CUENTAS "+
            "ORDER BY NIVEL,CODIGO INDEX NIVEL=?,CODIGO>?");

      selectByLevelStatement.setObject(1,n);
      selectByLevelStatement.setObject(2,Codigo);
      return selectByLevelStatement.executeQuery();
   }

   private void updateCacum(String codigo,String cacum) throws SQLException
   {
      if (updateCacumStatement==null)
         updateCacumStatement = prepareStatement(
            "UPDATE CUENTAS SET CACUM=? WHERE CODIGO=?");
            
      updateCacumStatement.setObject(1,cacum);
      updateCacumStatement.setObject(2,codigo);
      // Fails if the account being moved no longer exists.
      if (updateCacumStatement.executeUpdate()==0)
         throw new SQLException();
   }

   private void deleteAccount(String codigo) throws SQLException
   {
      if (deleteStatement==null)
         deleteStatement = prepareStatement("DELETE FROM CUENTAS WHERE CODIGO=?");
      deleteStatement.setObject(1,codigo);
      // The updated row count is not checked here; borrar has already read the row through
      // queryAccount.
      deleteStatement.executeUpdate();
   }
   
	@Override
	public void close() throws SQLException
	{
      // Each statement is nulled after closing so that a later call prepares it again; maxLevel
      // keeps its cached value.
      close(insertStatement); insertStatement = null;
      close(selectByCodeStatement); selectByCodeStatement = null;
      close(deleteStatement); deleteStatement = null;
      close(updateCacumStatement); updateCacumStatement = null;
      close(updateRowStatement); updateRowStatement = null;
      close(lockStatement); lockStatement = null;
      close(updateSumsStatement); updateSumsStatement = null;
      close(ancestorStatement); ancestorStatement = null;
      close(selectByLevelStatement); selectByLevelStatement = null;
	}
}
