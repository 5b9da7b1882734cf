/*
 * Child form listing the amount lines of an IVAREPLIN record. Each line has a number, a
 * description and an amount, is keyed by year, series, number and line, and is linked to the
 * owner's repPage record. The constructor binds the columns first and builds the grid second.
 * createPanel places the grid beside the edit fields in a split pane, and save refuses an amount
 * that has no description.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class LineAmountsForm extends TableLookupForm {

   private IntegerField lineNumber = new IntegerField(4);
   private MultiLineTextPanel descriptionField = new MultiLineTextPanel(2, 2);
   private DecimalField amountField = new DecimalField(9, 2);
   final VatBookPanel owner;


   LineAmountsForm(VatBookPanel owner) {
      super(owner, "IVAREPLIN", "Importes");
      this.owner = owner;
      buildColumns();
      configureColumns();
   }


   private void buildColumns() {
      Row columns = getRecord();
      // ANYO, SERIE and NUMERO are bound to no input component, so the user never edits them here.
      // Only IMPORTE, LINEA and DESCRIP have fields.
      columns.addColumn("ANYO");
      columns.addColumn("SERIE");
      columns.addColumn("NUMERO");
      columns.addColumn("IMPORTE", amountField);
      columns.addColumn("LINEA", lineNumber);
      columns.addColumn("DESCRIP", descriptionField);
      setKeyColumns("ANYO,SERIE,NUMERO,LINEA");
      linkParent(owner.repPage);
   }


   private void configureColumns() {
      BrowsePanel grid = createTable(9);
      grid.addField("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
      grid.addColumn("DESCRIP");
      // DESCRIP is added as a plain column first. The wide lookup then shows it through
      // DescriptionFormatter, which reads that column from each row.
      grid.addWideLookupField("Descripción", 40, new DescriptionFormatter(this));
      grid.addRangeField("IMPORTE", "Importe", 9, 2);
   }


   @Override
   public void save() throws SQLException {
      // Only an amount without a description is refused, and this happens before super.save()
      // writes anything. A description with no amount passes, and so does a line with neither.
      if (descriptionField.get() == null && amountField.get() != null) {
         throw new SQLException("No se puede guardar un importe sin su descripción.");
      }

      super.save();
   }


   final JComponent createPanel() {
      FormPanel amountForm = new FormPanel();
      amountForm.setBorder(new LabeledBorder());

      amountForm.addLabeledField("Línea:", lineNumber);
      amountForm.addLabeledField("  Importe:", amountField);

      JPanel descriptionPanel = new JPanel(new BorderLayout());
      descriptionPanel.add(new JLabel(" Descripción:"), "North");
      descriptionPanel.add(descriptionField, "Center");

      JPanel rightPanel = new JPanel(new BorderLayout());
      rightPanel.add(amountForm, "North");
      rightPanel.add(descriptionPanel, "Center");

      SplitPane splitPane = new SplitPane(true, getTable(), rightPanel);
      splitPane.setResizeWeight(1.0);
      return splitPane;
   }

}
