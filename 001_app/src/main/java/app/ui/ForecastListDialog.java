/*
 * Window for payment forecasts. The constructor stores the accounting parameters and then builds a
 * ForecastForm, which adds its own panel to this window; buildForecastQuery builds the matching
 * lookup list over PAGOSPREV.
 */
package app.ui;

public class ForecastListDialog extends FormWindow {

   public ForecastListDialog(final Application application, final AccountingParams model) {
      super(application);
      setResizable(true);
      this.model = model;
      new ForecastForm(this);
   }

   public static LookupDialog buildForecastQuery(final Application application) {
      final LookupDialog query = new LookupDialog(application, "Previsiones de Pagos", "PAGOSPREV", "CODIGO");
      query.addColumn("CODIGO", " C\u00f3digo ", 6, "CODIGO");
      query.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
      query.setKey("TIPO");
      // The Tipo column is computed by PeriodTypeRenderer from each row's TIPO code, for example
      // "M" is shown as Mes.
      query.addColumnWithFormat("Tipo", 4, new PeriodTypeRenderer());
      query.addNumericColumn("PERIODO", " Prdo. ", 4);
      query.addColumnLabel("FECHAINI", "F. Inicio");
      query.addColumnLabeled("FECHAFIN", "F. Fin", "FECHAFIN,CODIGO");
      return query;
   }

   AccountingParams model;
}
