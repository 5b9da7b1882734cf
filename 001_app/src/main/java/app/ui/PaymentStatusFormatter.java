/*
 * Maps a payment row's PAGOS.SITUACION character to a status word: 0 gives Pendiente, 1 gives
 * Emitido and 2 gives Pagado. Any other character shows question marks.
 */
package app.ui;

import lib.util.Converter;

class PaymentStatusFormatter implements Converter {

   final SupportedVatForm owner;
   final VatPaymentsForm paymentsForm;


   PaymentStatusFormatter(VatPaymentsForm owner, SupportedVatForm form) {
      paymentsForm = owner;
      this.owner = form;
   }


   @Override
   public Object convert(Object obj) {
      switch (((Row)obj).getCharByName("PAGOS.SITUACION")) {
         case '0':
            return "Pendiente";
         case '1':
            return "Emitido";
         case '2':
            return "Pagado";
         default:
            return "?????????";
      }
   }

}
