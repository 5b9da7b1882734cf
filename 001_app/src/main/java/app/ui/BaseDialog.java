/*
 * JDialog base that binds Escape to a close request that can be vetoed, keeps a modality count for
 * BaseFrame while a modal dialog is shown, and pushes disposal and minimum-size setup onto the
 * event thread. DialogFocusListener remembers the focus owner across deactivation. Escape,
 * closeDialog() and the window system all close through processWindowEvent, so one
 * allowsWindowEvent() override governs every way of closing.
 */
package app.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import lib.util.PlatformUtil;

public class BaseDialog extends JDialog
{
 Component savedFocus;
 private boolean disposed;

 public BaseDialog()
  {
   init();
  }

 public BaseDialog(Dialog owner, String title, boolean modal)
  {
   super(owner, title, modal);
   init();
  }

 public BaseDialog(Frame owner, String title, boolean modal)
  {
   // The owner is routed through SplashFrame.displayFor, so while a splash is up and this frame is
   // hidden, the splash owns the dialog.
   super(SplashFrame.displayFor(owner), title, modal);
   init();
  }

 private void init()
  {
   if (isModal())
       setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

   String key = "cerrar";
   JComponent root = (JComponent) getContentPane();
   // Escape is bound under both conditions so it closes the dialog wherever focus sits in the
   // window; the key string only links the input maps to the action map.
   root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
   root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
   root.getActionMap().put(key, new CloseDialogAction(this));
   addWindowListener(new DialogFocusListener(this));
   getContentPane().setFocusTraversalKeysEnabled(false);
  }

 public void setModal(boolean modal)
  {
   // Only a change made while shown is counted here; a hidden dialog is counted when setVisible
   // shows it.
   if (isVisible() && (modal != isModal()))
       notifyModal(modal ? +1: -1);

   super.setModal(modal);

   if (modal)
       setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
  }

 // Keep BaseFrame.updateMenuEnabled() informed of modality while displayed.

 private void notifyModal(int delta)
  {
   if (PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel() && PlatformUtil.isJava6)
    {
     JFrame frame = UiHelper.findFrame(this);

     if (frame instanceof BaseFrame)
         ((BaseFrame) frame).updateMenuEnabled(delta);
    }
  }

 // Closing events are passed on only when allowsWindowEvent() permits it.

 protected void processWindowEvent(WindowEvent e)
  {
   if ((e.getID() != WindowEvent.WINDOW_CLOSING) || allowsWindowEvent())
       super.processWindowEvent(e);
  }

 public boolean allowsWindowEvent()
  {
   return true;
  }

 public final void closeDialog()
  {
   processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

 public void showCentered()
  {
   setLocationRelativeTo(getParent());
   setVisible(true);
  }

 public void setVisible(boolean isVisible)
  {
   boolean shown = isVisible();

   // The increment comes before super.setVisible because showing a modal dialog blocks until it is
   // hidden; the matching decrement follows that return.
   if (!shown && isVisible && isModal())
       notifyModal(+1);

   super.setVisible(isVisible);

   if (shown && !isVisible && isModal())
       notifyModal(-1);
  }

 public void setSavedFocus(Component component)
  {
   savedFocus = component;
  }

 public void pack()
  {
   super.pack();
   Dimension size = getPreferredSize();
   // The preferred size is captured now, and MinimumSizeTask applies the minimum after pending
   // events.
   EventQueue.invokeLater(new MinimumSizeTask(this, size));
  }

 public void dispose()
  {
   // The flag makes repeated calls, including the one from finalize, do nothing.
   if (!disposed)
    {
     disposed = true;

     // A visible modal dialog disposed this way never passes through setVisible(false), so its
     // count is released here.
     if (isVisible() && isModal())
        notifyModal(-1);

     EventQueue.invokeLater(new DisposeDialogTask(this));
    }
  }

 // Performs the actual disposal, scheduled by dispose().

 void disposeNow()
  {
   super.dispose();
  }

 /**
  * Make sure the dialog is disposed when it is collected.
  */
 protected void finalize() throws Throwable
  {
   dispose();
   super.finalize();
  }

 public PrintStream getOutput()
  {
   return BaseFrame.getOut(this);
  }

 public PrintStream getErrorOutput()
  {
   return BaseFrame.getErr(this);
  }

 public void log(String message)
  {
   BaseFrame.printMessage(this, message);
  }

 public void logError(Throwable thrown)
  {
   BaseFrame.printError(this, thrown);
  }
}
