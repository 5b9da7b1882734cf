/*
 * Fills an empty DUA register date once a DUA date is set, using the later of the invoice register
 * date and the DUA date. Because the test is strictly greater, equal dates give the DUA date.
 */
package app.ui;

import lib.util.XDate;

class DuaDateUpdater extends BackgroundTask {

   final SupportedVatDetailForm owner;


   DuaDateUpdater(SupportedVatDetailForm owner, MessageHandler appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   @Override
   public void perform() {
      XDate limitDate = owner.registerDate.getDate();
      XDate dateStart = owner.duaDate.getDate();
      if (dateStart != null && owner.duaRegisterDate.get() == null) {
         owner.duaRegisterDate.set((Object)(limitDate.compareTo(dateStart) > 0 ? limitDate : dateStart));
      }
   }

}
