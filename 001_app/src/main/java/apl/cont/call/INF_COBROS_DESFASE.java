package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/*
 * Muestra los cobros cuya fecha de vencimiento es posterior a la de inicio
 * o cuya fecha de pago es posterior a la de vencimiento, con los días de
 * desfase, y un resumen por cliente con el número y porcentaje de cobros
 * desfasados y los días medio, mínimo y máximo de desfase.
 *
 * Parámetros, en este orden:
 *
 *   1. Código de cliente (puede ser null)
 *   2. Fecha de vencimiento inicial (puede ser null)
 *   3. Fecha de vencimiento final (puede ser null)
 *   4. Forma de pago (puede ser null)
 *   5. Uno o más tipos de forma de pago (puede ser null, por defecto todos)
 *   6. Tipo de gestión ("#" para los cobros sin tipo; null para todos)
 *   7. Código de gestión (sólo se usa si se da el tipo; puede ser null)
 *   8. Importe mínimo (puede ser null)
 *   9. Importe máximo (puede ser null)
 *  10. Mostrar también el detalle de los cobros de cada cliente
 *  11. Valor lógico que se pasa a TIPOS_COMPROBAR junto con los tipos de cliente
 *  12. Uno o más tipos de cliente (puede ser null)
 *
 * Devuelve las siguientes columnas:
 *
 *   CLIENTE         int - código del cliente
 *   NOMBRE         char - nombre del cliente
 *   V.TOTAL         int - número de cobros del cliente que cumplen los criterios
 *   V.DESFASADOS    int - número de cobros cuya fecha de vencimiento es
 *                          posterior a la de inicio
 *   V.PORCENTAJE decimal - porcentaje de cobros desfasados
 *   V.MEDIO         int - número medio de días de desfase
 *   V.MINIMO        int - número mínimo de días de desfase
 *   V.MAXIMO        int - número máximo de días de desfase
 *   C.TOTAL         int - número de cobros pagados del cliente que cumplen
 *                          los criterios
 *   C.DESFASADOS    int - número de cobros cuya fecha de pago es posterior
 *                          a la de vencimiento
 *   C.PORCENTAJE decimal - porcentaje de cobros desfasados
 *   C.MEDIO         int - número medio de días de desfase
 *   C.MINIMO        int - número mínimo de días de desfase
 *   C.MAXIMO        int - número máximo de días de desfase
 *   DOCUMENTO      char - documento del recibo
 *   FORMAPAGO       int - código de la forma de pago del recibo
 *   F.NOMBRE       char - nombre de la forma de pago del recibo
 *   IMPORTE     decimal - importe del cobro multiplicado por el cambio
 *   FECHAVEN       date - fecha de vencimiento del recibo
 *   FECHAINI       date - fecha de inicio del recibo
 *   FECHAPAG       date - fecha de pago
 *             (puede ser null si ese recibo no está todavía pagado)
 *   V.DIAS          int - número de días de desfase a nivel de vencimiento
 *                          positivo indica que el vencimiento es posterior al inicio
 *   C.DIAS          int - número de días de desfase a nivel de pago
 *                          positivo indica que el pago es posterior al vencimiento
 *
 * Sólo se devuelve el resumen de los clientes con algún cobro desfasado, por
 * orden de cliente. Si se pide el detalle, cada resumen va seguido de los
 * cobros desfasados del cliente por orden de fecha de vencimiento.
 */
public class INF_COBROS_DESFASE extends SQLResultSetProcedure {
    private SQLQuery contactQuery;
    private SQLQuery collectionQuery;
    private boolean rerunPerContact;
    /**
     * Position of the CLIENTE=? placeholder in collectionQuery. It is one past the payment method
     * type placeholders, so it is 1 with no types and 3 with two types.
     */
    private int contactParameter;
    /**
     * rowType is static, so its block has filled it before any instance builds this row, even
     * though it is declared below.
     */
    private final SQLRow returnRow = newReturnRow(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("V.TOTAL", Types.INTEGER);
        rowType.add("V.DESFASADOS", Types.INTEGER);
        rowType.add("V.PORCENTAJE", Types.DECIMAL);
        rowType.add("V.MEDIO", Types.INTEGER);
        rowType.add("V.MINIMO", Types.INTEGER);
        rowType.add("V.MAXIMO", Types.INTEGER);
        rowType.add("C.TOTAL", Types.INTEGER);
        rowType.add("C.DESFASADOS", Types.INTEGER);
        rowType.add("C.PORCENTAJE", Types.DECIMAL);
        rowType.add("C.MEDIO", Types.INTEGER);
        rowType.add("C.MINIMO", Types.INTEGER);
        rowType.add("C.MAXIMO", Types.INTEGER);
        rowType.add("DOCUMENTO", Types.CHAR);
        rowType.add("FORMAPAGO", Types.INTEGER);
        rowType.add("F.NOMBRE", Types.CHAR);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("FECHAVEN", Types.DATE);
        rowType.add("FECHAINI", Types.DATE);
        rowType.add("FECHAPAG", Types.DATE);
        rowType.add("V.DIAS", Types.INTEGER);
        rowType.add("C.DIAS", Types.INTEGER);
    }

