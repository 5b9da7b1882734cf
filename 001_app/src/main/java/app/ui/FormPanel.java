package app.ui;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** 
 * Form builder (see GridFormPanel) that can also lay out labelled fields side by side in one row,
 * placed in a grid row of its own.
 */
public class FormPanel extends GridFormPanel {

 /**
  * Alignment 0 is FlowLayout.LEFT, with no gaps; spacing comes only from borders.
  */
 private JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

 private static Border rowSpacing = new EmptyBorder(0, 4, 0, 0);

 static Border fieldBorder = new EmptyBorder(0, 2, 0, 0);

 public FormPanel() {
  super();
 }

 public FormPanel(Direction anchor) {
  super(anchor);
 }

 /**
  * The row of labelled fields takes a grid row of its own the first time it is used.
  */
 private JPanel rowPanel() {
  if (rowPanel.getParent() == null) {
   addComponentRow(rowPanel);
  }
  return rowPanel;
 }

 public void addRow(String label, JComponent c) {
  addRow(label, new JComponent[] { c });
 }

 public void addRow(String label, JComponent... c) {
  LabeledRow row = new LabeledRow(label, c);
  // Only rows after the first get a 4-pixel left gap, so the first row sits flush.
  if (rowPanel().getComponentCount() > 0) {
   row.setBorder(rowSpacing);
  }
  rowPanel.add(row);
 }

 public void addSpacer(int cols) {
  // Width comes from blank characters in the label font. Zero gives an empty label, and a negative
  // count throws here.
  StringBuilder b = new StringBuilder(cols);
  for (int i = 0; i < cols; i++) {
   b.append(' ');
  }
  JLabel l = new JLabel(b.toString());
  l.setBorder(FormPanel.fieldBorder);
  rowPanel().add(l);
 }

 public void addSpacer() {
  addSpacer(1);
 }

}
