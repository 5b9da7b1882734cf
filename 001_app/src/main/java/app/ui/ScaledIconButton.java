/*
 * Icon button whose image grows to 4/3 size when big icons are preferred, with results cached in a
 * static map shared by all buttons. It holds at most one action listener, set through
 * setActionListener, and starts disabled until a listener is set. Under the macOS system look and
 * feel it draws its own rounded gradient background with a RoundBorder, and PressStateListener
 * drives the pressed state.
 */
package app.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import lib.util.PlatformUtil;

public class ScaledIconButton extends DebouncedButton {
   private ActionListener listener;
   /**
    * Written by PressStateListener and read by paintComponent.
    */
   boolean pressed;
   /**
    * The PressStateListener that got the latest press, across all buttons.
    */
   static Object lastPressed;
   /**
    * Maps original icons to their scaled copies; access is guarded by synchronizing on the map.
    */
   private static final HashMap scaledIcons = new HashMap();

   public ScaledIconButton(ImageIcon icon) {
      super(scaleIcon(icon));
      this.setEnabled(false);
      this.setFocusable(false);
      this.listener = null;
      int iconHeight = icon.getIconHeight();
      // Uses the unscaled icon height: a 16-pixel icon gives inset 0, then 1, at font size 12, and
      // 16 - 8 = 8, then 2, at font size 24.
      int inset = iconHeight - iconHeight * 12 / PreferencesDialog.getFontSize();
      inset /= 4;
      if (inset == 0) {
         inset = 1;
      }

      // The cross-platform and other looks pad through margins. The macOS system look instead uses
      // RoundBorder insets and the custom mouse handling.
      if (UiHelper.isCrossPlatformLookAndFeel()) {
         this.setMargin(new Insets(inset, inset + 1, inset, inset + 2));
      } else if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel()) {
         super.setBorder(new RoundBorder(inset + 3, inset + 4, inset + 3, inset + 5));
         this.installMouseHandler();
      } else {
         this.setMargin(new Insets(inset + 1, inset + 2, inset + 1, inset + 2));
      }

   }

   private static ImageIcon scaleIcon(ImageIcon icon) {
      if (!PreferencesDialog.isBigIcons()) {
         return icon;
      } else {
         synchronized(scaledIcons) {
            ImageIcon cached = (ImageIcon)scaledIcons.get(icon);
            if (cached != null) {
               return cached;
            } else {
               int width = icon.getIconWidth();
               int height = icon.getIconHeight();
               // Integer arithmetic: 16 × 16 becomes 64 / 3 = 21 × 21.
               int scaledWidth = width * 4 / 3;
               int scaledHeight = height * 4 / 3;
               ImageIcon scaled;
               // Icons that can rescale themselves do so; others get a resampled copy of their
               // image.
               if (icon instanceof ScalableIcon) {
                  scaled = ((ScalableIcon)icon).scaled(scaledWidth, scaledHeight);
               } else {
                  scaled = new ImageIcon(icon.getImage().getScaledInstance(scaledWidth, scaledHeight, 4));
               }

               // The scaled icon maps to itself so it is not scaled again
               scaledIcons.put(icon, scaled);
               scaledIcons.put(scaled, scaled);
               return scaled;
            }
         }
      }
   }

   @Override
   public void setIcon(Icon icon) {
      // Icons set later go through the same scaling; non-ImageIcon icons are kept as given.
      if (icon instanceof ImageIcon) {
         super.setIcon(scaleIcon((ImageIcon)icon));
      } else {
         super.setIcon(icon);
      }

   }

   @Override
   public void addActionListener(ActionListener listener) {
      // Listeners are only taken through setActionListener, so the button always knows its single
      // listener.
      throw new AssertionError();
   }

   @Override
   public void removeActionListener(ActionListener listener) {
      throw new AssertionError();
   }

   public void setActionListener(ActionListener listener) {
      this.setActionListenerEnabled(true, listener);
   }

   /**
    * Removes the current listener first. A null listener leaves the button disabled whatever
    * enabled says.
    */
   public void setActionListenerEnabled(boolean enabled, ActionListener listener) {
      if (this.listener != null) {
         super.removeActionListener(this.listener);
      }

      this.listener = listener;
      if (listener == null) {
         this.setEnabled(false);
      } else {
         super.addActionListener(listener);
         this.setEnabled(enabled);
      }

   }

   public void clearActionListener(ActionListener listener) {
      // Only the listener currently held can clear itself, so an old owner cannot remove a newer
      // listener.
      if (this.listener == listener) {
         super.removeActionListener(this.listener);
         this.listener = null;
         this.setEnabled(false);
      }

   }

   @Override
   public void doClick() {
      // The held listener is called directly with a null event, so it must accept null and no
      // press visuals are shown.
      if (this.isEnabled() && this.listener != null) {
         this.listener.actionPerformed(null);
      }

   }

   @Override
   public void paintComponent(Graphics graphics) {
      // The gradient fades from mostly opaque white to nearly clear, or between the two greys
      // while pressed, and the default painting is drawn over it. The size is reduced by one so
      // the rounded edge stays inside the bounds.
      if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel()) {
         Color top = this.pressed ? UiHelper.borderGrey : new Color(255, 255, 255, 200);
         Color bottom = this.pressed ? UiHelper.lightGrey : new Color(255, 255, 255, 16);
         int width = this.getWidth() - 1;
         int height = this.getHeight() - 1;
         GradientPaint paint = new GradientPaint(0.0F, 0.0F, top, 0.0F, (float)height, bottom);
         Graphics2D g2 = (Graphics2D)graphics;
         g2.setPaint(paint);
         g2.fill(new RoundRectangle2D.Double(0.0D, 0.0D, (double)width, (double)height, 8.0D, 8.0D));
         g2.setPaint(Color.black);
      }

      super.paintComponent(graphics);
   }

   private void installMouseHandler() {
      this.addMouseListener(new PressStateListener(this));
   }
}