    @Override
    public void run(XArray parameters) {
        // Parameters are read strictly in the documented order, and each cast fails on a value of
        // another type. Parameter 10 is unboxed, so it must not be null.
        Iterator iterator = parameters.iterator();
        Integer clientNumber = (Integer) iterator.next();
        XDate firstDueDate = XDate.get(iterator.next());
        XDate lastDueDate = XDate.get(iterator.next());
        Integer paymentMethodNumber = (Integer) iterator.next();
        XArray paymentMethodTypes = (XArray) iterator.next();
        String managementType = (String) iterator.next();
        Integer managementNumber = (Integer) iterator.next();
        BigDecimal minimumAmount = (BigDecimal) iterator.next();
        BigDecimal maximumAmount = (BigDecimal) iterator.next();
        rerunPerContact = (Boolean) iterator.next();
        Boolean showDefaulted = (Boolean) iterator.next();
        XArray clientTypes = (XArray) iterator.next();
        assert !iterator.hasNext();

        // Closing first drops the cursors of an earlier run, so the same instance can be run
        // again.
        close();
        queryContacts(clientNumber, showDefaulted, clientTypes);
        queryCollections(firstDueDate, lastDueDate, paymentMethodNumber, paymentMethodTypes, managementType, managementNumber, minimumAmount, maximumAmount);
    }

    /**
     * Opens the client cursor. TIPOS_COMPROBAR and its two placeholders are added only when client
     * types are given, so placeholders 1 and 2 exist, and are bound, only in that case.
     */
    private void queryContacts(Integer clientNumber, Boolean showDefaulted, XArray clientTypes) {
        StringBuilder specification = new StringBuilder();

        specification.append("SELECT CODIGO,NOMBREF FROM CONTACTOS");

        if (clientTypes != null) {
            specification.append(",TIPOS_COMPROBAR ");
            specification.append("('CLITIPOS','CLIENTE',CODIGO,?,?) CLITIPOS");
        }

        specification.append(" WHERE TIPO='C'");

        // The code is an Integer, so concatenating it adds only digits and a sign to the SQL.
        if (clientNumber != null) {
            specification.append(" AND CODIGO=" + clientNumber);
        }

        if (clientTypes != null) {
            specification.append(" AND CLITIPOS");
        }

        specification.append(" ORDER BY TIPO,CODIGO");

        if (clientNumber == null) {
            specification.append(" INDEX TIPO='C'");
        }

        contactQuery = newQuery(specification.toString());

        if (clientTypes != null) {
            contactQuery.set(1, showDefaulted);
            contactQuery.set(2, clientTypes);
        }

        contactQuery.run();
    }

