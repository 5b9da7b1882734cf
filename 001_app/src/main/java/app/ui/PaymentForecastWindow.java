/*
 * Report window for payment forecasts: builds its parameter form on construction and returns a
 * forecast runner per run; both read settings for the bank code width.
 */
package app.ui;

public class PaymentForecastWindow extends ReportBase {
   AccountingParams settings;

   public PaymentForecastWindow(Application application, AccountingParams settings) {
      super(application, "Listado de Previsiones de Pagos");
      this.settings = settings;
      new ForecastParamsPanel(this);
   }

   public ReportThread createRunner(Row formData) {
      return new ForecastReportFactory(this, formData);
   }
}
