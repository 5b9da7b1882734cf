/*
 * Action that holds the company parameters and creates its ChequeChargesPanel, which reads both
 * back through this window.
 */
package app.ui;


public class ChequeChargesWindow extends DbAction
{
  AccountingParams company;
  ChequeChargesPanel panel;


  public ChequeChargesWindow(Application ownerApp, AccountingParams company)
  {
    super(ownerApp,"Cargos Cheques y Pagar\u00E9s");
    this.company= company;
    panel= new ChequeChargesPanel(this);
  }
}
