/*
 * Non-opaque border that draws a rounded outline with an 8-pixel arc in border grey over a light
 * grey copy one pixel lower. Its insets are fixed when it is built.
 */
package app.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

class RoundBorder implements Border {
   private Insets insets;

   RoundBorder(int top, int left, int bottom, int right) {
      this.insets = new Insets(top, left, bottom, right);
   }

   @Override
   public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
      Graphics2D g2 = (Graphics2D)graphics;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics.setColor(UiHelper.lightGrey);
      // The light copy is drawn first, so the darker outline drawn after it stays on top. Width
      // and height are reduced by 2 to leave room for the offset copy.
      graphics.drawRoundRect(x, y + 1, width - 2, height - 2, 8, 8);
      graphics.setColor(UiHelper.borderGrey);
      graphics.drawRoundRect(x, y, width - 2, height - 2, 8, 8);
   }

   @Override
   public Insets getBorderInsets(Component component) {
      // Every call returns the same Insets object.
      return this.insets;
   }

   @Override
   public boolean isBorderOpaque() {
      return false;
   }
}
