/*
 * Mouse handler that keeps ScaledIconButton.pressed in step with the mouse, so paintComponent can
 * draw the pressed gradient. The static lastPressed, shared by all buttons, records which listener
 * saw the most recent press.
 */
package app.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class PressStateListener implements MouseListener {
   final ScaledIconButton button;

   PressStateListener(ScaledIconButton button) {
      this.button = button;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
   }

   @Override
   public void mousePressed(MouseEvent event) {
      ScaledIconButton.lastPressed = this;
      // A disabled button records the press but never shows as pressed.
      this.button.pressed = this.button.isEnabled();
      this.button.repaint();
   }

   @Override
   public void mouseReleased(MouseEvent event) {
      // Releasing or leaving the button always clears the pressed look.
      this.button.pressed = false;
      this.button.repaint();
   }

   @Override
   public void mouseEntered(MouseEvent event) {
      // Re-entering keeps the pressed look only for the button the press started on
      this.button.pressed = ScaledIconButton.lastPressed == this && this.button.isEnabled() && (event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
      this.button.repaint();
   }

   @Override
   public void mouseExited(MouseEvent event) {
      this.button.pressed = false;
      this.button.repaint();
   }
}
