/*
 * Builds one read-only row describing the amortization of the asset identified by a type and a
 * code. run binds both keys to three lazily prepared queries. loadRow reads the origin start date
 * and the most recent amortization period, then derives the base, the adjusted and remaining
 * coefficients, the useful life, the planned end date and the pending amount. The caller collects
 * the row with next, which hands it out once. The static helpers ajustarCoef, calcularFechaFin and
 * calcularVidaUtil hold no state and are public, while yearsBetween uses the shared calendar
 * field.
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
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AMORTIZ_SELECT extends SQLResultSetProcedure {
  /**
   * Column layout of the single returned row; loadRow fills every column by name, so a name added
   * here needs a matching set call there.
   */
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("T_NOMBRE",  Types.CHAR    );  // 0
    rowType.add("NOMBRE",    Types.CHAR    );  // 1
    rowType.add("METODO",    Types.INTEGER );  // 2
    rowType.add("M_NOMBRE",  Types.CHAR    );  // 3
    rowType.add("COSTEINI",  Types.DECIMAL );  // 4
    rowType.add("RESIDUAL",  Types.DECIMAL );  // 5
    rowType.add("BASE"    ,  Types.DECIMAL );  // 6
    rowType.add("COEF"    ,  Types.DECIMAL );  // 7
    rowType.add("COEFX"   ,  Types.DECIMAL );  // 8
    rowType.add("PORCENT" ,  Types.DECIMAL );  // 9
    rowType.add("VIDAUTIL",  Types.DECIMAL );  //10
    rowType.add("FECHAADQ",  Types.DATE    );  //11
    rowType.add("FECHAORG",  Types.DATE    );  //12
    rowType.add("FECHAINI",  Types.DATE    );  //13
    rowType.add("FECHAFIN",  Types.DATE    );  //14
    rowType.add("FECHAPFIN", Types.DATE    );  //15
    rowType.add("FECHABAJ",  Types.DATE    );  //16
    rowType.add("MOTIVOBAJ", Types.CHAR    );  //17
    rowType.add("ACUMIMP",   Types.DECIMAL );  //18
    rowType.add("ACUMULADA", Types.DECIMAL );  //19
    rowType.add("PENDIENTE", Types.DECIMAL );  //20
    rowType.add("CUAMACU",   Types.CHAR    );  //21
    rowType.add("CUDOTAC",   Types.CHAR    );  //22
  }
  /**
   * Prepared on the first run and reused by later runs, with only the parameters rebound each
   * time; close nulls them so a run after close prepares them again.
   */
  private PreparedStatement fechaStatement;
  private PreparedStatement amortStatement;
  private PreparedStatement factorStatement;
  /**
   * Scratch calendar that yearsBetween overwrites on every call.
   */
  private GregorianCalendar calendar = new GregorianCalendar();
  /**
   * True between a successful run and the next call to next, which clears it.
   */
  private boolean hasRow;
  private final SQLRow returnRow = newReturnRow(rowType);

  @Override
  public void run(XArray args) throws SQLException {
    Iterator<Object> iter = args.iterator();
    // Arguments are expected in this order, type then code, with nothing after them.
    Integer tipo = (Integer)iter.next();
    Integer codigo = (Integer)iter.next();
    assert !iter.hasNext();
    run(tipo,codigo);
  }

  public void run(Integer tipo, Integer codigo) throws SQLException {
    prepareQueries(tipo,codigo);
    loadRow();
    // Set only after loadRow returns, so a load that throws leaves next returning null.
    hasRow = true;
  }

  private void prepareQueries(Integer tipo, Integer codigo) throws SQLException {
    if (fechaStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT FECHAINI FROM AMORDAT ");
      sb.append("ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
      fechaStatement = prepareStatement(sb.toString());
      fechaStatement.setFetchSize(1);
    }
    // Rebound on every run because the statement survives from earlier runs with the previous
    // keys.
    fechaStatement.setObject(1,tipo);
    fechaStatement.setObject(2,codigo);
    if (amortStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT T.NOMBRE,A.NOMBRE,METODO,M.NOMBRE,");
      sb.append("COSTEINI,RESIDUAL,ACUMIMP,COEF,PORCENT,");
      sb.append("A.FECHAADQ,FECHAINI,A.FECHAFIN,A.FECHABAJ,");
      sb.append("A.MOTIVOBAJ,A.ACUMULADA,A.CUAMACU,A.CUDOTAC ");
      sb.append("FROM AMORDAT,AMORTIP T,AMORTIZ A,AMORMET M ");
      sb.append("WHERE TIPO=T.CODIGO AND TIPO=A.TIPO AND ");
      sb.append("CODIGO=A.CODIGO AND METODO=M.CODIGO ");
      // With FECHAINI descending and a fetch size of 1, the first row read belongs to the period
      // with the latest FECHAINI for this key.
      sb.append("ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC ");
      sb.append("INDEX TIPO=?,CODIGO=?");
      amortStatement = prepareStatement(sb.toString());
      amortStatement.setFetchSize(1);
    }
    amortStatement.setObject(1,tipo);
    amortStatement.setObject(2,codigo);
    if (factorStatement == null) {
      String cmd =
          "SELECT FACTOR FROM AMORLIN ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC,FECHA DESC " +
          "INDEX TIPO=?,CODIGO=?,FECHAINI=?";
      factorStatement = prepareStatement(cmd);
      factorStatement.setFetchSize(1);
    }
    // The third parameter, FECHAINI, is bound later in computeCoefX and only for method 1.
    factorStatement.setObject(1,tipo);
    factorStatement.setObject(2,codigo);
  }

  private void loadRow() throws SQLException {
    // Only the first row of each query is read, and a row is expected to exist for the key in both
    // AMORDAT and the joined tables.
    ResultSet fechaRS = fechaStatement.executeQuery();
    fechaRS.next();
    XDate fechaOrg = (XDate)fechaRS.getObject("FECHAINI");
    ResultSet amortRS = amortStatement.executeQuery();
    amortRS.next();
    Integer metodo = (Integer)amortRS.getObject("METODO");
    BigDecimal acumulada = amortRS.getBigDecimal("A.ACUMULADA");
    BigDecimal costeIni = amortRS.getBigDecimal("COSTEINI");
    BigDecimal residual = amortRS.getBigDecimal("RESIDUAL");
    BigDecimal acumImp = amortRS.getBigDecimal("ACUMIMP");
    // Amortizable base: initial cost minus residual value minus ACUMIMP.
    BigDecimal base = costeIni.subtract(residual).subtract(acumImp);
    BigDecimal coef = ajustarCoef(metodo,amortRS.getBigDecimal("COEF"));
    XDate fechaIni = (XDate)amortRS.getObject("FECHAINI");
    // fechaOrg is the origin for counting elapsed years, and fechaIni is the start of the current
    // period.
    BigDecimal coefX = computeCoefX(metodo,fechaOrg,fechaIni,coef);
    returnRow.set("T_NOMBRE" ,amortRS,"T.NOMBRE");
    returnRow.set("NOMBRE"   ,amortRS,"A.NOMBRE");
    returnRow.set("METODO"   ,metodo);
    returnRow.set("M_NOMBRE" ,amortRS,"M.NOMBRE");
    returnRow.set("COSTEINI" ,costeIni);
    returnRow.set("RESIDUAL" ,residual);
    returnRow.set("BASE"     ,base);
    returnRow.set("COEF"     ,coef);
    returnRow.set("COEFX"    ,coefX);
    returnRow.set("PORCENT"  ,amortRS);
    // VIDAUTIL is derived from the adjusted coefficient, while FECHAPFIN below is derived from
    // coefX.
    returnRow.set("VIDAUTIL" ,calcularVidaUtil(coef));
    returnRow.set("FECHAADQ" ,amortRS,"A.FECHAADQ");
    returnRow.set("FECHAORG" ,fechaOrg);
    returnRow.set("FECHAINI" ,fechaIni);
    returnRow.set("FECHAFIN" ,amortRS,"A.FECHAFIN");
    returnRow.set("FECHAPFIN",calcularFechaFin(fechaIni,coefX));
    returnRow.set("FECHABAJ" ,amortRS,"A.FECHABAJ");
    returnRow.set("MOTIVOBAJ",amortRS,"A.MOTIVOBAJ");
    returnRow.set("ACUMIMP"  ,amortRS);
    returnRow.set("ACUMULADA",acumulada);
    // ACUMIMP is subtracted in base and added back here, so this equals COSTEINI - RESIDUAL -
    // ACUMULADA. For example, cost 1000, residual 100, ACUMIMP 50 and ACUMULADA 300 give a base of
    // 850 and a pending amount of 850 - 300 + 50 = 600.
    returnRow.set("PENDIENTE",base.subtract(acumulada).add(acumImp));
    returnRow.set("CUAMACU"  ,amortRS,"A.CUAMACU");
    returnRow.set("CUDOTAC"  ,amortRS,"A.CUDOTAC");
  }

  /**
   * A zero coefficient and methods other than 3 and 4 are returned unchanged. For those two
   * methods the reciprocal is rounded to a whole number and inverted again at 2 decimals, so the
   * coefficient matches a whole-number life.
   */
  public static BigDecimal ajustarCoef(Integer metodo, BigDecimal coef) {
    if (coef.signum() != 0) {
      if (metodo.intValue() == 3 || metodo.intValue() == 4) {
        coef = reciprocalPercent(coef).setScale(0,RoundingMode.HALF_UP);
        coef = CTES.CIEN.divide(coef,2,RoundingMode.HALF_UP);
      }
    }
    return coef;
  }

  private BigDecimal computeCoefX(
      Integer metodo,
      XDate fechaOrg,
      XDate fechaIni,
      BigDecimal coef) throws SQLException {
    // A zero coefficient short-circuits, so the AMORLIN lookup and the elapsed-years check below
    // are skipped.
    if (coef.signum() == 0) {
      return coef;
    }
    else if (metodo.intValue() == 1) {
      // For method 1 the FACTOR of the AMORLIN row with the latest FECHA for this period is used
      // directly. If no such row exists, control falls through to the general formula.
      factorStatement.setObject(3,fechaIni);
      ResultSet factorRS = factorStatement.executeQuery();
      if (factorRS.next()) {
        return factorRS.getBigDecimal("FACTOR");
      }
    }
    // Remaining term: the reciprocal of the coefficient minus the years already elapsed between
    // the origin date and the period start.
    BigDecimal tExt = reciprocalPercent(coef).subtract(yearsBetween(fechaOrg,fechaIni));
    // An elapsed time equal to or greater than the whole term leaves no remaining term, and this
    // throws.
    if (tExt.signum() <= 0) {
      throw new SQLException();
    }
    // The recomputed coefficient goes through ajustarCoef as well, so methods 3 and 4 get the same
    // whole-number rounding.
    return ajustarCoef(metodo,CTES.CIEN.divide(tExt,2,RoundingMode.HALF_UP));
  }

  /**
   * A null start date gives null, and a zero coefficient or a zero reciprocal gives the start date
   * itself. Otherwise the reciprocal is split into whole years and a fraction of 365 days. For
   * example, 5.5 gives 5 years, and 0.5 × 365 = 182.5 rounds half up to 183 days.
   */
  public static XDate calcularFechaFin(XDate fechaIni, BigDecimal coefX) {
    if (fechaIni == null) {
      return null;
    }
    else if (coefX.signum() == 0) {
      return fechaIni;
    }
    BigDecimal vidaUtil = reciprocalPercent(coefX);
    if (vidaUtil.signum() == 0) {
      return fechaIni;
    }
    int years = vidaUtil.setScale(0,RoundingMode.DOWN).intValue();
    BigDecimal days = vidaUtil.subtract(BigDecimal.valueOf(years));
    days = days.multiply(BigDecimal.valueOf(365L));
    days = days.setScale(0,RoundingMode.HALF_UP);
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(fechaIni);
    calendar.add(Calendar.YEAR,years);
    // One day is subtracted so the end date is the last day covered. With a whole-number life,
    // days is 0 and the result is the day before the anniversary.
    calendar.add(Calendar.DAY_OF_MONTH,days.intValue() - 1);
    return new XDate(calendar);
  }

  /**
   * Null and zero both map to CTES.CERO instead of dividing. Any other value divides CTES.CIEN by
   * it at 6 decimals.
   */
  private static BigDecimal reciprocalPercent(BigDecimal porCent) {
    return (porCent == null || porCent.signum() == 0) ? CTES.CERO :
      CTES.CIEN.divide(porCent,6,RoundingMode.HALF_UP);
  }

  /**
   * Same reciprocal as reciprocalPercent, rounded half up to 2 decimals for display.
   */
  public static BigDecimal calcularVidaUtil(BigDecimal coef) {
    return reciprocalPercent(coef).setScale(2,RoundingMode.HALF_UP);
  }

  /**
   * Returns whole years plus the fraction of the current anniversary year, at 6 decimals. It
   * throws when ini is after fin and returns zero when they are equal. For example, 2 whole years
   * with fin 320 days past the last anniversary, in a 365-day year, give 2 + 320/365 = 2.876712.
   */
  private BigDecimal yearsBetween(XDate ini, XDate fin) throws SQLException {
    int compare = ini.compareTo(fin);
    if (compare > 0) {
      throw new SQLException();
    }
    else if (compare == 0) {
      return CTES.CERO;
    }
    calendar.setTime(fin);
    int years = calendar.get(Calendar.YEAR);
    calendar.setTime(ini);
    years -= calendar.get(Calendar.YEAR);
    calendar.add(Calendar.YEAR,years);
    XDate fechaAniv = new XDate(calendar);
    // The year difference overshoots when fin's month and day come before ini's, so the count
    // steps back one year.
    if (fechaAniv.compareTo(fin) > 0) {
      years--;
      calendar.setTime(ini);
      calendar.add(Calendar.YEAR,years);
      fechaAniv = new XDate(calendar);
    }
    if (fechaAniv.compareTo(fin) > 0) {
      throw new SQLException();
    }
    // The calendar moves to the next anniversary, so the denominator is the real length of that
    // year in milliseconds, and a leap year weighs 366 days.
    calendar.add(Calendar.YEAR,1);
    long truncados = fin.getTime() - fechaAniv.getTime();
    long total = calendar.getTimeInMillis() - fechaAniv.getTime();
    BigDecimal decAnios = BigDecimal.valueOf(truncados);
    decAnios = decAnios.divide(BigDecimal.valueOf(total),6,RoundingMode.HALF_UP);
    return BigDecimal.valueOf(years).add(decAnios);
  }

  @Override
  public SQLRow next() {
    // Returns the row once per run and null after that, which ends the caller's iteration.
    boolean leido = hasRow;
    hasRow = false;
    return leido ? returnRow : null;
  }

  @Override
  public void close() throws SQLException {
    // Each statement is nulled after closing so a later run prepares it again.
    close(fechaStatement);
    fechaStatement = null;
    close(amortStatement);
    amortStatement = null;
    close(factorStatement);
    factorStatement = null;
  }
}
