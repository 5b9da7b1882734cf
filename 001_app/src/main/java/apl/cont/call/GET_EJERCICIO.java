package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

public class GET_EJERCICIO extends SQLProcedure {
    private XDate fecha0Cache;

    /** Devuelve el ejercicio al que pertenece la fecha.
     * @throws SQLException
     */
    public Integer run(XDate fecha) throws SQLException {
        return get(getFecha0(), fecha);
    }

    /** Devuelve la fecha de apertura de PARCONT, leida una sola vez.
     * @throws SQLException
     */
    public XDate getFecha0() throws SQLException {
        if (this.fecha0Cache==null) {
            Statement stmt=createStatement();
            ResultSet rs=stmt.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
            rs.next();
            this.fecha0Cache=(XDate) rs.getObject(1);
            stmt.close();
        }
        return fecha0Cache;
    }
    
    /** Devuelve el primer dia del ejercicio 
     * @param ejercicio año del ejercicio considerado
     * @return La primera fecha del ejercicio.
     * @throws SQLException Si se produce un error al acceder a la base de datos.
     */
    public XDate getFecha0(int ejercicio) throws SQLException {
        GregorianCalendar gc=new GregorianCalendar();
        gc.setTime(getFecha0());
        gc.set(GregorianCalendar.YEAR, ejercicio);
        return new XDate(gc);
    }

    /** Devuelve la ultima fecha de un ejercicio
     * @param ejercicio el ejercicio considerado
     * @return La ultima fecha del ejercicio, considerando su duracion de 12 meses naturales. 
     * @throws SQLException Si se produce un error al acceder a la base de datos.
     */
    public XDate getFecha12(int ejercicio) throws SQLException {
        GregorianCalendar gc=new GregorianCalendar();
        gc.setTime(getFecha0());
        gc.set(GregorianCalendar.YEAR, ejercicio+1);
        gc.add(GregorianCalendar.DATE, -1);
        return new XDate(gc);
    }

    /** Devuelve el ejercicio que contiene la fecha, segun el dia y mes de fecha0.
     * @param fecha0 fecha de apertura
     * @param fecha fecha a consultar
     */
    public static Integer get(XDate fecha0, XDate fecha) {
        GregorianCalendar gc=new GregorianCalendar();
        gc.setTime(fecha0);
        int f0=toYyyymmdd(gc);
        gc.setTime(fecha);
        int year=gc.get(Calendar.YEAR);
        return toYyyymmdd(gc)>=f0 ? year : year-1;
    }

    private static int toYyyymmdd(GregorianCalendar gc) {
        return 10000+100*gc.get(Calendar.MONTH)+gc.get(Calendar.DAY_OF_MONTH);
    }
}
