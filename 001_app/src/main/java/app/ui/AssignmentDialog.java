/*
 * Dialog that assigns the collections selected in the assignment grid to a management contact,
 * either a collector ("R") or a refund ("A"). It binds the type and code, checks that the pair
 * exists in CONTACTOS, and requires a code. calculateTask passes the CODIGO of each selected row
 * to the COBROS_ASIGNAR procedure. init then asks the panel to reload its grid. The panel creates
 * one instance and reuses it, and showCentered clears the fields before each showing.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class AssignmentDialog extends DbDialog
{   
   private ChoiceGroup typeCombo = new ChoiceGroup(false);
   private CodeTextField codeField, nameField;
   
   final CollectionAssignmentDialog module;
   
   AssignmentDialog(CollectionAssignmentDialog module)
   {
      super(module.getSession(), "Asignación Cobros");
      this.module = module;
      
      // The code field's width follows the context's summary level, the same width used for
      // contact codes in CollectionsPanel.
      codeField = new IntegerField(module.context.getSummaryLevel());
      nameField = new CodeTextField(40);
      
      initTypeCombo();
      bindValues();
      buildLayout();
   }
   
   private void initTypeCombo()
   {
      // finishInit is called before the two items are added.
      typeCombo.finishInit();
      typeCombo.addItem("Cobrador", "R");
      typeCombo.addItem("Reembolso", "A");
   }
   
   private void bindValues()
   {
      Row r = getValues();
      r.addColumn("GESTIPO", typeCombo);
      r.addColumn("GESCODIGO", codeField);
      
      Row cc = new Row();
      cc.addColumn("TIPO", typeCombo);
      cc.addColumn("CODIGO", codeField);
      cc.addColumn("NOMBREF", nameField);
      // The TIPO and CODIGO pair must match a CONTACTOS row. NOMBREF shows that contact's name
      // next to the code.
      showErrorWithOption("TIPO,CODIGO", cc, "CONTACTOS", "Gestión");
      showWarning("CODIGO", cc, "ContactosPorTipo");
      addRequiredCheck(codeField, "Gestión");
   }
   
   private void buildLayout()
   {
      GridFormPanel p = new GridFormPanel();
      p.setBorder(new LabeledBorder());
      p.addLabeledRow("Tipo Gestión:", typeCombo);
      p.addLabeledPair("Gestión:", codeField, nameField);
      getContentPane().add(p);
   }
   
   @Override
   public void showCentered()
   {
      // If clearing fails, the error is logged and the dialog is still shown with whatever values
      // it held.
      try {clearAll();}
      catch (SQLException e) {logError(e);}
      
      super.showCentered();
   }

   @Override
   public void init() throws SQLException
   {
      super.init();
      module.assignmentPanel.refreshAfterAssign();
   }

   @Override
   public void calculateTask() throws SQLException
   {
      // Reads the selections of the panel's grid, not of anything owned by this dialog, so the
      // dialog only works while that grid exists.
      ArrayList availables = module.assignmentPanel.collectionsGrid.getSelections();
      XArray xa = new XArray(availables.size());
      for (Row r : (ArrayList<Row>)availables)
         xa.add(r.getValueByName("CODIGO"));

      PreparedStatement ps = getConnection().prepareStatement(
         "CALL COBROS_ASIGNAR (?,?,?)");
      // k numbers the three placeholders in order: type, code and the array of collection codes.
      int k = 1;
      try
      {
         ps.setObject(k++, typeCombo.get());
         ps.setObject(k++, codeField.get());
         ps.setObject(k++, xa);
         ps.executeUpdate();
      }
      finally
      {
         // Runs even when a setter or executeUpdate throws, so the statement is closed before the
         // exception propagates.
         ps.close();
      }
   }
}
