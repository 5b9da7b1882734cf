/*
 * Changes the account code length (movement level) throughout the database under an exclusive
 * lock. It reads the current NIVMOV from PARCONT. Then it checks that the highest contact code of
 * each type, and of each amortization type when AMORTIZ exists, fits in newLevel minus 4
 * characters. Each account the query returns is widened or shortened by adding or removing zeros
 * at index 4, and the new code is applied with a cascading update. Last, NIVMOV is stored and the
 * transaction committed. A stop request returns early before the commit.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class MovementLevelUpdater extends DbProcessDialog {

   private int newLevel;
   final MovementLevelDialog owner;

   MovementLevelUpdater(MovementLevelDialog dialog, int level) {
        super(dialog);
        owner = dialog;
        newLevel = level;
   }

   @Override
   public void init() throws SQLException {
       final Statement source = getConnection().createStatement();
       System.out.println("Bloqueando tablas ...");
       // The lock is taken before NIVMOV is read, so no other session changes codes during the
       // conversion.
       source.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
       ResultSet rs = source.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
       // This needs a PARCONT row with CODIGO=1; without one, getInt fails with an SQLException.
       rs.next();
       int level = rs.getInt(1);
       int shift = newLevel - level;
       if ( shift == 0 )
           return;

       // Comprobar que todos los códigos de los contactos se pueden convertir

       System.out.println("Comprobando códigos de contactos...");
       // Codes are ordered descending within each type, so the first row gives that type's highest
       // code, and fetch size 1 reads only that row.
       final PreparedStatement st = getConnection().prepareStatement("SELECT CODIGO FROM CONTACTOS ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?");
       st.setFetchSize(1);
       final String[][] contacts =
               { {"C","Clientes"},{"P","Proveedores"},{"A","Acreedores"},{"B","Bancos"} };
       for ( int i=0; i<contacts.length; i++ ) {
           if ( ! isRunning() )
               return;
           st.setObject(1,contacts[i][0]);
           rs = st.executeQuery();
           if ( rs.next() ) {
               String oldCode = rs.getObject(1).toString();
               // Codes must fit in the new level minus 4. With new level 8, code 12345, which has
               // 5 characters, is rejected.
               if ( oldCode.length() > newLevel-4 )
                   throw new SQLException("Se ha encontrado en '" + contacts[i][1] + "' un código demasiado grande: " + oldCode);
           }
       }
       st.close();

       // Comprobar que todos los códigos de amorización son convertibles
       rs = source.executeQuery("SELECT CREATOR FROM SYS.TABLES WHERE CREATOR='DBA' AND NAME='AMORTIZ'");
       if ( rs.next() ) {
            System.out.println("Comprobando códigos de amortizaciones...");
            final PreparedStatement index = getConnection().prepareStatement("SELECT CODIGO FROM AMORTIZ ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?");
            index.setFetchSize(1);
            ResultSet keys = source.executeQuery("SELECT CODIGO FROM AMORTIP");
            while ( keys.next() ) {
                if ( ! isRunning() )
                    return;
                index.setObject(1,keys.getObject(1));
                rs = index.executeQuery();
                if ( rs.next() ) {
                    String oldCode = rs.getObject(1).toString();
                    if ( oldCode.length() > newLevel-4 )
                       throw new SQLException("El código de la amortización '" + keys.getObject(1) + ":" + rs.getObject(1) + "' es demasiado grande.");
                }
            }
            index.close();
       }

       // Cambiar la longitud de las cuentas
       PreparedStatement updateAccount = getConnection().prepareStatement("UPDATE CUENTAS SET NIVEL=? WHERE CODIGO=?");
       PreparedStatement updateJoin = getConnection().prepareStatement("UPDATE CASCADE CUENTAS SET CODIGO=? WHERE CODIGO=?");
       StringBuilder mod = new StringBuilder();
       mod.append("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL ");
       if ( shift>0 )
            mod.append("DESC INDEX NIVEL<5");
       else mod.append("INDEX NIVEL>5");
       rs = source.executeQuery(mod.toString());
       while ( rs.next() ) {
           if ( ! isRunning() )
               return;
           String account = rs.getString(1);
           System.out.println("Modificando cuenta:  " + account);
           mod.setLength(0); mod.append(account);
           // Widening inserts one zero at index 4 per level: with shift 2, 43000001 becomes
           // 4300000001.
           for ( int j=shift; j>0; j-- )
               mod.insert(4,'0');
           // Shrinking deletes index 4 once per level, and that character must be '0' on a code of
           // at least 6 characters. With shift -1, 4300001 becomes 430001, while 4301201 fails.
           for ( int j=shift; j<0; j++ ) {
               if ( mod.length() < 6 || mod.charAt(4) != '0' )
                   fail(account);
               mod.deleteCharAt(4);
           }
           // NIVEL is set to the new code length before the code changes, because both updates
           // find the row by the old code.
           updateAccount.setObject(1,mod.length());
           updateAccount.setObject(2,account);
           if ( updateAccount.executeUpdate() == 0 )
               fail(account);
           // UPDATE CASCADE applies the new code. Zero rows affected stops the whole run through
           // fail.
           updateJoin.setObject(1,mod.toString());
           updateJoin.setObject(2,account);
           if ( updateJoin.executeUpdate() == 0 )
               fail(account);
       }
       updateAccount.close();
       updateJoin.close();
       // NIVMOV is written only after every account has been converted.
       if ( source.executeUpdate("UPDATE PARCONT SET NIVMOV=" + newLevel + " WHERE CODIGO=1") == 0 )
           throw new SQLException("No se a podido cambiar el nivel de movimiento.");
       source.close();
       // Nothing is committed on any earlier exit, whether a stop request or a thrown
       // SQLException.
       getConnection().commit();
       owner.getSession().reconnect();
   }

   /**
    * Always throws, naming the account that could not be converted or updated and the target
    * level.
    */
   private void fail(String account) throws SQLException {
        throw new SQLException("No se puede modificar la cuenta " + account + " para cambiar el nivel de movimiento a " + newLevel + ".");
   }

}
