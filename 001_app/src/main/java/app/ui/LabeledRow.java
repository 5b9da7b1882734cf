/*
 * Stacks a label above one component, or above a left-aligned row of several components separated
 * by small gaps.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class LabeledRow extends JPanel {

 public LabeledRow(String label, JComponent... c) {
  super(new BorderLayout());
  // An empty label becomes a space so the label line keeps its height.
  if (label.length() == 0) {
   label = " ";
  }
  add(new JLabel(label), BorderLayout.NORTH);
  if (c.length == 1) {
   add(c[0], BorderLayout.CENTER);
  } else {
   JPanel container = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
   container.add(c[0]);
   for (int i = 1; i < c.length; i++) {
    container.add(withBorder(c[i]));
   }
   add(container, BorderLayout.CENTER);
  }
 }

 private JComponent withBorder(JComponent c) {
  // Text fields keep their own border, while other components get the small left gap.
  if (!(c instanceof JTextField)) {
   c.setBorder(FormPanel.fieldBorder);
  }
  return c;
 }
}
