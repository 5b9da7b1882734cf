/*
 * Check box that passes its key events through UiHelper focus handling and exposes its state as a
 * Boolean through get and set. Change listeners from java packages are registered directly, while
 * all others share one CheckBoxChangeForwarder, so they hear only real changes of the selected
 * state.
 */
package app.ui;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

public class BoundCheckBox extends JCheckBox implements ToggleListener, lib.util.Holder
{
 protected boolean enterNavigates = true;
 protected boolean arrowNavigates = true;

 ArrayList externalListeners;
 boolean lastState = false;

 public BoundCheckBox()
  {
   init();
  }

  public BoundCheckBox(String title)
  {
   super(title);
   init();
  }

 private void init()
  {
   setBorder(new EmptyBorder(1, 0, 1, 2));
  }

 public void onToggle(boolean enterNavigates)
  {
   this.enterNavigates = enterNavigates;
  }

 public void onState(boolean arrowNavigates)
  {
   this.arrowNavigates = arrowNavigates;
  }

 protected void processKeyEvent(KeyEvent e)
  {
   // Exceptions from focus handling or default key processing are reported through
   // BaseFrame.printError instead of propagating.
   try
    {
     UiHelper.handleFocusKey(e, enterNavigates, arrowNavigates);

     if (e.isConsumed() == false)
         super.processKeyEvent(e);
    }

   catch (Throwable thrown)
    {
     BaseFrame.printError(this, thrown);
    }
  }

 public Object get()
  {
   return isSelected();
  }

 public void set(Object value)
  {
   // null or Boolean.FALSE clears the box; a non-Boolean value throws ClassCastException.
   setSelected(((value != null) && ((Boolean) value).booleanValue()));
  }

 public void addChangeListener(ChangeListener listener)
  {
   if (listener.getClass().getName().startsWith("java"))
       super.addChangeListener(listener);
   else
    {
     if (externalListeners == null)
       {
        externalListeners = new ArrayList();
        // The forwarder is registered only once, with the first external listener.
        super.addChangeListener(new CheckBoxChangeForwarder(this));
       }

     externalListeners.add(listener);
    }
  }
}
