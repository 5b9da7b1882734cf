package app.ui;

class AccountKeyUpdater extends BackgroundTask {

   final VatRepPage owner;


   AccountKeyUpdater(VatRepPage owner, MessageHandler appCtx) {
      super(appCtx);
      this.owner = owner;
   }


   /**
    * Runs only while the owner is editing. The key is "month.block", so month 3 and block 12 give
    * "3.12". If either value is missing, the key is cleared to null.
    */
   @Override
   public void perform() {
      if (owner.isEditing()) {
         Object accountMonth = owner.parent.accountMonthField.get();
         Object accountBlock = owner.parent.accountBlockField.get();
         String accountKey = null;

         if (accountMonth != null && accountBlock != null) {
            StringBuilder key = new StringBuilder(9);
            key.append(accountMonth);
            key.append('.');
            key.append(accountBlock);
            accountKey = key.toString();
         }

         owner.accountKeyField.set(accountKey);
      }
   }

}
