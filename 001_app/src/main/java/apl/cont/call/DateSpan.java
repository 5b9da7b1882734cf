package apl.cont.call;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.XDate;

/**
 * A span whose start must come strictly before its end. This keeps the day count in prorate
 * positive, so it never divides by zero while assertions are enabled.
 */
class DateSpan {

    XDate start, end;
    private int hash;

    DateSpan(XDate start, XDate end) {
        assert start.compareTo(end) < 0;
        this.start = start;
        this.end = end;
        // The hash is computed once here, but start and end are not final, so reassigning either
        // later leaves the hash stale.
        hash = start.hashCode() + (31 * end.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DateSpan)) {
            return false;
        }
        DateSpan rhs = (DateSpan)obj;
        return this == obj || (start.equals(rhs.start) && end.equals(rhs.end));
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Prorratear el saldo a la fecha especificada y devolver el saldo que corresponde al período
     *
     * @param date (XDate) Fecha a la que corresponde el saldo.  Si es igual o anterior al inicio
     * del período devuelve "0" y si es igual o posterior al final del período devuelve
     * la cantidad completa.
     * @param amount (BigDecimal) Cantidad a prorratear
     *
     * @return (BigDecimal)
     */
    final BigDecimal prorate(XDate date, BigDecimal amount) {
        if (date.compareTo(end) >= 0) {
            // 1. Si la fecha final del período es anterior o igual a la fecha a la
            // que pertenece el saldo no se prorratea porque permanece todo el tiempo
            return amount;
        }
        if (date.compareTo(start) > 0) {
            //  2. Si la fecha a la que pertenece el saldo es posterior a la fecha inicial
            // del período y anterior a la fecha final se prorratea
            // El número de días del período
            BigDecimal total = BigDecimal.valueOf(XDate.getElapsedDays(start, end));
            // El número de días entre la fecha inicial y a la que pertenece el saldo
            BigDecimal elapsed = BigDecimal.valueOf(XDate.getElapsedDays(start, date));
            assert total.compareTo(elapsed) > 0 && elapsed.signum() > 0;
            //  F = CA * (dias-inicio-a-fecha-saldo) / (día-final - día-inicial)
            return amount.multiply(elapsed).divide(total, 2, RoundingMode.HALF_UP);
        }
        // 3. Si la fecha a la que pertenece el saldo es igual o anterior al inicio del
        // período no corresponde saldo.
        return CTES.CERO;
    }
}
