package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.metal.MetalIconFactory;

import lib.util.PlatformUtil;

// ---------------------------------------------------------------------------------------------------------------------
// methods & constants related to the user interface
// ---------------------------------------------------------------------------------------------------------------------
//
public class UiHelper {

   // ------------------------------------------------------------------------------------------------------------------
   // shared GUI values and data types
   // ------------------------------------------------------------------------------------------------------------------
   //
   // fonts
   //
   public static final Font monoFont;
   public static final Font dialogFont;
   public static final Font boldFont;

   // cursors
   //
   public static final Cursor textCursor;
   public static final Cursor waitCursor;
   public static final Cursor defaultCursor;

   // colors
   //
   public static final Color borderGrey;
   public static final Color lightGrey;
   public static final Color panelGrey;
   public static final Color defaultSelectionColor;
   public static final Color inactiveBackgroundColor;
   public static final Color errorColor;
   public static final Color redColor;
   public static final Color inactiveField;
   public static final Color activeLabel;

   // initialize fonts, colors and cursors
   //
   static {
      // The font size comes from the preferences; all three fonts share it, and installLookAndFeel
      // derives the title bar icon size from the same call.
      int fontSize = PreferencesDialog.getFontSize();
      // Style 0 is Font.PLAIN and style 1 is Font.BOLD.
      dialogFont = createFont(Font.PLAIN, fontSize);
      boldFont = createFont(Font.BOLD, fontSize);
      monoFont = createMonoFont(fontSize);
   }
   static {
      textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
      waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
   }
   static {
      // These colors are fixed RGB values and do not depend on the platform or the look-and-feel.
      borderGrey              = new Color(180, 180, 180);
      lightGrey               = new Color(215, 215, 215);
      panelGrey               = new Color(232, 232, 232);
      defaultSelectionColor   = new Color(204, 204, 255);
      inactiveBackgroundColor = new Color(251, 250, 208);
      errorColor              = new Color(255, 216, 216);
      redColor                = new Color(192,   0,   0);
      inactiveField           = new Color(  0,   0, 160);
      activeLabel             = new Color(  0,   0, 128);
   }

   /**
    * Return the platform dependent <code>Font</code> instance for the specified style and font size to be used in a
    * dialog window (non-monospaced font).
    *
    * @param  style    - the style constant for the <code>Font</code>: one of <code>Font.PLAIN</code> or
    *                    <code>Font.BOLD</code>
    * @param  fontSize - font size
    *
    * @return the <code>Font</code> instance
    */
   private static Font createFont(int style, int fontSize) {
      String face = PlatformUtil.isLinux ? Font.DIALOG : "Arial";
      return new Font(face, style, fontSize);
   }


   /**
    * Return the platform-dependent <code>Font</code> instance to be used as the platform's monospace font.
    *
    * @param  fontSize - font size
    *
    * @return the <code>Font</code> instance
    */
   private static Font createMonoFont(int fontSize) {
      // The candidate faces are tried in order of preference for the platform. If none is
      // installed, the bundled font resource is loaded; if that fails too, the logical Monospaced
      // font is returned, so the result is never null.
      int style = Font.PLAIN;
      String[] faces = {};
      if      (PlatformUtil.isMacOs)   faces = new String[] {"Menlo", "Monaco", "AndaleMono"};
      else if (PlatformUtil.isWindows) faces = new String[] {"DejaVu Sans Mono", "Bitstream Vera Sans Mono", "Lucida Sans Typewriter"};
      else                             faces = new String[] {Font.MONOSPACED};

      // return the first existing monospace font
      for (String face : faces) {
         String compareTo = face.toLowerCase();
         Font font = new Font(face, style, fontSize);
         // A Font for a family that isn't installed is still created, but with another face. The
         // face name is therefore compared by prefix to tell whether the requested family exists,
         // because getFontName may add a style suffix.
         if (font.getFontName().toLowerCase().startsWith(compareTo))
            return font;
      }

      // none of them exists: use the bundled font
      try {
         InputStream is = UiHelper.class.getResourceAsStream("/man/img/VeraMono.ttf");
         // Any failure here, including a missing resource, falls through to the logical Monospaced
         // font below.
         Font mono = Font.createFont(Font.TRUETYPE_FONT, is);
         is.close();
         // Font.createFont returns a font of size 1, so it has to be derived to the wanted style
         // and size.
         return mono.deriveFont(Font.PLAIN, fontSize);
      }
      catch (Exception ex) {
         // ignore any error
      }
      return new Font(Font.MONOSPACED, style, fontSize);
   }


