/*
 * Holds both lock-date fields and the session. Constructing it builds the VatLockView that binds
 * and shows them.
 */
package app.ui;

public class VatLockDialog extends DbAction
{
   DateField previousLockDate = new DateField();
   DateField lockDate = new DateField();
   AccountingParams session;

   public VatLockDialog (Application f, AccountingParams session)
   {
      super (f, "Bloqueo de IVA");
      this.session = session;
      new VatLockView (this);
   }
}
