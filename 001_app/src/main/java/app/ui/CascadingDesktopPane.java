package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.border.MatteBorder;

public class CascadingDesktopPane extends JDesktopPane
{
 public CascadingDesktopPane()
  {
   setBorder(new MatteBorder(1, 0, 0, 0, Color.darkGray));
   setDesktopManager(new DragAwareDesktopManager(this));
   cascadeIndex = 0;
  }

 private int cascadeIndex;

 public Component add(Component component)
  {
   // Only hidden components are placed in the cascade; visible ones keep their location.
   if (!component.isVisible())
    {
     cascadeIndex++;
     // index runs 1 to 9, and the tenth add resets the counter. For example, the fifth hidden
     // frame goes to 2 + 21 * 5 = 107, and the tenth to 2.
     int index = cascadeIndex % 10;
     if (index == 0) cascadeIndex = 0;

     int x = 2 + 21 * index;
     int y = 2 + 21 * index;

     Dimension desktop = getSize();
     Dimension frame = component.getSize();

     // <x, y> is top-left corner of new frame.
     // we need to make sure all of the new frame is visible, if necessary by
     // changing <x, y>

     if (x + frame.width > desktop.width - 2)
      {
       x = desktop.width - frame.width - 2;

       // A frame larger than the desktop is pinned at 2, leaving its far edge off the desktop.
       if (x < 2) x = 2;
      }

     if (y + frame.height > desktop.height - 2)
      {
       y = desktop.height - frame.height - 2;

       if (y < 2) y = 2;
      }

     component.setLocation(new Point(x, y));
    }

   super.add(component);
   return component;
  }
}
