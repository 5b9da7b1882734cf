/*
 * Forwards each value set on it to the owner's vatToggle and receiptToggle instead of keeping the
 * value itself.
 */
package app.ui;

import lib.util.SimpleHolder;

class TipoChangeListener extends SimpleHolder {

   final SupportedVatDetailForm owner;


   TipoChangeListener(SupportedVatDetailForm owner) {
      this.owner = owner;
   }


   @Override
   public void set(Object newValue) {
      owner.vatToggle.set(newValue);
      owner.receiptToggle.set(newValue);
   }

}
