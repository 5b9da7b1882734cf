/*
 * Combo box whose items pair a display string with a separate value, read and written through get
 * and set. An unmodified Space opens the popup, while Down, Up and Enter become posted Tab or
 * Shift+Tab events when their navigation flag is on. Validators added with addValidator run when
 * focus leaves, through the shared ComboInputVerifier, and on Enter, through the shared
 * ComboBoxEnterValidator. Enter then moves focus if they pass.
 */
package app.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

import lib.util.ValueEquality;
import lib.util.XArray;

public class KeyboardComboBox extends JComboBox implements ToggleListener, lib.util.Holder
{
 protected boolean enterNavigates = true;
 protected boolean arrowNavigates = true;

 private boolean popupBusy = false;
 private LinkedList validators;
 /**
  * Holds one value per item, in item order, so an item's index also indexes its value.
  */
 private XArray values;

 public KeyboardComboBox()
  {
   setInputVerifier(valueVerifier);
    values = new XArray();
   addKeyListener(enterKeyListener);
  }

 public void addValueItem(String display, Object value)
  {
   appendItem(display, value);
  }

 public Component add(String name, Component comp)
  {
   // A null component adds a text item with a null value instead of a child component.
   if (comp == null)
       appendItem(name, null);
   else
       super.add(name, comp);

   return comp;
  }

 private void appendItem(String name, Object comp)
  {
   addItem(name);
   values.add(comp);

   // The first item added becomes selected, so get has a value as soon as the box is not empty.
   if (values.size() == 1)
       setSelectedIndex(0);
  }

 public void onToggle(boolean enterNavigates)
  {
   this.enterNavigates = enterNavigates;
  }

 public void onState(boolean arrowNavigates)
  {
   this.arrowNavigates = arrowNavigates;
  }

 protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  {
   // Keys go to the default bindings while the popup is open or a modifier is held, so navigation
   // inside the popup keeps working.
   if (isPopupVisible() || (e.getModifiers() != 0))
       return super.processKeyBinding(ks, e, condition, pressed);
   else
    {
     EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

     switch (e.getKeyCode())
      {
       case KeyEvent.VK_SPACE:
        setPopupVisible(true);
        break;

       case KeyEvent.VK_DOWN:
        if (arrowNavigates)
            queue.postEvent(new KeyEvent((Component) e.getSource(), e.getID(), e.getWhen(), 0, KeyEvent.VK_TAB, e.getKeyChar()));
        // Returning the flag reports the key as handled; when the flag is off, false is returned
        // and the default binding is not run.
        return arrowNavigates;

       case KeyEvent.VK_UP:
        if (arrowNavigates)
            queue.postEvent(new KeyEvent((Component) e.getSource(), e.getID(), e.getWhen(), KeyEvent.SHIFT_MASK, KeyEvent.VK_TAB, e.getKeyChar()));
        return arrowNavigates;

       case KeyEvent.VK_ENTER:

        if (enterNavigates)
            queue.postEvent(new KeyEvent((Component) e.getSource(), e.getID(), e.getWhen(), 0, KeyEvent.VK_TAB, e.getKeyChar()));
        return enterNavigates;

       default:
        return super.processKeyBinding(ks, e, condition, pressed);
      }

     return true;
    }
  }

 public Object get()
  {
   return values.get(getSelectedIndex());
  }

 public void set(Object value)
  {
   // Example: with values null, A and B and with A selected, set(B) selects index 2, set(null)
   // selects index 0, and set(C) throws AssertionError.
   if (ValueEquality.equalValues(get(), value))
       return;

   for (int loop = 0; loop < values.size(); loop++)
       if (ValueEquality.equalValues(values.get(loop), value))
        {
         setSelectedIndex(loop);
         return;
        }

   if (value != null)
       throw new AssertionError();

   setSelectedIndex(0);
  }

 public void addValidator(FieldVerifier verifier)
  {
   if (validators == null)
       validators = new LinkedList();

   validators.add(verifier);
  }

 private static final InputVerifier valueVerifier = new ComboInputVerifier();

 public boolean validateFocusLeave(boolean isEnterKey)
  {
   // popupBusy is set while validators run, so a nested call made during validation skips them and
   // returns true.
   if ((validators != null) && !popupBusy)
    {
     try
      {
       popupBusy = true;

       for (Iterator iter = validators.iterator(); iter.hasNext();)
           if (!((FieldVerifier)iter.next()).verify(isEnterKey))
               return false;
      }

     finally
      {
       popupBusy = false;
      }
    }

   if (isEnterKey && enterNavigates && UiHelper.wasFocused(this))
       transferFocus();

   return true;
  }

 private static final KeyListener enterKeyListener = new ComboBoxEnterValidator();
}
