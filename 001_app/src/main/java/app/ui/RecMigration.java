/*
 * Upgrades the database schema in one pass and then rewrites the stored data. It adds a RECC bit
 * column to PROVEEDORES, ACREEDORES and IVASOP. It creates a new CUENTAS account and points a new
 * PARIVA column at it. It widens the bank columns of BANCOS and CLICUBAN and adds BIC, then fills
 * IBAN and BIC row by row and rebuilds the masked CLAVE of each CLICUBAN row. execute runs these
 * steps in a fixed order on one Statement, and later steps rely on earlier ones. The PARIVA
 * foreign key needs the account to exist, and the IBAN copy and key masking need the widened and
 * added columns. copyIbanToTable is public and static: it is driven by the column names passed in
 * and takes its BICs from the static bicByBankCode table.
 */
package app.ui;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecMigration extends DbUpdateStep {
    @Override
    public void execute() throws SQLException {
        // This one Statement is shared by every step below. An SQLException from any step stops
        // all the steps after it.
        Statement st = createStatement();
        
        // Anadir columna bool RECC a proveedores y acreedores
        addRecColumn(st, "PROVEEDORES");
        addRecColumn(st, "ACREEDORES");
        
        // Añadir una cuenta de IVA soportado especial RECC
        String nuevaCuenta = createIvaRecAccount(st);
        
        // Añadir campo para ese tipo de IVA en la tabla parametros de iva
        addIvaRecColumn(st, nuevaCuenta);
        
        // Añadir columna RECC en IVASOP
        addIvaSopRecColumn(st);
        
        // Ampliar IBAN y añadir BIC en BANCOS y CLICUBAN y rellenarlos a partir de la cuenta
        updateBankColumns(st);
        updateClientBankColumns(st);
        // Both tables were altered just above, so IBAN is already 34 characters and BIC exists
        // when these updates write them. The trailing names are the key columns used to match each
        // row back.
        copyIbanToTable(getConnection(), "BANCOS", "ENTIDAD", "SUCURSAL", "DCONTROL", "NCUENTA", "IBAN", "BIC", "CODIGO");
        copyIbanToTable(getConnection(), "CLICUBAN", "ENTIDAD", "SUCURSAL", "DCONTROL", "CUENTA", "IBAN", "BIC", "CLIENTE", "CODIGO");
                
        // Runs after the IBAN copy, so rows whose IBAN was just filled get an IBAN-based key.
        updateMaskedKeys(st);
        
        st.close();
    }                
    
    private void addRecColumn(Statement st, String pr) throws SQLException {
        // pr is spliced in as the table name of all three statements. addIvaSopRecColumn repeats
        // the same add, comment and set-FALSE sequence for IVASOP.
        st.executeUpdate("ALTER TABLE "+pr+" (" +
                "ADD 3 RECC BIT NOT NULL)");
        st.executeUpdate("COMMENT ON "+pr+".RECC IS 'Régimen especial del criterio de caja'");
        st.executeUpdate("UPDATE "+pr+" SET RECC=FALSE");
    }
    
    /**
     * Ensures two CUENTAS rows exist and returns the longer code for PARIVA. They are the
     * four-digit code and the same code right-padded with zeros to the NIVMOV length. With NIVMOV
     * 8 they are 4721 and 47210000. With NIVMOV 4 or less, padding changes nothing and the second
     * check finds the row just inserted.
     */
    private String createIvaRecAccount(Statement st) throws SQLException {
        String cuenta = "4721";
        String nombre = "IVA soportado RECC no deducido";
        int nivmov = readMovementLevel(st);
        PreparedStatement psCheck =
                prepareStatement("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
        // Verificar que existe un registro para la cuenta 4721
        //   si no, añadirlo
        List<String> cols = new ArrayList<String>(38);
        // The column list is 4 leading columns, 6 more, then DEBE0/HABER0 through DEBE13/HABER13
        // interleaved: 38 in all, matching the initial capacity.
        int col = 0;
        cols.add(col++, "CODIGO");
        cols.add(col++, "NOMBRE");
        cols.add(col++, "NIVEL");
        cols.add(col++, "CACUM");
        // Zero-based list position 4, used below as a one-based parameter index.
        int firstImpCol = col;
        cols.add(col++, "DEBEANT");
        cols.add(col++, "HABERANT");
        cols.add(col++, "DEBEANT2");
        cols.add(col++, "HABERANT2");
        cols.add(col++, "RDEBE");
        cols.add(col++, "RHABER");
        for (int i = 0; i < 14; i++) {
            cols.add(col++, "DEBE"+i);
            cols.add(col++, "HABER"+i);
        }
        assert col == cols.size();
        PreparedStatement psInsert =
                prepareInsert("CUENTAS", cols.toArray(new String[0]));
        // JDBC parameters are one-based, so starting at 4 also binds CACUM. insertAccountIfMissing
        // sets parameters 1 to 4 on each call, so only 5 to 38 keep the zero. Bound values stay in
        // place between executions, so setting them once serves both inserts.
        for (col = firstImpCol; col <= cols.size(); col++) {
            psInsert.setObject(col, AppConstants.CERO);
        }
        // The four-digit account goes in first, and the padded code's CACUM is its first four
        // digits, which names this first account.
        insertAccountIfMissing(psCheck, psInsert, cuenta, nombre);
        cuenta = padWithZeros(cuenta, nivmov);
        insertAccountIfMissing(psCheck, psInsert, cuenta, nombre);
        return cuenta;
    }

    /**
     * Returns without inserting if cta already exists in CUENTAS. Otherwise NIVEL is the code
     * length and CACUM its prefix: 4721 gives NIVEL 4 and CACUM 472, while 47210000 gives NIVEL 8
     * and CACUM 4721. Codes shorter than four characters raise AssertionError. Parameters 5 onward
     * must already be bound by the caller.
     */
    private void insertAccountIfMissing(PreparedStatement psCheck, PreparedStatement psInsert, String cta, String nombre) throws SQLException {
        psCheck.setObject(1, cta);
        ResultSet rs = psCheck.executeQuery();
        if (rs.next()) {
            return;
        }                
        int nivel = cta.length();
        String cacum = "";
        if (nivel == 4) {
            cacum = cta.substring(0, 3);
        } else if (nivel > 4) {
            cacum = cta.substring(0, 4);
        } else {
            // Solo se crean cuentas de 4 o mas digitos
            throw new AssertionError();
        }
        int i = 1;
        psInsert.setObject(i++, cta); // CODIGO
        psInsert.setObject(i++, nombre); // NOMBRE
        psInsert.setObject(i++, nivel); // NIVEL
        psInsert.setObject(i++, cacum); // CACUM
        psInsert.executeUpdate();
    }
    
    /**
     * Reads NIVMOV from the PARCONT row with CODIGO 1; it sets the length of the padded account
     * code.
     */
    private int readMovementLevel(Statement st) throws SQLException {
        ResultSet rs = st.executeQuery(
                "SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
        rs.next();
        return rs.getInt(1);
    }
    
    /**
     * Appends '0' until the length reaches major. A string already that long or longer comes back
     * unchanged, so this never truncates.
     */
    private String padWithZeros(String s, int major) {
        StringBuilder sb = new StringBuilder(major);
        sb.append(s);
        while (sb.length() < major) {
            sb.append('0');
        }
        return sb.toString();
    }
    
    private void addIvaRecColumn(Statement st, String codcuenta)
        throws SQLException {
        // IVARECC is NOT NULL and references CUENTAS, so codcuenta must already be a CUENTAS code.
        // That is why execute creates the account before this step.
        st.executeUpdate("ALTER TABLE PARIVA (" +
                "ADD 7 IVARECC CHAR(10) NOT NULL," +
                "ADD FOREIGN KEY (IVARECC) REFERENCES CUENTAS" +
                ")");
        st.executeUpdate("COMMENT ON PARIVA.IVARECC IS 'IVA soportado RECC'");
        // codcuenta is concatenated into the SQL text; its value comes from createIvaRecAccount,
        // the padded digit string.
        st.executeUpdate("UPDATE PARIVA SET IVARECC='" + codcuenta +
                "' WHERE CODIGO=1");
    }
    
    private void addIvaSopRecColumn(Statement st) throws SQLException {
        st.executeUpdate("ALTER TABLE IVASOP (" +
                "ADD 9 RECC BIT NOT NULL)");
        st.executeUpdate("COMMENT ON IVASOP.RECC " +
                "IS 'Régimen especial del criterio de caja'");
        st.executeUpdate("UPDATE IVASOP SET RECC=FALSE");
    }
    
    private void updateBankColumns(Statement st) throws SQLException {
        // ENTIDAD 4, SUCURSAL 4, DCONTROL 2 and NCUENTA 10 add up to the 20 characters buildIban
        // requires. BIC at 11 characters fits the longest values in bicByBankCode.
        st.executeUpdate("ALTER TABLE BANCOS (" +
                "ALTER  IBAN CHAR(34)," +
                "ALTER  ENTIDAD  CHAR(4)," +
                "ALTER  SUCURSAL CHAR(4)," +
                "ALTER  DCONTROL CHAR(2)," +
                "ALTER  NCUENTA  CHAR(10)," +
                "ADD 7  BIC      CHAR(11)," +
                "ADD 11 REMIDACR CHAR(35)" +
                ")");
        st.executeUpdate("COMMENT ON BANCOS.BIC IS 'Business Identification Code'");
        st.executeUpdate("COMMENT ON BANCOS.REMIDACR IS 'Remesas: ID del acreedor'");
    }
    
    private void updateClientBankColumns(Statement st) throws SQLException {
        // Both unique constraints are dropped in the same ALTER that changes the column types.
        // Afterwards every existing row gets the same FECHAFIRMA value.
        st.executeUpdate("ALTER TABLE CLICUBAN (" +
                "DROP UNIQUE (CLIENTE,IBAN,ENTIDAD,SUCURSAL,CUENTA,CODIGO)," +
                "DROP UNIQUE (CLIENTE,NOMBRE,CODIGO)," +
                "ALTER IBAN CHAR(34)," +
                "ALTER ENTIDAD  CHAR(4)," +
                "ALTER SUCURSAL CHAR(4)," +
                "ALTER DCONTROL CHAR(2)," +
                "ALTER CUENTA   CHAR(10)," +
                "ADD 7 BIC CHAR(11)," +
                "ADD 8 FECHAFIRMA DATE" +
                ")");
        st.executeUpdate("COMMENT ON CLICUBAN.BIC IS 'Business Identification Code'");
        st.executeUpdate("COMMENT ON CLICUBAN.FECHAFIRMA IS 'Fecha de firma del mandato'");
        st.executeUpdate("UPDATE CLICUBAN SET FECHAFIRMA='31-10-2009'");
    }
    
    /**
     * pc is the table and ic and b are the columns written. ec, sc, dc and cc are the parts passed
     * to buildIban, and ec is also the bicByBankCode key. pk must hold at least one column name,
     * since pk[0] is read unconditionally. BIC is written on every row, so an ENTIDAD value
     * missing from the map stores null.
     */
    public static void copyIbanToTable(
            Connection conn, String pc,
            String ec, String sc, String dc, String cc,
            String ic, String b,
            String... pk) throws SQLException {
        // recorrer la tabla por su clave primaria, rellenando el IBAN si falta
        //   y el BIC segun el codigo de entidad
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE "+pc+" SET "+ic+"=?,"+b+"=?");
        // For BANCOS with key CODIGO this yields UPDATE BANCOS SET IBAN=?,BIC=? WHERE CODIGO=?.
        sb.append(" WHERE "+pk[0]+"=?");
        for (int i = 1; i < pk.length; i++) {
            sb.append(" AND "+pk[i]+"=?");
        }
        PreparedStatement psUpdate = conn.prepareStatement(sb.toString());
        
        sb.setLength(0);
        // Rows are read in key order through a separate Statement while psUpdate writes to the
        // same table.
        sb.append("SELECT * FROM "+pc+" ORDER BY "+pk[0]);
        for (int i = 1; i < pk.length; i++) {
            sb.append(","+pk[i]);
        }
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery(sb.toString());
        while (rs.next()) {
            String iban = rs.getString(ic);
            String bbe = rs.getString(ec);
            // The map is raw-typed, hence the cast. The lookup happens even when an IBAN already
            // exists.
            String bic = (String) bicByBankCode.get(bbe);
            if (iban == null) {
                iban = buildIban(ec, sc, dc, cc, rs);
            }

            // Parameter order follows the UPDATE text: IBAN, BIC, then each pk column in the order
            // given, with values copied from the current row.
            int i = 1;
            psUpdate.setObject(i++, iban);
            psUpdate.setObject(i++, bic);
            for (String pxc : pk) {
                psUpdate.setObject(i++, rs.getObject(pxc));
            }
            // Zero rows updated means the key values just read did not match any row, and the
            // whole copy is abandoned.
            int rc = psUpdate.executeUpdate();
            if (rc == 0) {
                throw new SQLException();
            }
        }
        st.close();
        psUpdate.close();
    }
    
    /**
     * Returns null when any of the four parts is null, when together they are not exactly 20
     * characters, or when the text is not a number BigInteger accepts.
     */
    private static String buildIban(
            String ec, String sc, String dc, String cc, ResultSet rs)
            throws SQLException {
        String iban;
        String er = rs.getString(ec);
        String st = rs.getString(sc);
        String dr = rs.getString(dc);
        String cu = rs.getString(cc);
        if (er == null || st == null || dr == null || cu == null) {
            return null;
        }
        String bban = er + st + dr + cu;
        if (bban.length() != 20) {
            return null;
        }
        // "ES" + digitos de control: 98 - (bban + "142800") mod 97
        String ibf = bban + "142800";
        try {
            BigInteger bi = new BigInteger(ibf);            
            // The 26-digit number is beyond the range of long, hence BigInteger.
            BigInteger md97 = bi.mod(BigInteger.valueOf(97));
            // With r from 0 to 96, 198 - r lies in 102..198, and dropping its first digit leaves
            // 98 - r as two digits. For example, r 5 gives 193 and then 93, while r 90 gives 108
            // and then 08.
            iban = "ES"+Integer.toString(198-md97.intValue()).substring(1);            
        } catch (NumberFormatException ex) {
            // puede ocurrir por error al leer un dato no numerico
            // aqui lo dejamos valer a null
            return null;            
        }
        return iban;
    }
    
    /**
     * Rebuilds CLAVE as a key whose last four characters are stars, for each CLICUBAN row whose
     * CLAVE does not start with IBAN. Rows with a null CLAVE are not selected, because NOT applied
     * to a null LIKE result is unknown in SQL. Rows with neither IBAN nor ENTIDAD give an empty
     * key and are left unchanged.
     */
    private void updateMaskedKeys(Statement st) throws SQLException {
        PreparedStatement psUpdate = prepareStatement(
                "UPDATE CLICUBAN SET CLAVE=? WHERE CLIENTE=? AND CODIGO=?");
        String sql = "SELECT CLIENTE,CODIGO,ENTIDAD,SUCURSAL,DCONTROL,CUENTA,IBAN FROM CLICUBAN" +
                " WHERE NOT CLAVE LIKE 'IBAN%'";
        ResultSet rs = st.executeQuery(sql);
        while (rs.next()) {
            String entidad = rs.getString("ENTIDAD");
            String sucursal = rs.getString("SUCURSAL");
            rs.getString("DCONTROL");
            String cuenta = rs.getString("CUENTA");
            String iban = rs.getString("IBAN");
            
            StringBuilder sb = new StringBuilder();
            boolean ok = false;
            // An IBAN longer than four characters makes the key on its own. A shorter one stays in
            // the buffer, and the ENTIDAD part is appended after it.
            if (iban != null) {
                sb.append("IBAN ").append(iban);
                ok = iban.length() > 4;
            }
            // Example with no IBAN, ENTIDAD 1234, SUCURSAL 5678 and CUENTA 0123456789: this builds
            // " 1234 5678 **01 2345 6789", starting with a space.
            if (!ok && entidad != null) {
                sb.append(" " + entidad);
                if (sucursal != null) {
                    sb.append(" " + sucursal);
                }
                sb.append(" **");
                if (cuenta != null) {
                    if (cuenta.length() >= 2) {
                        sb.append(cuenta.substring(0, 2));
                    }
                    // After the first two characters, the account goes out in groups of four, each
                    // with a leading space. A shorter tail is appended without a space, so an
                    // eleven-character account ending in X gives "...6789X".
                    for (int i = 2; i < cuenta.length(); i += 4) {
                        if (i + 4 <= cuenta.length()) {
                            sb.append(" " + cuenta.substring(i, i + 4));
                        } else {
                            sb.append(cuenta.substring(i));
                        }
                    }
                }
            }
            // The key is capped at 40 characters and then its last four are replaced by stars, so
            // the example above becomes " 1234 5678 **01 2345 ****". Keys of one to three
            // characters are stored unmasked.
            if (sb.length() >= 4) {
                if (sb.length() > 40) {
                    sb.setLength(40);
                }
                sb.setLength(sb.length() - 4);
                sb.append("****");
            }
            String clave = sb.length() == 0 ? null : sb.toString();
            if (clave != null) {
                int i = 1;
                psUpdate.setObject(i++, clave);
                psUpdate.setObject(i++, rs.getObject("CLIENTE"));
                psUpdate.setObject(i++, rs.getObject("CODIGO"));
                // Zero updated rows means CLIENTE and CODIGO did not locate the row just read, and
                // the migration stops.
                int rc = psUpdate.executeUpdate();
                if (rc == 0) {
                    // algo ha fallado
                    throw new SQLException();
                }
            }
        }
        psUpdate.close();
    }    
    
    /**
     * Maps a four-character ENTIDAD value to the BIC that copyIbanToTable writes. The keys are
     * distinct, but several share one BIC. The static block below fills the map when the class is
     * initialized, before any method can read it.
     */
    private static final Map bicByBankCode = new HashMap();
    
    static {
        bicByBankCode.put("0019","DEUTESBB");
        bicByBankCode.put("0030","ESPCESMM");
        bicByBankCode.put("0031","ETCHES2G");
        bicByBankCode.put("0042","BGUIES22");
        bicByBankCode.put("0049","BSCHESMM");
        bicByBankCode.put("0058","BNPAESMM");
        bicByBankCode.put("0059","MADRESMM");
        bicByBankCode.put("0061","BMARES2M");
        bicByBankCode.put("0065","BPLCESMM");
        bicByBankCode.put("0072","PSTRESMM");
        bicByBankCode.put("0075","POPUESMM");
        bicByBankCode.put("0078","BAPUES22");
        bicByBankCode.put("0081","BSABESBB");
        bicByBankCode.put("0086","NORTESMM");
        bicByBankCode.put("0094","BVALESMM");
        bicByBankCode.put("0099","CAHMESMM");
        bicByBankCode.put("0106","LOYDESMM");
        bicByBankCode.put("0112","PROGESMM");
        bicByBankCode.put("0113","INBBESM1");
        bicByBankCode.put("0128","BKBKESMM");
        bicByBankCode.put("0130","CGDIESMM");
        bicByBankCode.put("0138","BKOAES22");
        bicByBankCode.put("0149","BNPAESMM");
        bicByBankCode.put("0156","ABNAESMM");
        bicByBankCode.put("0159","COBAESMXTMA");
        bicByBankCode.put("0160","BOTKESMX");
        bicByBankCode.put("0162","MIDLESMM");
        bicByBankCode.put("0167","GEBAESMM");
        bicByBankCode.put("0168","BBRUESMX");
        bicByBankCode.put("0182","BBVAESMM");
        bicByBankCode.put("0184","BEDFESM1");
        bicByBankCode.put("0185","UIJOESMM");
        bicByBankCode.put("0186","BFIVESBB");
        bicByBankCode.put("0188","ALCLESMM");
        bicByBankCode.put("0198","BCOEESMM");
        bicByBankCode.put("0216","POHIESMM");
        bicByBankCode.put("0224","SCFBESMM");
        bicByBankCode.put("0236","LOYIESMM");
        bicByBankCode.put("0237","CSURES2C");
        bicByBankCode.put("0238","PSTRESMM");
        bicByBankCode.put("0487","GBMNESMM");
        bicByBankCode.put("0488","BFASESMM");
        bicByBankCode.put("1459","PRABESMM");
        bicByBankCode.put("1524","UBIBESMM");
        bicByBankCode.put("2000","CECAESMM");
        bicByBankCode.put("2010","CECAESMM010");
        bicByBankCode.put("2013","CESCESBB");
        bicByBankCode.put("2017","CECAESMM017");
        bicByBankCode.put("2024","CECAESMM024"); 
        bicByBankCode.put("2031","CECAESMM031");
        bicByBankCode.put("2032","CECAESMM032");
        bicByBankCode.put("2037","CECAESMM037");
        bicByBankCode.put("2038","CAHMESMM");
        bicByBankCode.put("2041","CECAESMM041");
        bicByBankCode.put("2042","CECAESMM042");
        bicByBankCode.put("2043","CECAESMM043");
        bicByBankCode.put("2045","CECAESMM045");
        bicByBankCode.put("2048","CECAESMM048");
        bicByBankCode.put("2051","CECAESMM051");
        bicByBankCode.put("2056","CECAESMM056");
        bicByBankCode.put("2059","CECAESMM059");
        bicByBankCode.put("2069","CECAESMM069");
        bicByBankCode.put("2077","CVALESVV");
        bicByBankCode.put("2080","CAGLESMMVIG");
        bicByBankCode.put("2085","CAZRES2Z");
        bicByBankCode.put("2095","BASKES2B");
        bicByBankCode.put("2096","CSPAES2L");
        bicByBankCode.put("2097","CECAESMM097");
        bicByBankCode.put("2098","CECAESMM098");
        bicByBankCode.put("2099","CGDIES2C");
        bicByBankCode.put("2100","CBANESBB");
        bicByBankCode.put("2101","CGGKES22");
        bicByBankCode.put("2103","UCJAES2M");
        bicByBankCode.put("2104","CSSOES2S");
        bicByBankCode.put("2105","CECAESMM048");
        bicByBankCode.put("3005","BCOEESMM005");
        bicByBankCode.put("3001","BCOEESMM001");
        bicByBankCode.put("3007","BCOEESMM007");
        bicByBankCode.put("3008","BCOEESMM008");
        bicByBankCode.put("3009","BCOEESMM009");
        bicByBankCode.put("3016","BCOEESMM016");
        bicByBankCode.put("3017","BCOEESMM017");
        bicByBankCode.put("3018","BCOEESMM018");
        bicByBankCode.put("3020","BCOEESMM020");
        bicByBankCode.put("3021","BCOEESMM021");
        bicByBankCode.put("3022","BCOEESMM022");
        bicByBankCode.put("3023","BCOEESMM023");
        bicByBankCode.put("3025","CDENESBB");
        bicByBankCode.put("3029","BCOEESMM029");
        bicByBankCode.put("3035","CLPEES2M");
        bicByBankCode.put("3045","BCOEESMM045");
        bicByBankCode.put("3056","BCOEESMM056");
        bicByBankCode.put("3058","CCRIES2A");
        bicByBankCode.put("3059","BCOEESMM059");
        bicByBankCode.put("3060","BCOEESMM060");
        bicByBankCode.put("3062","BCOEESMM062");
        bicByBankCode.put("3063","BCOEESMM063");
        bicByBankCode.put("3064","BCOEESMM064");
        bicByBankCode.put("3067","BCOEESMM067");
        bicByBankCode.put("3070","BCOEESMM070");
        bicByBankCode.put("3076","BCOEESMM076");
        bicByBankCode.put("3078","BCOEESMM078");
        bicByBankCode.put("3080","BCOEESMM080");
        bicByBankCode.put("3081","BCOEESMM081");
        bicByBankCode.put("3082","BCOEESMM082");
        bicByBankCode.put("3083","BCOEESMM083");
        bicByBankCode.put("3085","BCOEESMM085");
        bicByBankCode.put("3089","BCOEESMM089");
        bicByBankCode.put("3095","BCOEESMM095");        
        bicByBankCode.put("3096","BCOEESMM096");
        bicByBankCode.put("3098","BCOEESMM098");
        bicByBankCode.put("3102","BCOEESMM102");
        bicByBankCode.put("3104","BCOEESMM104");
        bicByBankCode.put("3105","BCOEESMM105");
        bicByBankCode.put("3110","BCOEESMM110");        
        bicByBankCode.put("3111","BCOEESMM111");
        bicByBankCode.put("3112","BCOEESMM112");
        bicByBankCode.put("3113","BCOEESMM113");
        bicByBankCode.put("3115","BCOEESMM115");
        bicByBankCode.put("3116","BCOEESMM116");
        bicByBankCode.put("3117","BCOEESMM117");
        bicByBankCode.put("3118","BCOEESMM118");
        bicByBankCode.put("3119","BCOEESMM119");
        bicByBankCode.put("3121","BCOEESMM121");
        bicByBankCode.put("3123","BCOEESMM123");
        bicByBankCode.put("3127","BCOEESMM127");
        bicByBankCode.put("3128","BCOEESMM128");
        bicByBankCode.put("3130","BCOEESMM130");
        bicByBankCode.put("3134","BCOEESMM134");
        bicByBankCode.put("3135","BCOEESMM135");
        bicByBankCode.put("3137","BCOEESMM137");
        bicByBankCode.put("3138","BCOEESMM138");
        bicByBankCode.put("3144","BCOEESMM144");
        bicByBankCode.put("3146","CCCVESM1");
        bicByBankCode.put("3147","BCOEESMM147");
        bicByBankCode.put("3150","BCOEESMM150");
        bicByBankCode.put("3152","BCOEESMM152");
        bicByBankCode.put("3157","BCOEESMM157");
        bicByBankCode.put("3159","BCOEESMM159");
        bicByBankCode.put("3160","BCOEESMM160");
        bicByBankCode.put("3162","BCOEESMM162");
        bicByBankCode.put("3165","BCOEESMM165");        
        bicByBankCode.put("3166","BCOEESMM166");
        bicByBankCode.put("3174","BCOEESMM174");
        bicByBankCode.put("3177","BCOEESMM177");
        bicByBankCode.put("3179","BCOEESMM179");
        bicByBankCode.put("3183","CASDESBB");
        bicByBankCode.put("3191","BCOEESMM191");        
    }    
}
