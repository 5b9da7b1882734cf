/*
 * Checks stored accounting totals against the detail rows they summarize and, when update()
 * returns true, rewrites each total that disagrees. recover picks sub-checks by name, or runs all
 * of them for a null argument. Each check locks its tables, walks the summary rows, recomputes
 * them from detail queries and passes each mismatch to error before the optional write. The ledger
 * check keeps a fixed order: period dates are loaded first, entry dates are aligned with their
 * headers, and only then are daily and account totals rebuilt from those rows. Prior balances are
 * copied from sibling databases found by rewriting the connection URL.
 */
package apl.cont.call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.sql.call.RECOVER;
import lib.util.XDate;

/**
 * Inherits prepareStatement, createStatement, the connections and the message, error and update
 * calls from RECOVER; each comparing check writes a correction only when update returns true.
 */
public class RECOVER_CONT extends RECOVER {
    /**
     * Value of NIVMOV from PARCONT, used both as the NIVEL of the accounts that carry entries and
     * as the length to which codes are padded with '9' to form the upper end of a sub-account
     * range.
     */
    private int nivmov;
    /**
     * Opening date of each of the 14 periods, derived from fulper by fijarPeriodos.
     */
    private XDate [] fapert=new XDate [14];
    /**
     * Closing date of each period as read from PARCONT FECHA0 to FECHA13; both arrays and nivmov
     * are filled only when the ASIENTOS check runs.
     */
    private XDate [] fulper=new XDate [14];
    @Override
    public void recover (String argumento) throws SQLException {
        boolean errorpermanente=true;
        if (argumento==null || argumento.equals("ASIENTOS")) {
            errorpermanente=false;
            recoverAsientos();
        }
        if (argumento==null || argumento.equals("CLIENTES")) {
            errorpermanente=false;
            // The third argument is appended after the SITUACION filter and supplies the ORDER BY
            // and INDEX clause whose single parameter receives the master code.
            recoverPagosPendientes("CLIENTES","COBROS","ORDER BY CLIENTE INDEX CLIENTE=?");
        }
        if (argumento==null || argumento.equals("PROVEEDORES")) {
            errorpermanente=false;
            // Suppliers and creditors share PAGOS; the fixed CONTIP letter in the index clause
            // keeps each one's rows apart.
            recoverPagosPendientes("PROVEEDORES","PAGOS","ORDER BY CONTIP,CONCOD INDEX CONTIP='P',CONCOD=?");
        }
        if (argumento==null || argumento.equals("ACREEDORES")) {
            errorpermanente=false;
            recoverPagosPendientes("ACREEDORES","PAGOS","ORDER BY CONTIP,CONCOD INDEX CONTIP='A',CONCOD=?");
        }
        if (argumento==null || argumento.equals("REMESAS")) {
            errorpermanente=false;
            recoverRemesas();
        }
        // BANCOS comes after REMESAS, so when all checks run the TOTALC values it sums have
        // already been corrected.
        if (argumento==null || argumento.equals("BANCOS")) {
            errorpermanente=false;
            recoverBancos();
        }
        if (argumento==null || argumento.equals("SALDOSANT")) {
            errorpermanente=false;
            saldosAnterior();
        }
        if (errorpermanente)
            throw new SQLException("Subproceso erróneo: "+argumento);
    }
    private void recoverAsientos () throws SQLException {
        // fijarPeriodos must precede comprobarCuentas, which reads nivmov, fapert and fulper; the
        // exclusive locks keep the four tables from changing while totals are recomputed.
        resetNextMillis();
        fijarPeriodos();
        Statement set1=createStatement();
        set1.executeUpdate("LOCK TABLE CUENTAS  IN EXCLUSIVE MODE");
        set1.executeUpdate("LOCK TABLE ACUMDIA  IN EXCLUSIVE MODE");
        set1.executeUpdate("LOCK TABLE ASIENTOS IN EXCLUSIVE MODE");
        set1.executeUpdate("LOCK TABLE APUNTES  IN EXCLUSIVE MODE");
        set1.close();
        // comprobarAsientos can move entry dates onto their header date, and both later checks
        // bucket APUNTES by FECHA, so they must run after it.
        comprobarAsientos();
        comprobarAcumdia();
        comprobarCuentas();
    }
    private void fijarPeriodos () throws SQLException {
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT NIVMOV");
        for (int n=0;n<14;n++) sb.append(",FECHA"+n);
        sb.append(" FROM PARCONT WHERE CODIGO=1");
        PreparedStatement st=prepareStatement(sb.toString());
        ResultSet rs=st.executeQuery();
        // Assumes PARCONT has a row with CODIGO=1; only the first row returned is read.
        rs.next();
        nivmov=rs.getInt("NIVMOV");
        for (int n=0;n<14;n++)
            fulper[n]=(XDate)rs.getDate("FECHA"+n);
        GregorianCalendar gc=new GregorianCalendar();
        // Period 0 opens on its own closing date, so it spans that single day; e.g. if it closes
        // on day D, period 1 opens on D+1.
        fapert[0]=fulper[0];
        // cada periodo empieza el día siguiente al final del anterior
        for (int n=1;n<14;n++) {
            gc.setTime(fulper[n-1]);
            gc.add(Calendar.DATE,1);
            fapert[n]=new XDate(gc);
        }
        st.close();
    }
    private void comprobarAsientos () throws SQLException {
        // ASIENTOS y APUNTES
        int nc=1;
        // nc is only a progress count passed to message for each row read.
        String m="Comprobando ASIENTOS";
        message(m);
        PreparedStatement st3=prepareStatement(
           "SELECT CODIGO,FECHA,DEBE,HABER FROM ASIENTOS ORDER BY CODIGO");
        PreparedStatement st4=prepareStatement(
           "UPDATE ASIENTOS SET DEBE=DEBE-?,HABER=HABER-? WHERE CODIGO=?");
        PreparedStatement st5=prepareStatement(
           "SELECT LINEA,FECHA,ESDEBE,VALOR FROM APUNTES ORDER BY ASIENTO INDEX ASIENTO=?");
        PreparedStatement st6=prepareStatement(
           "UPDATE APUNTES SET FECHA=? WHERE ASIENTO=? AND LINEA=?");
        // For each header, deb1 and hab1 start at the stored totals and each entry's VALOR is
        // subtracted from the side ESDEBE picks, leaving stored minus recomputed; e.g. DEBE 150
        // with debit entries of 100 leaves 50, and the update sets DEBE to 150-50=100.
        ResultSet rs3=st3.executeQuery();
        while (rs3.next()) {
            message(m,nc++);
            Object codasi=rs3.getObject("CODIGO");
            Object fecha1=rs3.getObject("FECHA");
            BigDecimal deb1=rs3.getBigDecimal("DEBE");
            BigDecimal hab1=rs3.getBigDecimal("HABER");
            st5.setObject(1,codasi);
            ResultSet rs5=st5.executeQuery();
            while (rs5.next()) {   // comprobar APUNTES
                BigDecimal val=rs5.getBigDecimal("VALOR");
                // actualizar asiento
                if (rs5.getBoolean("ESDEBE"))
                    deb1=deb1.subtract(val);
                else
                    hab1=hab1.subtract(val);
                Object fecha2=rs5.getObject("FECHA");
                // actualizar apunte
                if (!fecha1.equals(fecha2)) {
                    Object lin=rs5.getObject("LINEA");
                    error("ASIENTOS: "+codasi+"  "+lin);
                    if (!update()) continue;
                    st6.setObject(1,fecha1);
                    st6.setObject(2,codasi);
                    st6.setObject(3,lin);
                    // A zero row count is turned into an SQLException instead of being passed
                    // over; the same pattern follows every corrective UPDATE below.
                    if (st6.executeUpdate()==0)
                        throw new SQLException();
                }
            }
            // signum ignores scale, so 0.00 and 0 both count as a match.
            if (deb1.signum()!=0 || hab1.signum()!=0) {
                // actualizar asiento
                error("ASIENTOS: "+codasi);
                // When update() returns false the mismatch is only reported and the next header is
                // taken.
                if (!update()) continue;
                st4.setObject(1,deb1);
                st4.setObject(2,hab1);
                st4.setObject(3,codasi);
                if (st4.executeUpdate()==0)
                    throw new SQLException();
            }
        }
        st3.close();
        st4.close();
        st5.close();
        st6.close();
    }
    private void comprobarAcumdia () throws SQLException {
        // APUNTES y ACUMDIA
        int nc=1;
        String m="Comprobando APUNTES > ACUMDIA";
        message(m);
        // First pass: every APUNTES row outside CONCEP 2 and 3 must have an ACUMDIA row for its
        // account's first four characters and its date; missing rows are inserted with zero totals
        // and filled in by the second pass.
        PreparedStatement st3=prepareStatement(
           "INSERT INTO ACUMDIA (CUENTA,FECHA,DEBE,HABER) VALUES (?,?,0,0)");
        PreparedStatement st4=prepareStatement(
           "SELECT CUENTA,FECHA FROM APUNTES " +
           "WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA");
        PreparedStatement st5=prepareStatement(
           "SELECT CUENTA FROM ACUMDIA WHERE CUENTA=? AND FECHA=?");
        ResultSet rs4=st4.executeQuery();
        while (rs4.next()) {           // comprobar APUNTES
            message(m,nc++);
            // ACUMDIA is keyed by this four-character prefix, so account codes must have at least
            // four characters here.
            String sub=rs4.getString("CUENTA").substring(0,4);
            XDate fec=(XDate)rs4.getDate("FECHA");
            st5.setObject(1,sub);
            st5.setObject(2,fec);
            ResultSet rs5=st5.executeQuery();
            if (rs5.next()) {          // el registro existe
                continue;
            }
            // crear registro en ACUMDIA
            error("ACUMDIA: "+sub+"  "+fec);
            if (!update()) continue;
            st3.setObject(1,sub);
            st3.setObject(2,fec);
            // Once the row is inserted, later entries with the same prefix and date find it and
            // skip; the row count of this INSERT is not checked.
            st3.executeUpdate();
        }
        st4.close();
        st5.close();
        st3.close();
        // ACUMDIA y APUNTES
        nc=1;
        m="Comprobando ACUMDIA > APUNTES";
        message(m);
        PreparedStatement st6=prepareStatement(
           "UPDATE ACUMDIA SET DEBE=DEBE-?,HABER=HABER-? WHERE CUENTA=? AND FECHA=?");
        PreparedStatement st7=prepareStatement(
           "SELECT CUENTA,FECHA,DEBE,HABER FROM ACUMDIA ORDER BY CUENTA,FECHA");
        PreparedStatement st8=prepareStatement(
           "SELECT CODIGO FROM CUENTAS ORDER BY CODIGO INDEX CODIGO>?,CODIGO<?");
        PreparedStatement st9=prepareStatement(
           "SELECT ESDEBE,VALOR FROM APUNTES " +
           "WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA=?");
        // Second pass: each ACUMDIA row is compared with the entries of every account whose code
        // lies between its own code and that code padded with '9' to nivmov characters; e.g. with
        // nivmov 6, row 4300 takes accounts ranged by CODIGO>4300 and CODIGO<430099.
        StringBuilder sb=new StringBuilder();
        rs4=st7.executeQuery();
        while (rs4.next()) {          // comprobar ACUMDIAS
            message(m,nc++);
            String cue=rs4.getString("CUENTA");
            XDate fec=(XDate)rs4.getDate("FECHA");
            // The date stays fixed for this ACUMDIA row, so it is bound once and only the account
            // parameter changes per sub-account.
            st9.setObject(2,fec);
            BigDecimal deb=rs4.getBigDecimal("DEBE");
            BigDecimal hab=rs4.getBigDecimal("HABER");
            sb.setLength(0);
            sb.append(rs4.getString("CUENTA"));
            while (sb.length()<nivmov) sb.append('9');
            st8.setObject(1,cue);
            st8.setObject(2,sb.toString());
            ResultSet rs8=st8.executeQuery();
            while (rs8.next()) {
                st9.setObject(1,rs8.getObject(1));
                ResultSet rs9=st9.executeQuery();
                while (rs9.next()) {
                    BigDecimal num=rs9.getBigDecimal("VALOR");
                    if (rs9.getBoolean("ESDEBE"))
                        deb=deb.subtract(num);
                    else
                        hab=hab.subtract(num);
                }
            }
            // A row inserted by the first pass starts at zero, so its remainder is minus the entry
            // sum; DEBE-? with, say, -80 then brings DEBE to 80.
            if (deb.signum()==0 && hab.signum()==0)
                continue;
            // actualizar ACUMDIA
            error("ACUMDIA: "+cue+"  "+fec+"  "+deb+"  "+hab);
            if (!update()) continue;
            st6.setObject(1,deb);
            st6.setObject(2,hab);
            st6.setObject(3,cue);
            st6.setObject(4,fec);
            if (st6.executeUpdate()==0)
                throw new SQLException();
        }
        st9.close();
        st7.close();
        st8.close();
        st6.close();
    }
    private void comprobarCuentas () throws SQLException {
        // CUENTAS movimiento
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT CODIGO,RDEBE,RHABER");
        for (int n=0;n<14;n++)
            sb.append(",DEBE"+n+",HABER"+n);
        // The same query serves both passes: first with NIVEL=nivmov for accounts that hold
        // entries, then with each lower level for accumulating accounts.
        sb.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
        PreparedStatement st1=prepareStatement(sb.toString());
        sb.setLength(0);
        sb.append("SELECT CODIGO");
        for (int n=0;n<14;n++)
            sb.append(",DEBE"+n+",HABER"+n);
        sb.append(" FROM CUENTAS ORDER BY CACUM,CODIGO ");
        sb.append(" INDEX CACUM=?,CODIGO>?,CODIGO<?");
        PreparedStatement st2=prepareStatement(sb.toString());
        // Entries of one account bounded by fapert[n] and fulper[n], leaving out CONCEP 2 and 3 as
        // the ACUMDIA check does.
        PreparedStatement st3=prepareStatement(
           "SELECT ESDEBE,VALOR,REPASO FROM APUNTES " +
           "WHERE CONCEP<>2 AND CONCEP<>3 ORDER BY CUENTA,FECHA " +
           "INDEX CUENTA=?,FECHA>?,FECHA<?");
        int nc=1;
        String m="Comprobando CUENTAS - movimiento";
        message(m);
        st1.setObject(1,nivmov);
        ResultSet rs1=st1.executeQuery();
        while (rs1.next()) {
            // comprobación de las cuentas de movimiento
            message(m,nc++);
            String cue=rs1.getString("CODIGO");
            BigDecimal rd=rs1.getBigDecimal("RDEBE");
            BigDecimal rh=rs1.getBigDecimal("RHABER");
            st3.setObject(1,cue);
            // Each of the 14 periods is checked on its own, while rd and rh collect the
            // REPASO-flagged entries across all periods and are checked once after the loop.
            for (int n=0;n<14;n++) {
                BigDecimal deb=rs1.getBigDecimal("DEBE"+n);
                BigDecimal hab=rs1.getBigDecimal("HABER"+n);
                st3.setObject(2,fapert[n]);
                st3.setObject(3,fulper[n]);
                ResultSet rs2=st3.executeQuery();
                while (rs2.next()) {
                    BigDecimal num=rs2.getBigDecimal("VALOR");
                    if (rs2.getBoolean("ESDEBE")) {
                        deb=deb.subtract(num);
                        if (rs2.getBoolean("REPASO"))
                            rd=rd.subtract(num);
                    }
                    else {
                        hab=hab.subtract(num);
                        if (rs2.getBoolean("REPASO"))
                            rh=rh.subtract(num);
                    }
                }
                if (deb.signum()==0 && hab.signum()==0)
                    continue;
                error("CUENTAS: "+cue+"  "+n+"  "+deb+"  "+hab+"\n");
                // Declining the update skips only this period; the REPASO check below still runs.
                if (!update()) continue;
                // Column names cannot be bound as parameters, so the period number is spliced into
                // the text and a fresh statement is prepared per correction; e.g. n=3 gives
                // DEBE3=DEBE3-?,HABER3=HABER3-?.
                sb.setLength(0);
                sb.append("UPDATE CUENTAS SET DEBE");
                sb.append(n);
                sb.append("=DEBE");
                sb.append(n);
                sb.append("-?,");
                sb.append("HABER");
                sb.append(n);
                sb.append("=HABER");
                sb.append(n);
                sb.append("-? ");
                sb.append("WHERE CODIGO=?");
                PreparedStatement st4=prepareStatement(sb.toString());
                st4.setObject(1,deb);
                st4.setObject(2,hab);
                st4.setObject(3,cue);
                if (st4.executeUpdate()==0)
                    throw new SQLException();
                st4.close();
            }
            if (rd.signum()==0 && rh.signum()==0)
                continue;
            error("CUENTAS: "+cue+"  repaso  "+rd+"  "+rh+"\n");
            if (!update()) continue;
            PreparedStatement st4=prepareStatement("UPDATE CUENTAS " +
                                 "SET RDEBE=RDEBE-?,RHABER=RHABER-? " +
                                 "WHERE CODIGO=?");
            st4.setObject(1,rd);
            st4.setObject(2,rh);
            st4.setObject(3,cue);
            if (st4.executeUpdate()==0)
                throw new SQLException();
            st4.close();
        }
        nc=1;
        m="Comprobando CUENTAS - acumuladoras";
        message(m);
        BigDecimal [] deb=new BigDecimal [14];
        BigDecimal [] hab=new BigDecimal [14];
        // Levels run from nivmov-1 down to 0, so each accumulating account is compared with
        // children already corrected at the level below; running upward would compare parents
        // against child totals not yet rebuilt.
        for (int n1=nivmov-1;n1>=0;n1--) {
            // Progress advances once per level, not per account.
            message(m,nc++);
            st1.setObject(1,n1);
            rs1=st1.executeQuery();
            while (rs1.next()) {
                String acu=rs1.getString("CODIGO");
                // deb and hab are reloaded for every account, so values from the previous one
                // never carry over.
                for (int n2=0;n2<14;n2++) {
                    deb[n2]=rs1.getBigDecimal("DEBE"+n2);
                    hab[n2]=rs1.getBigDecimal("HABER"+n2);
                }
                // Children are the accounts whose CACUM names this account and whose code lies
                // between the code plus '0' and the code padded with '9'; e.g. acu 43 with nivmov
                // 6 gives the bounds 430 and 439999.
                st2.setObject(1,acu);
                sb.setLength(0);
                sb.append(acu);
                sb.append('0');
                st2.setObject(2,sb.toString());
                sb.setLength(0);
                sb.append(acu);
                while (sb.length()<nivmov) sb.append('9');
                st2.setObject(3,sb.toString());
                ResultSet rs2=st2.executeQuery();
                // Each child's period totals are subtracted, leaving parent minus the sum of
                // children for every period.
                while (rs2.next())
                    for (int n2=0;n2<14;n2++) {
                        deb[n2]=deb[n2].subtract(rs2.getBigDecimal("DEBE"+n2));
                        hab[n2]=hab[n2].subtract(rs2.getBigDecimal("HABER"+n2));
                    }
                for (int n2=0;n2<14;n2++) {
                    if (deb[n2].signum()==0 && hab[n2].signum()==0)
                        continue;
                    error("CUENTAS: "+acu+"  "+n2+"  "+deb[n2]+"  "+hab[n2]);
                    if (!update()) continue;
                    sb.setLength(0);
                    sb.append("UPDATE CUENTAS SET DEBE");
                    sb.append(n2);
                    sb.append("=DEBE");
                    sb.append(n2);
                    sb.append("-?,");
                    sb.append("HABER");
                    sb.append(n2);
                    sb.append("=HABER");
                    sb.append(n2);
                    sb.append("-? ");
                    sb.append("WHERE CODIGO=?");
                    PreparedStatement st4=prepareStatement(sb.toString());
                    st4.setObject(1,deb[n2]);
                    st4.setObject(2,hab[n2]);
                    st4.setObject(3,acu);
                    if (st4.executeUpdate()==0)
                        throw new SQLException();
                    st4.close();
                }
            }
        }
        st1.close();
        st2.close();
        st3.close();
    }
    private void recoverPagosPendientes (String fichero1, String fichero2, String justif)
                                                        throws SQLException {
        // método similar para CLIENTES con COBROS
        // método similar para PROVEEDORES con PAGOS
        // método similar para ACREEDORES con PAGOS
        resetNextMillis();
        int nc=1;
        String m="Comprobando "+fichero1+".PAGOSPDT";
        message(m);
        // fichero1 and fichero2 are table names spliced into the SQL; recover passes only fixed
        // strings.
        Statement setl=createStatement();
        setl.executeUpdate("LOCK TABLE "+fichero1+" IN EXCLUSIVE MODE");
        setl.executeUpdate("LOCK TABLE "+fichero2+" IN EXCLUSIVE MODE");
        setl.close();
        PreparedStatement st1=prepareStatement(
           "UPDATE "+fichero1+" SET PAGOSPDT=? WHERE CODIGO=?");
        PreparedStatement st2=prepareStatement(
           "SELECT IMPORTE FROM "+fichero2+" " +
           "WHERE SITUACION='0' OR SITUACION='1' "+justif);
        setl=createStatement();
        // Each master row's pending amount is recomputed as the sum of IMPORTE over its rows in
        // SITUACION 0 or 1; with no such rows the sum stays at CTES.CERO.
        ResultSet rs1=setl.executeQuery(
           "SELECT CODIGO,PAGOSPDT FROM "+fichero1+" ORDER BY CODIGO");
        while (rs1.next()) {
            message(m,nc++);
            st2.setObject(1,rs1.getObject("CODIGO"));
            ResultSet rs2=st2.executeQuery();
            BigDecimal pend=CTES.CERO;
            while (rs2.next())
                pend=pend.add(rs2.getBigDecimal("IMPORTE"));
            // compareTo ignores scale, so 10.0 and 10.00 count as equal and trigger no rewrite.
            if (pend.compareTo(rs1.getBigDecimal("PAGOSPDT"))!=0) {
                // actualizar PAGOSPDT
                error(fichero1+" "+rs1.getObject("CODIGO"));
                if (!update()) continue;
                // Unlike the other checks, the recomputed value is written directly instead of
                // subtracting a difference.
                st1.setObject(1,pend);
                st1.setObject(2,rs1.getObject("CODIGO"));
                if (st1.executeUpdate()==0)
                    throw new SQLException();
            }
        }
        setl.close();
        st2.close();
        st1.close();
    }
    private void recoverRemesas () throws SQLException {
        // método similar para REMESAS con COBROS
        resetNextMillis();
        String m="Comprobando REMESAS";
        message(m);
        Statement set=createStatement();
        set.executeUpdate("LOCK TABLE COBROS  IN EXCLUSIVE MODE");
        set.executeUpdate("LOCK TABLE REMESAS IN EXCLUSIVE MODE");
        set.close();
        PreparedStatement st3=prepareStatement(
           "SELECT C.SITUACION,C.CAMBIO,C.IMPORTE " +
           "FROM COBROSREM,COBROS C " +
           "WHERE COBRO=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
        PreparedStatement st4=prepareStatement(
           "UPDATE REMESAS SET TOTALC=TOTALC-?,TOTPAG=TOTPAG-?,TOTIMP=TOTIMP-? " +
           "WHERE CODIGO=?");
        set=createStatement();
        ResultSet rs3=set.executeQuery(
           "SELECT CODIGO,TOTALC,TOTPAG,TOTIMP FROM REMESAS ORDER BY CODIGO");
        while (rs3.next()) {
            Object rem=rs3.getObject("CODIGO");
            // The remittance code doubles as the progress number, which requires CODIGO to come
            // back as an Integer.
            message(m,((Integer)rem).intValue());
            BigDecimal totalc=rs3.getBigDecimal("TOTALC");
            BigDecimal totpag=rs3.getBigDecimal("TOTPAG");
            BigDecimal totimp=rs3.getBigDecimal("TOTIMP");
            st3.setObject(1,rem);
            ResultSet rs4=st3.executeQuery();
            while (rs4.next()) {
                BigDecimal imp;
                // Each collection counts its IMPORTE times CAMBIO rounded half-up to two decimals;
                // e.g. 10.005 at 1.5 gives 15.0075, counted as 15.01.
                imp=rs4.getBigDecimal("C.CAMBIO").multiply(rs4.getBigDecimal("C.IMPORTE"));
                imp=imp.setScale(2,RoundingMode.HALF_UP);
                String sit=rs4.getString("C.SITUACION");
                // SITUACION 1, 2 or 3 picks the total to reduce; any other value, including 0,
                // aborts the whole check with an SQLException.
                if (sit.equals("1"))      // cobrado
                    totalc=totalc.subtract(imp);
                else if (sit.equals("2")) // pagado
                    totpag=totpag.subtract(imp);
                else if (sit.equals("3")) // impagado
                    totimp=totimp.subtract(imp);
                else
                    throw new SQLException();
            }
            // A correction is written only if at least one remainder is nonzero, and then one
            // UPDATE subtracts all three, the zero ones leaving their totals unchanged.
            if (totalc.signum()==0 && totpag.signum()==0 && totimp.signum()==0)
                continue;
            error("REMESAS "+rem);
            if (!update()) continue;
            // i steps through the parameters in the order of the SET list, then the code.
            int i=1;
            st4.setObject(i++,totalc);
            st4.setObject(i++,totpag);
            st4.setObject(i++,totimp);
            st4.setObject(i++,rem);
            if (st4.executeUpdate()==0)
                throw new SQLException();
        }
        set.close();
        st4.close();
        st3.close();
    }
    private void recoverBancos () throws SQLException {
        // método similar para BANCOS con REMESAS
        resetNextMillis();
        String m="Comprobando BANCOS.RACTUAL";
        message(m);
        Statement set=createStatement();
        set.executeUpdate("LOCK TABLE BANCOS  IN EXCLUSIVE MODE");
        set.executeUpdate("LOCK TABLE REMESAS IN EXCLUSIVE MODE");
        set.close();
        PreparedStatement st3=prepareStatement(
           "SELECT TOTALC FROM REMESAS ORDER BY BANCO INDEX BANCO=?");
        PreparedStatement st4=prepareStatement(
           "UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?");
        set=createStatement();
        ResultSet rs3=set.executeQuery(
           "SELECT CODIGO,RACTUAL FROM BANCOS ORDER BY CODIGO");
        while (rs3.next()) {
            Integer ban=(Integer)rs3.getObject("CODIGO");
            message(m,ban.intValue());
            // RACTUAL must equal the sum of TOTALC over the bank's remittances; e.g. 500 stored
            // against remittances of 450 leaves 50, and the update sets RACTUAL to 450.
            BigDecimal ract=rs3.getBigDecimal("RACTUAL");
            st3.setObject(1,ban);
            ResultSet rs4=st3.executeQuery();
            while (rs4.next())
                ract=ract.subtract(rs4.getBigDecimal("TOTALC"));
            if (ract.signum()!=0) {
                error("BANCOS.RACTUAL "+ban);
                if (!update()) continue;
                st4.setObject(1,ract);
                st4.setObject(2,ban);
                if (st4.executeUpdate()==0)
                    throw new SQLException();
            }
        }
        set.close();
        st4.close();
        st3.close();
    }
    private void saldosAnterior () throws SQLException {
        // There is no report-only mode here: when update() returns false nothing is read or
        // written.
        if (!update()) return;
        Statement stat0=createStatement();
        stat0.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
        stat0.close();
        // anterior 1 and 2 fill the balances taken from the databases one and two numbers back.
        for (int anterior=1;anterior<=2;anterior++)
            saldosAnterior(anterior);
    }
    private void saldosAnterior (int anterior) throws SQLException {
        // buscar la base de datos del ejercicio anterior
        Connection con=connectPreviousYear(anterior);
        // A database that cannot be reached leaves the balances unchanged for that step.
        if (con==null) return;
        try {
            // obtener y atualizar los saldos anteriores
            String m="Anterior "+anterior;
            int nc=1;
            // The columns of queryAccountTotals line up with the three parameters: debit sum,
            // credit sum, code. The row count is not checked, so codes absent from the current
            // CUENTAS change nothing.
            PreparedStatement st2=prepareBalanceUpdate(anterior);
            Statement stat3=con.createStatement();
            ResultSet rs3=queryAccountTotals(stat3);
            while (rs3.next()) {
                message(m,nc++);
                for (int n=1;n<=3;n++)
                    st2.setObject(n,rs3.getObject(n));
                st2.executeUpdate();
            }
            stat3.close();
            st2.close();
        } finally {
            // The other database's connection is closed even when the copy throws.
            con.close();
        }
    }
    private PreparedStatement prepareBalanceUpdate (int anterior) throws SQLException {
        // método para atualizar los saldos anteriores
        StringBuilder sb=new StringBuilder();
        sb.append("UPDATE CUENTAS SET ");
        // Only 1 and 2 are passed, choosing the first or second set of prior-balance columns.
        if (anterior==1)
            sb.append("DEBEANT=?,HABERANT=?");
        else if (anterior==2)
            sb.append("DEBEANT2=?,HABERANT2=?");
        sb.append(" WHERE CODIGO=?");
        return prepareStatement(sb.toString());
    }
    private ResultSet queryAccountTotals (Statement stat0) throws SQLException {
        // método para obtener los saldos anteriores
        StringBuilder sb=new StringBuilder();
        // Debit and credit totals add periods 0 to 12 into single columns; period 13 is not
        // included.
        sb.append("SELECT DEBE0");
        for (int n=1;n<=12;n++)
            sb.append("+DEBE"+n);
        sb.append(",HABER0");
        for (int n=1;n<=12;n++)
            sb.append("+HABER"+n);
        sb.append(",CODIGO FROM CUENTAS ORDER BY CODIGO ");
        return stat0.executeQuery(sb.toString());
    }
    private Connection connectPreviousYear (int anterior) throws SQLException {
        String url=getConnection().getMetaData().getURL();
        // The database name is the last URL segment in the form empresa_number_suffix; e.g.
        // emp_2015_3 gives empresa emp, final1 2015 and final2 3, and anterior 1 yields
        // emp_2014_3. Names of another shape make indexOf, substring or Integer.valueOf throw.
        String str=url.substring(url.lastIndexOf('/')+1);
        String empresa=str.substring(0,str.indexOf('_'));
        int pos=str.lastIndexOf('_');
        int final2=Integer.valueOf(str.substring(pos+1));
        str=str.substring(0,pos);
        int final1=Integer.valueOf(str.substring(str.lastIndexOf('_')+1));
        // Numbers below 2008 are never tried, so the lookup stops there.
        if (final1-anterior<2008) return null;
        String bd0=empresa+"_"+(final1-anterior)+"_"+final2;
        // A failed connection is printed and treated like a missing database by returning null.
        try {
            return getConnection(bd0);
        } catch (SQLException ex) {
            System.out.println("Error al conectar: "+bd0);
            return null;
        }
    }
}
