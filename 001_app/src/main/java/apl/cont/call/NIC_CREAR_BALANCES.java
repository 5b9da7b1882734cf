/*
 * Builds two balance templates from the static tables SITUACION and PERDIDAS_Y_GANANCIAS, then
 * adds one PARINVEN row that points into the first of them. run prepares four insert statements,
 * both createBalance calls reuse them for every table row, and close releases them in a finally
 * block. Each table row becomes one BALANEPI row, plus one BALEPICU row per account for type C or
 * one BALEPISUM row per term for type F. Type A rows get no detail rows, since their totals come
 * from the lines that name them as PADRE.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import lib.util.XArray;

/**
 * Fills the balance templates of CONT (BALANCES, BALANEPI, BALEPICU, BALEPISUM and PARINVEN) with
 * the abbreviated balance sheet and profit and loss account of the 2007 chart. CREAR_EJERCICIO
 * copies them into every new company, and UTBALANCES computes them. Runs once, from the 7.0.8
 * upgrade of CONT, after NIC_CREAR_CUENTAS_RAIZ.
 */
public class NIC_CREAR_BALANCES extends SQLProcedure {

  /**
   * These statements exist only during run; they are prepared at its start and closed and nulled
   * by close before run returns or throws.
   */
  private PreparedStatement insertBalance;
  private PreparedStatement insertEpigrafe;
  private PreparedStatement insertCuenta;
  private PreparedStatement insertSuma;

  @Override
  public void run(XArray args) throws SQLException {
    // Takes no arguments; a null or empty list is accepted.
    if (args != null && args.size() != 0) throw new SQLException();

    insertBalance = prepareStatement("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1,GRUPO2) VALUES (?,?,?,?)");
    // Only the first seven columns are bound; SOLOPOS, SOLOACT and INVISIBLE are always FALSE for
    // every generated line.
    insertEpigrafe = prepareStatement("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,PADRE,LINEA,NOMBRE,TIPO,SOLOPOS,SOLOACT,INVISIBLE) VALUES (?,?,?,?,?,?,?,FALSE,FALSE,FALSE)");
    // SDEUPOS and SACRPOS are always bound as opposites, so each account counts with exactly one
    // sign.
    insertCuenta = prepareStatement("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA,SDEUPOS,SACRPOS) VALUES (?,?,?,?,?,?)");
    // BALASUM and GRUPOSUM receive the line's own balance and group, so a formula line can only
    // refer to epigraphs of that same balance and group.
    insertSuma = prepareStatement("INSERT INTO BALEPISUM (BALANCE,GRUPO,EPIGRAFE,BALASUM,GRUPOSUM,EPISUM,POSITIVO) VALUES (?,?,?,?,?,?,?)");
    try {
      // The profit and loss account passes null for GRUPO2 because all its table rows are in group
      // "1", which is also why none of its accounts are debit-positive.
      createBalance(1, "Balance de Situación Abreviado", "ACTIVO", "PATRIMONIO NETO Y PASIVO", SITUACION);
      createBalance(2, "Cuenta de Pérdidas y Ganancias Abreviada", "PÉRDIDAS Y GANANCIAS", null, PERDIDAS_Y_GANANCIAS);

      // The inventory book prints the result of the year as one amount instead of its accounts.
      PreparedStatement stmt = prepareStatement("INSERT INTO PARINVEN (CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,1,'2','A-1.VII')");
      // This row refers to balance 1, group '2', epigraph 'A-1.VII', which createBalance(1, ...)
      // has just inserted, so it has to come after that call.
      stmt.executeUpdate();
      stmt.close();
    } finally {
      // The statements are released whether or not an insert fails; an exception still propagates
      // to the caller afterwards.
      close();
    }
  }

