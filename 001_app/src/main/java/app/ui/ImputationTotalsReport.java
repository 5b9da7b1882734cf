/*
 * Entry point for the imputation totals listing: builds its parameter form and, for each run, an
 * ImputationTotalsData runner.
 */
package app.ui;

public class ImputationTotalsReport extends ReportBase
{
  AccountingParams config;
  public ImputationTotalsReport(Application owner, AccountingParams config)
  {
    super(owner, "Listado de Sumas de Imputaciones");
    this.config = config;
    new ImputationTotalsForm(this);
  }
  @Override
  public ReportThread createRunner(Row args)
  {
    return new ImputationTotalsData(this, args);
  }
}
