/*
 * Action for VAT renumbering that holds the company parameters and the year field its dialog and
 * task share.
 */
package app.ui;


public class RenumberVatWindow extends DbAction
{
  AccountingParams company;
  IntegerField year= new IntegerField(4);


  public RenumberVatWindow(Application ownerApp, AccountingParams company)
  {
    super(ownerApp,"Renumerador IVA Soportado");
    this.company= company;
    new RenumberVatDialog(this);
  }
}