  /**
   * Every line is {grupo, epigrafe, padre, tipo, nombre, detalle}. Type A adds up the lines whose
   * PADRE is the epigraph; type C adds up the accounts listed in detalle; type F adds ("+") or
   * subtracts ("-") the epigraphs of the same group listed in detalle. In group 1 of the balance
   * sheet a debit balance is positive; everywhere else a credit balance is.
   */
  private void createBalance(int balance, String nombre, String grupo1, String grupo2, String[][] lineas) throws SQLException {
    // The header row is inserted before its lines, which then carry the same balance code.
    insertBalance.setObject(1, Integer.valueOf(balance));
    insertBalance.setObject(2, nombre);
    insertBalance.setObject(3, grupo1);
    insertBalance.setObject(4, grupo2);
    insertBalance.executeUpdate();

    // LINEA is the row's position in the table plus one, so lines print in array order: in
    // SITUACION "A" gets 1, "A.I" gets 2 and "T" of group 2 gets 44.
    for (int i = 0; i < lineas.length; i++) {
      String[] linea = lineas[i];
      insertEpigrafe.setObject(1, Integer.valueOf(balance));
      insertEpigrafe.setObject(2, linea[0]);
      insertEpigrafe.setObject(3, linea[1]);
      insertEpigrafe.setObject(4, linea[2]);
      insertEpigrafe.setObject(5, Integer.valueOf(i + 1));
      // Parameters 6 and 7 take the array's elements 4 and 3 in that order, because NOMBRE comes
      // before TIPO in the column list.
      insertEpigrafe.setObject(6, linea[4]);
      insertEpigrafe.setObject(7, linea[3]);
      insertEpigrafe.executeUpdate();

      // The tokenizer splits on whitespace; the empty detalle of type A rows yields no tokens.
      StringTokenizer detalle = new StringTokenizer(linea[5]);
      if (linea[3].equals("C")) {
        // Only balance 1, group "1" is debit-positive: e.g. "A.I" stores accounts 20, 280 and 290
        // with SDEUPOS true and SACRPOS false, while every group 2 line and every profit and loss
        // line gets the reverse.
        Boolean deudor = Boolean.valueOf(balance == 1 && linea[0].equals("1"));
        while (detalle.hasMoreTokens()) {
          insertCuenta.setObject(1, Integer.valueOf(balance));
          insertCuenta.setObject(2, linea[0]);
          insertCuenta.setObject(3, linea[1]);
          // Each token is stored as written, so "20 280 290" yields three separate BALEPICU rows.
          insertCuenta.setObject(4, detalle.nextToken());
          insertCuenta.setObject(5, deudor);
          insertCuenta.setObject(6, Boolean.valueOf(!deudor.booleanValue()));
          insertCuenta.executeUpdate();
        }
      } else if (linea[3].equals("F")) {
        while (detalle.hasMoreTokens()) {
          // The first character is the sign and the rest is the epigraph: "+A.1" gives EPISUM
          // "A.1" with POSITIVO true. Any first character other than '+' makes the term subtract.
          String sumando = detalle.nextToken();
          insertSuma.setObject(1, Integer.valueOf(balance));
          insertSuma.setObject(2, linea[0]);
          insertSuma.setObject(3, linea[1]);
          insertSuma.setObject(4, Integer.valueOf(balance));
          insertSuma.setObject(5, linea[0]);
          insertSuma.setObject(6, sumando.substring(1));
          insertSuma.setObject(7, Boolean.valueOf(sumando.charAt(0) == '+'));
          insertSuma.executeUpdate();
        }
      }
    }
  }

  @Override
  public void close() throws SQLException {
    // Each field is nulled after closing so the object keeps no reference to a released statement
    // between runs.
    close(insertBalance);
    insertBalance = null;
    close(insertEpigrafe);
    insertEpigrafe = null;
    close(insertCuenta);
    insertCuenta = null;
    close(insertSuma);
    insertSuma = null;
  }

  /** Every account of groups 1 to 9 is in exactly one line, so both totals always agree. */
  private static final String[][] SITUACION = {
    {"1", "A", null, "A", "A) ACTIVO NO CORRIENTE", ""},
    {"1", "A.I", "A", "C", "I. Inmovilizado intangible", "20 280 290"},
    {"1", "A.II", "A", "C", "II. Inmovilizado material", "21 23 281 291"},
    {"1", "A.III", "A", "C", "III. Inversiones inmobiliarias", "22 282 292"},
    {"1", "A.IV", "A", "C", "IV. Inversiones en empresas del grupo y asociadas a largo plazo", "24 293 294 295"},
    {"1", "A.V", "A", "C", "V. Inversiones financieras a largo plazo", "25 26 297 298"},
    {"1", "A.VI", "A", "C", "VI. Activos por impuesto diferido", "474"},
    {"1", "B", null, "A", "B) ACTIVO CORRIENTE", ""},
    {"1", "B.I", "B", "C", "I. Activos no corrientes mantenidos para la venta", "580 581 582 583 584 599"},
    {"1", "B.II", "B", "C", "II. Existencias", "3 407"},
    {"1", "B.III", "B", "C", "III. Deudores comerciales y otras cuentas a cobrar", "430 431 432 433 434 435 436 437 44 460 470 471 472 473 490 493 558"},
    {"1", "B.IV", "B", "C", "IV. Inversiones en empresas del grupo y asociadas a corto plazo", "53 552 593 594 595"},
    {"1", "B.V", "B", "C", "V. Inversiones financieras a corto plazo", "54 556 559 565 566 597 598"},
    {"1", "B.VI", "B", "C", "VI. Periodificaciones a corto plazo", "480 567"},
    {"1", "B.VII", "B", "C", "VII. Efectivo y otros activos líquidos equivalentes", "57"},
    {"1", "T", null, "F", "TOTAL ACTIVO (A + B)", "+A +B"},
    {"2", "A", null, "A", "A) PATRIMONIO NETO", ""},
    {"2", "A-1", "A", "A", "A-1) Fondos propios", ""},
    {"2", "A-1.I", "A-1", "C", "I. Capital", "100 101 102 103 104 19"},
    {"2", "A-1.II", "A-1", "C", "II. Prima de emisión", "110"},
    {"2", "A-1.III", "A-1", "C", "III. Reservas", "112 113 114 115 119"},
    {"2", "A-1.IV", "A-1", "C", "IV. (Acciones y participaciones en patrimonio propias)", "108 109"},
    {"2", "A-1.V", "A-1", "C", "V. Resultados de ejercicios anteriores", "120 121"},
    {"2", "A-1.VI", "A-1", "C", "VI. Otras aportaciones de socios", "118"},
    {"2", "A-1.VII", "A-1", "C", "VII. Resultado del ejercicio", "129 6 7"},
    {"2", "A-1.VIII", "A-1", "C", "VIII. (Dividendo a cuenta)", "557"},
    {"2", "A-1.IX", "A-1", "C", "IX. Otros instrumentos de patrimonio neto", "111"},
    {"2", "A-2", "A", "C", "A-2) Ajustes por cambios de valor", "133 134 135 136 137 8 9"},
    {"2", "A-3", "A", "C", "A-3) Subvenciones, donaciones y legados recibidos", "130 131 132"},
    {"2", "B", null, "A", "B) PASIVO NO CORRIENTE", ""},
    {"2", "B.I", "B", "C", "I. Provisiones a largo plazo", "14"},
    {"2", "B.II", "B", "C", "II. Deudas a largo plazo", "15 17 180 185 189"},
    {"2", "B.III", "B", "C", "III. Deudas con empresas del grupo y asociadas a largo plazo", "16"},
    {"2", "B.IV", "B", "C", "IV. Pasivos por impuesto diferido", "479"},
    {"2", "B.V", "B", "C", "V. Periodificaciones a largo plazo", "181"},
    {"2", "C", null, "A", "C) PASIVO CORRIENTE", ""},
    {"2", "C.I", "C", "C", "I. Pasivos vinculados con activos no corrientes mantenidos para la venta", "585 586 587 588 589"},
    {"2", "C.II", "C", "C", "II. Provisiones a corto plazo", "499 529"},
    {"2", "C.III", "C", "C", "III. Deudas a corto plazo", "50 520 521 522 523 524 525 526 527 528 550 551 553 554 555 560 561 569"},
    {"2", "C.IV", "C", "C", "IV. Deudas con empresas del grupo y asociadas a corto plazo", "51"},
    {"2", "C.V", "C", "C", "V. Acreedores comerciales y otras cuentas a pagar", "400 401 403 404 405 406 41 438 465 466 475 476 477"},
    {"2", "C.VI", "C", "C", "VI. Periodificaciones a corto plazo", "485 568"},
    {"2", "T", null, "F", "TOTAL PATRIMONIO NETO Y PASIVO (A + B + C)", "+A +B +C"},
  };