   /**
    * Check whether the current look-and-feel is the cross-platform look-and-feel.
    *
    * @return Whether the current look-and-feel is the cross-platform look-and-feel.
    */
   public static boolean isCrossPlatformLookAndFeel() {
      // Only class names are compared, so any instance of the same look-and-feel class counts.
      return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getCrossPlatformLookAndFeelClassName());
   }


   /**
    * Check whether the current look-and-feel is the system look-and-feel.
    *
    * @return Whether the current look-and-feel is the system look-and-feel.
    */
   public static boolean isSystemLookAndFeel() {
      return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
   }


   /**
    * Determine the window ancestor of the specified <code>Component</code>.
    *
    * @param  comp - any <code>Component</code> or <code>null</code>
    *
    * @return  <ul>the window <code>JInternalFrame</code>, <code>JDialog</code> or <code>JFrame</code> the given
    *          <code>Component</code> belongs to</ul>
    *          <br><b>or</b>
    *          <ul><code>null</code>, if the Component was not part of a window</ul>
    */
   public static Component findWindowAncestor(Component comp) {
      if (comp == null)
         return null;

      // The loop stops at the innermost JInternalFrame, JDialog or JFrame. For a component inside
      // an internal frame, that is the internal frame, not the JFrame around it.
      while (!(comp instanceof JInternalFrame) && !(comp instanceof JDialog) && !(comp instanceof JFrame)) {
         comp = comp.getParent();
         if (comp == null)
            return null;
      }
      return comp;
   }


   /**
    * Check whether the <code>Window</code> of a <code>Component</code> exists and is visible.
    *
    * @param  comp - the <code>Component</code> to check or <code>null</code>
    *
    * @return whether the <code>Window</code> is visible
    */
   public static boolean isWindowVisible(Component comp) {
      Component ancestor = findWindowAncestor(comp);
      return (ancestor == null) ? false : ancestor.isVisible();
   }


   /**
    * Identify the window's previous maybe focusable component.
    *
    * @param  comp - the focus owner
    *
    * @return the previous focusable <code>Component</code> or <code>null</code> if no such <code>Component</code>
    *         could be found
    *
    * @see  #findNextFocusable(Component)
    */
   public static JComponent findPreviousFocusable(final Component comp) {
      // comp must not be null. The loop walks up from comp one parent at a time, and at each level
      // only the siblings before the subtree just searched are examined. Moving search.origin up
      // keeps that subtree from being searched again. The walk ends at the window ancestor.
      FocusSearch search = new FocusSearch(comp);
      Component ancestor = findWindowAncestor(comp);
      Component component = comp, parent;
      while (null != (parent = component.getParent())) {
         search.searchPrevious(parent);
         if ((search.found != null) || (parent == ancestor))
            break;
         component = parent;
         search.origin = parent;
      }
      search.origin = null;      // don't depend on the origin
      // With the origin cleared, the wrap-around search covers the whole window, so comp itself
      // can be returned when it is the only candidate. Without a window ancestor, the result is
      // null if nothing was found on the way up.
      search.found  = (search.found == null) ? search.findLastFocusable(ancestor) : search.found;
      return search.found;
   }


   /**
    * Identify the window's next maybe focusable component.
    *
    * @param  comp - the focus owner
    *
    * @return the next focusable <code>Component</code> or <code>null</code> if no such <code>Component</code> could be
    *         found
    *
    * @see  #findPreviousFocusable(Component)
    */
   public static JComponent findNextFocusable(final Component comp) {
      // This mirrors findPreviousFocusable: it searches the siblings after each subtree and wraps
      // around to the first candidate of the window, tabbed panes included.
      FocusSearch search = new FocusSearch(comp);
      Component ancestor = findWindowAncestor(comp);
      Component component = comp, parent;
      while (null != (parent = component.getParent())) {
         search.searchNext(parent);
         if ((search.found != null) || (parent == ancestor))
            break;
         component = parent;
         search.origin = parent;
      }
      search.origin = null;      // don't depend on the origin
      search.found  = (search.found == null) ? search.findFirstFocusable(ancestor, true) : search.found;
      return search.found;
   }


   /**
    * Clear the current focus owner. After that call no <code>Component</code> has the focus.
    */
   public static void clearFocusOwner() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
   }


   /**
    * Improved version of <code>Component.requestFocus()</code>.
    *
    * <ul>
    *  <li> Hidden components inside tabbed panels are made visible by selecting their tabs first.
    *  <li> Improvement: select the content if the <code>Component</code> is an instance of <code>CodeTextField</code>.
    * </ul>
    *
    * @param  component - the <code>Component</code> to focus; can be <code>null</code>
    */
   public static void requestFocus(Component component) {
      if (component == null)
         return;

      // A component that already owns the focus gets no new request; a CodeTextField only has its
      // content selected.
      if (component.isFocusOwner()) {
         if (component instanceof CodeTextField)
            ((CodeTextField)component).selectAll();
         return;
      }

      // The focus is cleared before the request is queued, so no component owns the focus until
      // the FocusRequester runs.
      clearFocusOwner();

      // expand tabbed panels if the Component is hidden on focusing
      if (!component.isShowing()) {
         try {
            // Every enclosing TabbedPanel is switched to the tab on the path to the component, so
            // components nested in several tabbed panels become showing. Any failure here is
            // ignored, and the focus request is still queued.
            for (Component p, c=component; (p=c.getParent()) != null; c=p) {
               if (p instanceof TabbedPanel) {
                  TabbedPanel tp = (TabbedPanel)p;
                  int idx = tp.indexOfComponent(c);
                  if ((idx != -1) && (idx != tp.getSelectedIndex()))
                     tp.setSelectedIndex(idx);
               }
            }
         }
         catch (Throwable t) {}
      }

      // execute at the next possible moment
      EventQueue.invokeLater(new FocusRequester(component));
   }


   /**
    * Focus the given <code>Component</code> as soon as possible.
    *
    * @param  component - the <code>Component</code> to focus
    */
   public static void requestFocusLater(Component component) {
      requestFocusAfter(1, component);
   }


   /**
    * Focus the given <code>Component</code> after a given number of AWT iterations.
    *
    * @param  moments   - minimum number of AWT iterations before the focus request
    * @param  component - the <code>Component</code> to focus
    */
   public static void requestFocusAfter(int moments, Component component) {
      // FocusTask calls requestFocus, which queues another FocusRequester. The component therefore
      // gets the actual request one event-queue pass after the task runs.
      invokeLaterAfter(moments, new FocusTask(component));
   }


   /**
    * Add a KeyListener to the given <code>JComponent</code> so that the focus jumps to the first enabled one of the
    * <code>alternatives</code> if ENTER is pressed, or to the next component if none is enabled.
    *
    * @param  component - the <code>JComponent</code> to add the KeyListener to
    * @param  alternatives - List of alternative JComponents to focus. Each alternative is focused only if the previous
    *                        one isn't enabled.
    */
   public static void addEnterFocusHandler(JComponent component, JComponent... alternatives) {
      // An existing EnterFocusAdapter is removed first, so repeated calls replace the handler
      // instead of stacking several.
      for (KeyListener kl : component.getKeyListeners())
         if (kl instanceof EnterFocusAdapter)
            component.removeKeyListener(kl);

      if (component instanceof ToggleListener)
         ((ToggleListener)component).onToggle(false);

      component.addKeyListener(new EnterFocusAdapter(component, alternatives));
   }


   /** The component recorded as the last focus owner. */
   private static Component focusOwner;


   /**
    * Clear the info about the current focus owner.
    *
    * @see  #recordFocus(Component)
    */
   public static void clearFocusRecord() {
      focusOwner = null;
   }


   /**
    * Record the specified component as the owner of the focus.
    *
    * @param  component - the component which has the focus
    *
    * @see  #clearFocusRecord()
    * @see  #wasFocused(Component)
    */
   public static void recordFocus(Component component) {
      focusOwner = component;
   }


   /**
    * Check whether the given <code>Component</code> was recorded as the last focus owner.
    *
    * @param  component - the component to test
    *
    * @return Whether the component was the last focus owner.
    *
    * @see  #recordFocus(Component)
    */
   public static boolean wasFocused(Component component) {
      // This is an identity comparison. After clearFocusRecord, only a null argument matches.
      return (focusOwner == component);
   }


   /**
    * Handle the specified key event for focus related actions.
    *
    * <ul>
    *  <li> KeyEvent#VK_ENTER: if <code>onPressed==true</code> focus is transfered forward, unless the component is
    *                          the only one in its window's focus cycle (the event is consumed in this case)
    *  <li> KeyEvent#VK_DOWN:  if <code>arrowKeys==true</code> focus is transfered forward
    *                          (the event is consumed in this case) 
    *  <li> KeyEvent#VK_UP:    if <code>arrowKeys==true</code> focus is transfered backward
    *                          (the event is consumed in this case) 
    * </ul>
    *
    * @param  event     - the key event to handle
    * @param  onPressed - whether ENTER transfers the focus forward
    * @param  arrowKeys - whether to transfer focus with the arrow keys
    */
   public static void handleFocusKey(KeyEvent event, boolean onPressed, boolean arrowKeys) {
      // Consumed events and events with any modifier key are left alone, so Shift+ENTER or
      // Ctrl+arrow keep their usual meaning.
      if (event.isConsumed() || (event.getModifiers() != 0))
         return;

      // Every unmodified key press resets the record, and ENTER sets it again below. wasFocused
      // therefore tells whether the last unmodified press was ENTER on that component.
      if (event.getID() == KeyEvent.KEY_PRESSED)
         UiHelper.clearFocusRecord();

      switch (event.getKeyCode()) {
         case KeyEvent.VK_ENTER: {
            // a component that is alone in its window's focus cycle keeps the focus
            boolean isSingleFocus = false;
            // The event source must be a JComponent inside a JInternalFrame, JDialog or JFrame;
            // otherwise the cast or the window lookup fails.
            JComponent component = (JComponent)event.getComponent();
            Container window = (Container)findWindowAncestor(component);
            FocusTraversalPolicy policy = window.getFocusTraversalPolicy();
            if (policy != null
                  && policy.getFirstComponent(window) == component
                  && policy.getLastComponent(window) == component)
               isSingleFocus = true;
            if (event.getID() == KeyEvent.KEY_PRESSED) {
               UiHelper.recordFocus(event.getComponent());
               if (onPressed && !isSingleFocus) {
                  component.transferFocus();
               }
            }
            // Press, typed and release events are all consumed, so no later listener reacts to the
            // same ENTER; only the press moves the focus.
            if (onPressed && !isSingleFocus)
               event.consume();
            break;
         }

         case KeyEvent.VK_DOWN:
            // Every event of the arrow key is consumed, but only the press moves the focus, so one
            // keystroke moves it exactly once.
            if (arrowKeys) {
               if (event.getID() == KeyEvent.KEY_PRESSED)
                  event.getComponent().transferFocus();
               event.consume();
            }
            break;

         case KeyEvent.VK_UP:
            if (arrowKeys) {
               if (event.getID() == KeyEvent.KEY_PRESSED)
                  event.getComponent().transferFocusBackward();
               event.consume();
            }
            break;
      }
   }


   /**
    * Wrapper for <code>java.awt.EventQueue.invokeLater(Runnable task)</code>. Delays the execution of a target task
    * for a given number of AWT iterations
    *
    * @param  moments   - minimum number of AWT iterations before the execution of the target task
    * @param  task      - the executable target task
    */
   public static void invokeLaterAfter(int moments, Runnable task) {
      // moments must be at least 1. With 3, the task runs on the third event-queue pass after this
      // call.
      assert moments > 0;
      EventQueue.invokeLater(delayRunnable(moments, task));
   }


   /**
    * Return a <code>Runnable</code> whose execution EventQueue.invokeLater()-postpones the execution of the specified
    * <code>Runnable</code> for a given number of AWT iterations.
    *
    * @param  count - number of postponements
    * @param  task  - task that finally should be executed
    *
    * @return <code>Runnable</code> with the described behavior
    */
   static Runnable delayRunnable(int count, Runnable task) {
      // A count of 1 returns the task itself, to be queued directly by the caller. Larger counts
      // wrap it: 3 queues DelayedInvoker(3), which queues DelayedInvoker(2), which queues the
      // task.
      if (count == 1)
         return task;
      assert count > 1;

      return new DelayedInvoker(count, task);
   }


   /**
    * Initialize the application's look-and-feel.
    * Contains workarounds to make the cross-platform look-and-feel look like the system look-and-feel.
    */
   public static void installLookAndFeel() {
      // This runs only once, even if setting the look-and-feel failed.
      if (initialized)
         return;
      initialized = true;

      // lay out containers continuously while they are resized
      Toolkit.getDefaultToolkit().setDynamicLayout(true);

      // install the specified look-and-feel
      String className = PreferencesDialog.getLookAndFeelClassName();
      // The flag is taken from the requested class name. Errors from setLookAndFeel are ignored,
      // which leaves the previous look-and-feel installed.
      boolean isCrossPlatformLaf = className.equals(UIManager.getCrossPlatformLookAndFeelClassName());
      try {
         UIManager.setLookAndFeel(className);
      }
      catch (Throwable t) {}

      // override font settings
      UIManager.put("TextArea.font",                    monoFont);
      UIManager.put("XTextField.font",                  monoFont);

      if (isCrossPlatformLaf)
         UIManager.put("InternalFrame.titleFont", boldFont);

      // Values set with UIManager.put take precedence over the look-and-feel defaults and apply to
      // components created afterwards.
      UIManager.put("Button.font",                      dialogFont);
      UIManager.put("CheckBox.font",                    dialogFont);
      UIManager.put("CheckBoxMenuItem.font",            dialogFont);
      UIManager.put("CheckBoxMenuItem.acceleratorFont", dialogFont);
      UIManager.put("ColorChooser.font",                dialogFont);
      UIManager.put("ComboBox.font",                    dialogFont);
      UIManager.put("DesktopIcon.font",                 dialogFont);
      UIManager.put("EditorPane.font",                  dialogFont);
      UIManager.put("FormattedTextField.font",          dialogFont);
      UIManager.put("Label.font",                       dialogFont);
      UIManager.put("List.font",                        dialogFont);
      UIManager.put("Menu.font",                        dialogFont);
      UIManager.put("Menu.acceleratorFont",             dialogFont);
      UIManager.put("MenuBar.font",                     dialogFont);
      UIManager.put("MenuItem.font",                    dialogFont);
      UIManager.put("MenuItem.acceleratorFont",         dialogFont);
      UIManager.put("OptionPane.font",                  dialogFont);
      UIManager.put("Panel.font",                       dialogFont);
      UIManager.put("PasswordField.font",               dialogFont);
      UIManager.put("PopupMenu.font",                   dialogFont);
      UIManager.put("ProgressBar.font",                 dialogFont);
      UIManager.put("RadioButton.font",                 dialogFont);
      UIManager.put("RadioButtonMenuItem.font",         dialogFont);
      UIManager.put("RadioButtonMenuItem.acceleratorFont", dialogFont);
      UIManager.put("ScrollPane.font",                  dialogFont);
      UIManager.put("Spinner.font",                     dialogFont);
      UIManager.put("TabbedPane.font",                  dialogFont);
      UIManager.put("Table.font",                       dialogFont);
      UIManager.put("TableHeader.font",                 dialogFont);
      UIManager.put("TextField.font",                   dialogFont);
      UIManager.put("TextPane.font",                    dialogFont);
      UIManager.put("TitledBorder.font",                dialogFont);
      UIManager.put("ToggleButton.font",                dialogFont);
      UIManager.put("ToolBar.font",                     dialogFont);
      UIManager.put("ToolTip.font",                     dialogFont);
      UIManager.put("Tree.font",                        dialogFont);
      UIManager.put("Viewport.font",                    dialogFont);

      // program specific colors
      UIManager.put("Label.foreground",          activeLabel);
      UIManager.put("TitledBorder.titleColor",   activeLabel);

      // The selection color has to be read before TextArea.selectionBackground is overwritten
      // below, while UIManager still returns the look-and-feel's value.
      Color selectionColor = getSelectionColor();
      // The desktop background is three quarters of each channel; for example, 204, 204, 255
      // becomes 153, 153, 191.
      UIManager.put("Desktop.background",                             new Color(selectionColor.getRed()*3/4, selectionColor.getGreen()*3/4, selectionColor.getBlue()*3/4));
      UIManager.put("TextArea.selectionForeground",                   Color.black);
      UIManager.put("TextArea.selectionBackground",                   selectionColor);
      UIManager.put("PasswordField.selectionForeground",              Color.black);
      UIManager.put("PasswordField.selectionBackground",              selectionColor);
      UIManager.put("FormattedTextField.selectionForeground",         Color.black);
      UIManager.put("FormattedTextField.selectionBackground",         selectionColor);
      UIManager.put("TextPane.selectionForeground",                   Color.black);
      UIManager.put("TextPane.selectionBackground",                   selectionColor);
      UIManager.put("EditorPane.selectionForeground",                 Color.black);
      UIManager.put("EditorPane.selectionBackground",                 selectionColor);
      UIManager.put("TextField.selectionForeground",                  Color.black);
      UIManager.put("TextField.selectionBackground",                  selectionColor);

      if (isCrossPlatformLaf) {
         UIManager.put("Menu.selectionForeground",                       Color.black);
         UIManager.put("Menu.selectionBackground",                       selectionColor);
         UIManager.put("MenuItem.selectionForeground",                   Color.black);
         UIManager.put("MenuItem.selectionBackground",                   selectionColor);
         UIManager.put("ComboBox.selectionForeground",                   Color.black);
         UIManager.put("ComboBox.selectionBackground",                   selectionColor);
         UIManager.put("CheckBoxMenuItem.selectionForeground",           Color.black);
         UIManager.put("CheckBoxMenuItem.selectionBackground",           selectionColor);
      }

      // The outer border is a white line on the right and bottom. Inside it is a one-pixel grey
      // frame, then one pixel of padding on every side except the bottom.
      CompoundBorder textFieldBorder = new CompoundBorder(new MatteBorder(0, 0, 1, 1, Color.white),
                                                          new CompoundBorder(new MatteBorder(1, 1, 1, 1, borderGrey),
                                                                             new EmptyBorder(1, 1, 0, 1)));
      UIManager.put("TextField.border",                 textFieldBorder);
      UIManager.put("PasswordField.border",             textFieldBorder);

      if (isSystemLookAndFeel()) {
         if (PlatformUtil.isMacOs) {

            // grey Panel background
            UIManager.put("Panel.background", panelGrey);

            // narrow empty ComboBox border
            UIManager.put("ComboBox.border", new EmptyBorder(0, -3, 0, -1));
         }
         else {

            // apply same border to ComboBox controls
            UIManager.put("ComboBox.border", textFieldBorder);
         }
      }
      else if (isCrossPlatformLaf) {

         // draw a white MatteBorder(0, 0, 1, 1) around the Combobox
         UIManager.put("ComboBox.border", new MatteBorder(0, 0, 1, 1, Color.white));
      }

      // colors for controls in disabled state
      UIManager.put("TextField.inactiveForeground",         inactiveField);
      UIManager.put("TextField.inactiveBackground",         inactiveBackgroundColor);
      UIManager.put("PasswordField.inactiveForeground",     inactiveField);
      UIManager.put("PasswordField.inactiveBackground",     inactiveBackgroundColor);

      // default line style for titled borders
      UIManager.put("TitledBorder.border", new LabeledBorder());

      // titlebar buttons and icons
      if (isCrossPlatformLaf) {
         // The icon size grows with the value from PreferencesDialog.getFontSize(), using integer
         // division: 12 gives 16, and 15 gives 20.
         int buttons = 16*PreferencesDialog.getFontSize()/12;
         UIManager.put("InternalFrame.closeIcon",    MetalIconFactory.getInternalFrameCloseIcon   (buttons));
         UIManager.put("InternalFrame.maximizeIcon", MetalIconFactory.getInternalFrameMaximizeIcon(buttons));
         UIManager.put("InternalFrame.iconifyIcon",  MetalIconFactory.getInternalFrameMinimizeIcon(buttons));
         UIManager.put("InternalFrame.minimizeIcon", MetalIconFactory.getInternalFrameAltMaximizeIcon   (buttons));
      }
   }


   /**
    * Return the default selection color for the current <code>UIManager</code> settings.
    *
    * The color is lightened or darkened to the brightness of the default selection color.
    *
    * @return the selection color
    */
   private static Color getSelectionColor() {
      Color selectionColor = (Color)UIManager.get("TextArea.selectionBackground");

      // Without a look-and-feel value, the default selection color is used unchanged.
      if (selectionColor == null)
         return defaultSelectionColor;

      // adjust the weighted brightness to the one of the default selection color
      //
      int r = selectionColor.getRed();
      int g = selectionColor.getGreen();
      int b = selectionColor.getBlue();
      // Luminance never exceeds 255, so L - Ln is at least 1 and the division below is always
      // defined.
      int L = 256;                     // GesamtMaximum
      int L_target = luminance(defaultSelectionColor);
      int Ln = luminance(selectionColor);
      if (L_target != Ln) {
         // Each channel moves toward 256 by the fraction (L_target - Ln) / (L - Ln), and a
         // negative fraction darkens it. The default color has luminance 209, so grey 100, 100,
         // 100 becomes 100 + 156*109/156 = 209 in each channel.
         r = r + (L-r)*(L_target-Ln)/(L-Ln);
         g = g + (L-g)*(L_target-Ln)/(L-Ln);
         b = b + (L-b)*(L_target-Ln)/(L-Ln);
         // When darkening, results can fall below 0, so they are clamped to 0..255.
         selectionColor = new Color(clampColor(r), clampColor(g), clampColor(b));
      }
      return selectionColor;
   }
   private static int luminance(Color color) {
      // This is an integer weighted brightness in the range 0..255; for example, 204, 204, 255
      // gives 209.
      return (30*color.getRed() + 59*color.getGreen() + 11*color.getBlue())/100;
   }
   private static int clampColor(int value) {
      return (value < 0) ? 0 : (value > 255) ? 255 : value;
   }


   /**
    * This returns the JFrame holding c. From an internal frame the walk continues with its desktop
    * pane, so components in internal frames resolve to the outer JFrame. The result is null when
    * no JFrame is reached, including for an internal frame outside any desktop pane.
    */
   public static JFrame findFrame(Component c) {
      if (c == null) return null;
      if (c instanceof JFrame) return (JFrame)c;
      Component window = SwingUtilities.windowForComponent(c);
      if (window != null) c = window;
      while (c!=null && !(c instanceof JFrame)) {
         if (c instanceof JInternalFrame) c = ((JInternalFrame)c).getDesktopPane();
         else c = c.getParent();
      }
      return (JFrame)c;
   }


   /** Flag whether the <code>LookAndFeel</code> was already initialized. */
   private static boolean initialized;
}
