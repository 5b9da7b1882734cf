/*
 * Read-only text field that shows the word for a management type code rather than the code itself.
 */
package app.ui;

class ManagementTypeLabel extends CodeTextField
{
   final CollectionsPanel p;
   
   ManagementTypeLabel(CollectionsPanel p, int columns)
   {
      super(columns);
      this.p = p;
   }
   
   @Override
   public void set(Object codigo)
   {
      // null shows "Caja", matching how applySelection stores Caja as GESTIPO=NULL. B, R and A map
      // to their names, and any other code shows question marks. The text goes through
      // p.managementTypeLabel, which CollectionsPanel sets to this same instance.
      if (codigo == null)
         p.managementTypeLabel.setText("Caja");
      else if (codigo.equals("B"))
         p.managementTypeLabel.setText("Banco");
      else if (codigo.equals("R"))
         p.managementTypeLabel.setText("Cobrador");
      else if (codigo.equals("A"))
         p.managementTypeLabel.setText("Reembolso");
      else
         p.managementTypeLabel.setText("?????????");
   }
}