  /** Every account of groups 6 and 7 is in exactly one line. */
  private static final String[][] PERDIDAS_Y_GANANCIAS = {
    {"1", "01", null, "C", "1. Importe neto de la cifra de negocios", "700 701 702 703 704 705 706 708 709"},
    {"1", "02", null, "C", "2. Variación de existencias de productos terminados y en curso de fabricación", "71"},
    {"1", "03", null, "C", "3. Trabajos realizados por la empresa para su activo", "73"},
    {"1", "04", null, "C", "4. Aprovisionamientos", "600 601 602 606 607 608 609 61 693 793"},
    {"1", "05", null, "C", "5. Otros ingresos de explotación", "740 747 75"},
    {"1", "06", null, "C", "6. Gastos de personal", "64"},
    {"1", "07", null, "C", "7. Otros gastos de explotación", "62 631 634 636 639 65 694 695 794"},
    {"1", "08", null, "C", "8. Amortización del inmovilizado", "68"},
    {"1", "09", null, "C", "9. Imputación de subvenciones de inmovilizado no financiero y otras", "746"},
    {"1", "10", null, "C", "10. Excesos de provisiones", "795"},
    {"1", "11", null, "C", "11. Deterioro y resultado por enajenaciones del inmovilizado", "670 671 672 690 691 692 770 771 772 774 790 791 792"},
    {"1", "12", null, "C", "12. Otros resultados", "678 778"},
    {"1", "A.1", null, "F", "A.1) RESULTADO DE EXPLOTACIÓN (1 a 12)", "+01 +02 +03 +04 +05 +06 +07 +08 +09 +10 +11 +12"},
    {"1", "13", null, "C", "13. Ingresos financieros", "760 761 762 767 769"},
    {"1", "14", null, "C", "14. Gastos financieros", "660 661 662 664 665 669"},
    {"1", "15", null, "C", "15. Variación de valor razonable en instrumentos financieros", "663 763"},
    {"1", "16", null, "C", "16. Diferencias de cambio", "668 768"},
    {"1", "17", null, "C", "17. Deterioro y resultado por enajenaciones de instrumentos financieros", "666 667 673 675 696 697 698 699 766 773 775 796 797 798 799"},
    {"1", "A.2", null, "F", "A.2) RESULTADO FINANCIERO (13 a 17)", "+13 +14 +15 +16 +17"},
    {"1", "A.3", null, "F", "A.3) RESULTADO ANTES DE IMPUESTOS (A.1 + A.2)", "+A.1 +A.2"},
    {"1", "18", null, "C", "18. Impuestos sobre beneficios", "630 633 638"},
    {"1", "A.4", null, "F", "A.4) RESULTADO DEL EJERCICIO (A.3 + 18)", "+A.3 +18"},
  };
}
