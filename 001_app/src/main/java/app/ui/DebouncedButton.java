/*
 * Button that, when enterClicks is set, turns an Enter press into a click, or beeps instead if the
 * previous key event came within 40 ms. Other keys go through UiHelper focus handling. Clicks
 * requested while PlatformUtil reports the stdout worker thread are ignored.
 */
package app.ui;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolTip;

import lib.util.PlatformUtil;

public class DebouncedButton extends JButton
{
 private boolean enterClicks;

 public DebouncedButton(Icon image)
  {
   super(image);
  }

 public DebouncedButton(String label, boolean enterClicks)
  {
   super(label);
   this.enterClicks = enterClicks;
  }

 public DebouncedButton(String label, Icon image, boolean enterClicks)
  {
   super(label, image);
   this.enterClicks = enterClicks;
  }

 private long lastKeyTime;

 protected void processKeyEvent(KeyEvent e)
  {
   try
    {
     long now = System.currentTimeMillis();

     if (enterClicks && (e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_ENTER))
      {
       e.consume();

       // lastKeyTime is updated after every key event, so a press at 1000 ms following a key event
       // at 970 ms gives 30, which is not above 40, and beeps.
       if ((now - lastKeyTime) > 40)
           super.doClick();
       else
           Toolkit.getDefaultToolkit().beep();
      }

     else
      {
       UiHelper.handleFocusKey(e, true, true);
      }

     if (e.isConsumed() == false)
         super.processKeyEvent(e);

     lastKeyTime = now;
    }

   catch (Throwable thrown)
    {
     BaseFrame.printError(this, thrown);
    }
  }

 public void doClick()
  {
   if (!PlatformUtil.isStdoutWorkerThread())
       super.doClick();
  }

 public JToolTip createToolTip()
  {
   return new JToolTip();
  }
}
