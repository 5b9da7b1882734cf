/*
 * Opens the amortization-type editor with account widths taken from the company's movement level.
 * It also builds lookup tables for types, marking material ones with X, and for methods, hiding
 * method 0.
 */
package app.ui;

public class AmortizationPlan extends FormWindow {

  int decimals;

  public AmortizationPlan(Application app, AccountingParams em) {
    super(app);
    this.decimals = em.getMovementLevel();
    new AmortTypeEditor(this);
  }

  public static LookupDialog buildTypesTable(Application app) {
    LookupDialog rep = new LookupDialog(app, "Tipos de Amorizaciones", "AMORTIP", 2, 40);
    rep.setKey("MATERIAL");
    rep.addColumnWithFormat("M", 1, new MaterialMarker());
    return rep;
  }
  public static LookupDialog buildMethodsTable(Application app) {
    LookupDialog rep = new LookupDialog(app, "Métodos de Amortización", "AMORMET", 1, 40);
    rep.setWhereClause("CODIGO<>0");
    return rep;
  }
}
