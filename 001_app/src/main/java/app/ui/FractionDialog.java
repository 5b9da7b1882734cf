/*
 * Splits one collection into a fraction through the COBRO_FRACCIONAR procedure. setCollection must
 * come first: it stores the collection code that calculateTask sends, shows the original amount,
 * clears the fraction and opens the dialog. The fraction is required and is checked by
 * FractionValidator against the original amount. After the split, init tells the search panel to
 * reset its total and reload the browse.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

class FractionDialog extends DbDialog
{
   final CollectionExecutionWindow owner;

   private Integer collectionCode;

   DecimalField originalAmountField = new DecimalField(9, 2);
   DecimalField fractionField = new DecimalField(9, 2);

   FractionDialog(CollectionExecutionWindow o)
   {
      super(o.getSession(), "Realizaci\u00f3n de Cobros - Fracci\u00f3n");
      this.owner = o;

      getValues().addColumn("FRACCION", fractionField);

      GridFormPanel innerPanel = new GridFormPanel();
      innerPanel.setBorder(new LabeledBorder());
      innerPanel.addLabeledRow("Importe:", originalAmountField);
      innerPanel.addLabeledIcon("Fracci\u00f3n:",
			  fractionField, Icons.acceptIcon);
      getContentPane().add(innerPanel);

      originalAmountField.setEnabled(false);

      // Pressing Enter in the fraction field triggers the dialog's accept.
      addEnterKeyListener((JComponent) fractionField);
      addRequiredCheck(fractionField, "Fracci\u00f3n");

      showResult(new FractionValidator(this, this, owner));
   }

   /**
    * The amount is the rounded IMPORTE times CAMBIO computed by CollectionSearchPanel.showMenu.
    */
   void setCollection(Integer code, BigDecimal amount)
   {
      this.collectionCode = code;
      originalAmountField.setDecimal(amount);
      fractionField.setDecimal(null);
      showCentered();
   }

   @Override
   public void init()
   throws SQLException
   {
      super.init();
      owner.searchPanel.resetRealization();
   }

   @Override
   public void calculateTask()
   throws SQLException
   {
      // The parameters are the collection code and the fraction, in that order.
      PreparedStatement s = getConnection().prepareStatement
	 ("CALL COBRO_FRACCIONAR (?,?)");
      try
      {
         s.setObject(1, collectionCode);
         s.setObject(2, fractionField.get());
         s.executeUpdate();
      }
      finally
      {
         s.close();
      }
   }
}
