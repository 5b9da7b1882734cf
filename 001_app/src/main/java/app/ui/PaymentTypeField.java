/*
 * Shows a label instead of a management type code: null becomes "Caja", "B", "R" and "A" get their
 * labels, and anything else shows question marks. It writes through
 * owner.managementRealizationField, which CollectionSearchPanel sets to this field.
 */
package app.ui;

class PaymentTypeField extends CodeTextField
{
   final CollectionSearchPanel owner;

   PaymentTypeField(CollectionSearchPanel o, int size)
   {
      super(size);
      this.owner = o;
   }

   @Override
   public void set(Object src)
   {
      if (src == null)
	 owner.managementRealizationField.setText("Caja");
      else if (src.equals("B"))
	 owner.managementRealizationField.setText("Banco");
      else if (src.equals("R"))
	 owner.managementRealizationField.setText("Cobrador");
      else if (src.equals("A"))
	 owner.managementRealizationField.setText("Reembolso");
      else
	 owner.managementRealizationField.setText("?????????");
   }
}