    /**
     * Builds the collection query but does not run it. It runs once per client through
     * runCollectionsForContact, with CLIENTE bound last.
     */
    private void queryCollections(XDate firstDueDate, XDate lastDueDate, Integer paymentMethodNumber, XArray paymentMethodTypes, String managementType, Integer managementNumber, BigDecimal minimumAmount, BigDecimal maximumAmount) {
        int n;
        StringBuilder specification = new StringBuilder();

        specification.append("SELECT DOCUMENTO,FORMAPAGO,F.NOMBRE,");
        specification.append("FECHAVEN,FECHAINI,FECHAPAG,CAMBIO,IMPORTE ");
        specification.append("FROM COBROS,FORMASPAGO F ");
        specification.append("WHERE FORMAPAGO=F.CODIGO");

        if (paymentMethodNumber != null) {
            specification.append(" AND FORMAPAGO=" + paymentMethodNumber);
        }

        // One F.TIPO=? per type is added, so the placeholder count matches the binding loop below.
        // An empty array adds no condition and binds nothing.
        if (paymentMethodTypes != null && paymentMethodTypes.size() > 0) {
            specification.append(" AND (F.TIPO=?");
            for (n = 1; n < paymentMethodTypes.size(); n++) {
                specification.append(" OR F.TIPO=?");
            }
            specification.append(")");
        }

        if (managementType != null) {
            // Las comillas se duplican para que el valor no pueda cerrar el literal
            String managementTypeCode = "'" + managementType.replace("'", "''") + "'";
            // The check comes after quoting, so only a value of exactly "#" becomes NULL, as
            // parameter 6 describes for collections without a type.
            if (managementTypeCode.equals("'#'")) {
                managementTypeCode = "NULL";
            }

            specification.append(" AND GESTIPO=" + managementTypeCode);

            if (managementNumber != null) {
                specification.append(" AND GESCODIGO=" + managementNumber);
            }
        }

        // Both amount limits apply to CAMBIO*IMPORTE, the converted amount, and both are
        // inclusive.
        if (minimumAmount != null) {
            specification.append(" AND CAMBIO*IMPORTE>=" + minimumAmount);
        }

        if (maximumAmount != null) {
            specification.append(" AND CAMBIO*IMPORTE<=" + maximumAmount);
        }

        specification.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
        specification.append(" INDEX CLIENTE=?");

        // Due date bounds are inclusive, so a collection due exactly on either date is kept.
        if (firstDueDate != null) {
            specification.append(",FECHAVEN>'" + firstDueDate + "'");
        }

        if (lastDueDate != null) {
            specification.append(",FECHAVEN<'" + lastDueDate + "'");
        }

        collectionQuery = newQuery(specification.toString());

        // Binds the type placeholders in order and leaves contactParameter on CLIENTE=?. Two types
        // bind 1 and 2 and leave it at 3.
        contactParameter = 1;
        if (paymentMethodTypes != null) {
            for (n = 0; n < paymentMethodTypes.size(); n++) {
                collectionQuery.set(contactParameter++, paymentMethodTypes.get(n));
            }
        }
    }

    /**
     * Reruns the collection cursor for the client on the current contact row, so it must be called
     * before contactQuery moves on.
     */
    private void runCollectionsForContact() {
        collectionQuery.set(contactParameter, contactQuery.get("CODIGO"));
        collectionQuery.run();
    }

    /**
     * Days from the first date to the second: positive when the first is earlier, negative when it
     * is later, zero when they are equal. getElapsedDays always receives the earlier date first,
     * and the sign is applied here. Both dates must be non-null.
     */
    private int daysBetween(String actualDateReference, String expectedDateReference) {
        XDate actualDate = collectionQuery.getDate(actualDateReference);
        XDate expectedDate = collectionQuery.getDate(expectedDateReference);
        int result = actualDate.compareTo(expectedDate);
        if (result == 0)
            return 0;
        if (result < 0)
            return XDate.getElapsedDays(actualDate, expectedDate);
        assert result > 0;
        return -XDate.getElapsedDays(expectedDate, actualDate);
    }

    /**
     * Fills a detail row for the current collection. Returns false when neither the due date is
     * after the start nor the payment is after the due date. An unpaid collection counts as 0
     * payment days.
     */
    private boolean fillPaymentRow() {
        int dueDays, paymentDays;
        BigDecimal value, exchangeRate;

        dueDays = daysBetween("FECHAINI", "FECHAVEN");
        paymentDays = 0;
        if (collectionQuery.get("FECHAPAG") != null)
            paymentDays = daysBetween("FECHAVEN", "FECHAPAG");
        if (dueDays <= 0 && paymentDays <= 0)
            return false;

        value = collectionQuery.getBigDecimal("IMPORTE");
        exchangeRate = collectionQuery.getBigDecimal("CAMBIO");
        // compareTo is used rather than equals, so a rate of 1.00 also keeps the stored amount.
        // Other rates round to 2 decimals half up: 12.35 * 0.5 = 6.175 gives 6.18.
        if (exchangeRate.compareTo(CTES.UNO) != 0)
            value = (value.multiply(exchangeRate)).setScale(2, RoundingMode.HALF_UP);

        // Clears the summary columns, so detail rows carry only collection fields and rely on
        // following their client's summary.
        returnRow.setNulls();
        returnRow.set("DOCUMENTO", collectionQuery);
        returnRow.set("FORMAPAGO", collectionQuery);
        returnRow.set("F.NOMBRE", collectionQuery);
        returnRow.set("IMPORTE", value);
        returnRow.set("FECHAVEN", collectionQuery);
        returnRow.set("FECHAINI", collectionQuery);
        returnRow.set("FECHAPAG", collectionQuery);
        returnRow.set("V.DIAS", dueDays);
        returnRow.set("C.DIAS", paymentDays);

        return true;
    }

