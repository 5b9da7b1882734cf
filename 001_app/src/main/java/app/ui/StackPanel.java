/*
 * Lays components out in one column or one row, each added component taking the next grid cell and
 * stretching to fill it.
 */
package app.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class StackPanel extends JPanel {

 private boolean vertical;

 public StackPanel(boolean vertical) {
  super(new GridBagLayout());
  this.vertical = vertical;
 }

 /**
  * Weight sets the share of spare space along the stacking axis; with weights 0 and 2, the second
  * component takes all the extra space.
  */
 @Override
 public Component add(Component c, int weight) {
  GridBagConstraints g = new GridBagConstraints();
  g.gridwidth = 1;
  g.gridheight = 1;
  g.fill = g.BOTH;
  if (vertical) {
   g.gridx = 0;
   g.gridy = getComponentCount();
   g.weightx = 1.0;
   g.weighty = weight;
  } else {
   g.gridx = getComponentCount();
   g.gridy = 0;
   g.weightx = weight;
   g.weighty = 1.0;
  }
  ((GridBagLayout) getLayout()).setConstraints(c, g);
  return super.add(c);
 }

 @Override
 public Component add(Component c) {
  // Weight 0 keeps the preferred size along the stacking axis.
  return add(c, 0);
 }

}
