package app.ui;

import apl.cont.call.CTES;

class DuaFieldsUpdater extends BackgroundTask {

   final SupportedVatDetailForm owner;


   DuaFieldsUpdater(SupportedVatDetailForm owner, MessageHandler appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   /**
    * Retention base, percent and amount are enabled only when a tax type is set. Without one, for a
    * new invoice or in edit mode (a stored one reached by its typed key is not), they are reset to
    * zero.
    */
   @Override
   public void perform() {
      boolean withType = owner.taxTypeList.get() != null;
      owner.setComponentEnabled(owner.retentionBase, withType);
      owner.setComponentEnabled(owner.retentionPercent, withType);
      owner.setComponentEnabled(owner.retentionAmount, withType);
      if (!withType && (owner.isNewRecord() || owner.isEditing())) {
         owner.retentionBase.set((Object)CTES.CERO);
         owner.retentionPercent.set((Object)CTES.CERO);
         owner.retentionAmount.set((Object)CTES.CERO);
      }
   }

}