    /**
     * Scans every collection of the current client and consumes the cursor. Returns false when the
     * client has no delayed collection of either kind, so such clients give no rows.
     */
    private boolean fillClientSummary() {
        int dueCount, dueTotal, dueDays, dueSum, dueMinimum, dueMaximum, dueAverage;
        int payCount, payTotal, payDays, paySum, payMinimum, payMaximum, payAverage;
        BigDecimal duePercentage, payPercentage;

        returnRow.setNulls();

        runCollectionsForContact();

        dueTotal = payTotal = 0;
        dueSum = paySum = 0;
        dueCount = payCount = 0;
        dueAverage = payAverage = 0;
        dueMinimum = payMinimum = 0;
        dueMaximum = payMaximum = 0;
        while (collectionQuery.hasNext()) {
            dueDays = daysBetween("FECHAINI", "FECHAVEN");
            ++dueTotal;
            if (dueDays > 0) {
                // The first delayed collection (count 0) sets both minimum and maximum, so the
                // initial 0 is never taken as a minimum.
                if (dueCount == 0 || dueMinimum > dueDays)
                    dueMinimum = dueDays;
                if (dueCount == 0 || dueMaximum < dueDays)
                    dueMaximum = dueDays;
                dueSum += dueDays;
                ++dueCount;
            }

            // Unpaid collections count in V.TOTAL but not in C.TOTAL.
            if (collectionQuery.get("FECHAPAG") != null) {
                payDays = daysBetween("FECHAVEN", "FECHAPAG");
                ++payTotal;
                if (payDays > 0) {
                    if (payCount == 0 || payMinimum > payDays)
                        payMinimum = payDays;
                    if (payCount == 0 || payMaximum < payDays)
                        payMaximum = payDays;
                    paySum += payDays;
                    ++payCount;
                }
            }

            collectionQuery.next();
        }

        if (dueCount == 0 && payCount == 0)
            return false;

        returnRow.set("CLIENTE", contactQuery, "CODIGO");
        returnRow.set("NOMBRE", contactQuery, "NOMBREF");

        // dueTotal is positive here, because every scanned collection adds to it and at least one
        // was delayed. For example, 3 delayed out of 8 gives 300/8 = 37.50.
        duePercentage = (CTES.CIEN.multiply(BigDecimal.valueOf(dueCount))).divide(BigDecimal.valueOf(dueTotal), 2, RoundingMode.HALF_UP);
        dueAverage = 0;
        // Integer division truncates: 10 days over 3 collections gives 3.
        if (dueCount > 0)
            dueAverage = dueSum / dueCount;

        returnRow.set("V.TOTAL", dueTotal);
        returnRow.set("V.DESFASADOS", dueCount);
        returnRow.set("V.PORCENTAJE", duePercentage);
        returnRow.set("V.MEDIO", dueAverage);
        returnRow.set("V.MINIMO", dueMinimum);
        returnRow.set("V.MAXIMO", dueMaximum);

        // With no delayed payments the percentage stays zero, which also avoids dividing by a zero
        // payTotal.
        payPercentage = CTES.CERO;
        if (payCount > 0) {
            payPercentage = (CTES.CIEN.multiply(BigDecimal.valueOf(payCount))).divide(BigDecimal.valueOf(payTotal), 2, RoundingMode.HALF_UP);
            payAverage = paySum / payCount;
        }

        returnRow.set("C.TOTAL", payTotal);
        returnRow.set("C.DESFASADOS", payCount);
        returnRow.set("C.PORCENTAJE", payPercentage);
        returnRow.set("C.MEDIO", payAverage);
        returnRow.set("C.MINIMO", payMinimum);
        returnRow.set("C.MAXIMO", payMaximum);

        return true;
    }

    @Override
    public SQLRow next() {
        boolean filled;

        // Detail rows of the client just summarized are drained first. fillPaymentRow reads the
        // current row, so the cursor advances only after it.
        while (collectionQuery.hasNext()) {
            filled = fillPaymentRow();
            collectionQuery.next();
            if (filled)
                return returnRow;
        }

        while (contactQuery.hasNext()) {
            filled = fillClientSummary();
            // The summary scan consumed the collections, so they are fetched again for the detail
            // rows. This must happen before contactQuery.next() changes the client they are bound
            // to.
            if (filled && rerunPerContact)
                runCollectionsForContact();
            contactQuery.next();
            if (filled)
                return returnRow;
        }

        return null;
    }

    /**
     * Each query is nulled once closed, so a later run starts without the earlier cursors.
     */
    @Override
    public void close() {
        close(contactQuery);
        contactQuery = null;
        close(collectionQuery);
        collectionQuery = null;
    }
}
