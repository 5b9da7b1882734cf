/*
 * Finds the enabled, focusable component before or after an origin in a window's component tree,
 * for UiHelper.findPreviousFocusable and findNextFocusable. Those methods call searchPrevious or
 * searchNext on each ancestor of the origin in turn, setting origin to the container just
 * searched, until found is set or the window ancestor is reached. If nothing was found, they clear
 * origin and fall back to findLastFocusable or findFirstFocusable on the whole window.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// ---------------------------------------------------------------------------------------------------------------------
// object retaining the search state during execution of the methods UiHelper.findPreviousFocusable(Component component)
// and UiHelper.findNextFocusable(Component component)
// ---------------------------------------------------------------------------------------------------------------------
//
class FocusSearch {
   /* package */ FocusSearch(Component origin) {
      this.origin = origin;
      this.found  = null;
   }
   /**
    * Depth-first, a component before its children and children in index order; a text field, check
    * box, combo box or radio button qualifies, and a tabbed pane only when includeTabbedPanes is
    * set. The origin's subtree is skipped.
    */
   final JComponent findFirstFocusable(Component comp, boolean includeTabbedPanes) {
      if (comp == origin)
         return null;

      // check the component itself
      if (comp instanceof JComponent) {
         JComponent jcomp = (JComponent)comp;
         if (jcomp.isFocusable() && jcomp.isEnabled()
               && (jcomp instanceof JTextField
                  || jcomp instanceof JCheckBox
                  || jcomp instanceof JComboBox
                  || jcomp instanceof JRadioButton
                  || (jcomp instanceof JTabbedPane && includeTabbedPanes)))
            return jcomp;
      }
      if (comp instanceof Container) {
         Container parent = (Container)comp;
         for (int i=0, n=parent.getComponentCount(); i<n; i++) {
            JComponent found = findFirstFocusable(parent.getComponent(i), includeTabbedPanes);
            if (found != null)
               return found;
         }
      }
      return null;
   }
   /**
    * Checks the component itself first, then its children from last to first, so a qualifying
    * container is returned ahead of anything inside it. Tabbed panes always qualify here.
    */
   final JComponent findLastFocusable(Component comp) {
      if (comp == origin)
         return null;

      // check the component itself
      if (comp instanceof JComponent) {
         JComponent jcomp = (JComponent)comp;
         if (jcomp.isFocusable() && jcomp.isEnabled()
               && (jcomp instanceof JTextField
                  || jcomp instanceof JCheckBox
                  || jcomp instanceof JComboBox
                  || jcomp instanceof JRadioButton
                  || jcomp instanceof JTabbedPane))
            return jcomp;
      }
      if (comp instanceof Container) {
         Container parent = (Container)comp;
         for (int i=parent.getComponentCount()-1; i >= 0; --i) {
            Component child = parent.getComponent(i);
            // Children that are not Containers are never visited.
            if (child instanceof Container) {
               JComponent found = findLastFocusable((Container)child);
               if (found != null)
                  return found;
            }
         }
      }
      return null;
   }
   /**
    * The match goes to found rather than a return value, so every recursion level stops as soon as
    * it is set. Text areas and tabbed panes qualify, but a tabbed pane is never entered.
    */
   final void searchPrevious(Component comp) {
      if (comp == origin)
         return;

      // check the component itself
      if (comp instanceof JComponent) {
         JComponent jcomp = (JComponent)comp;
         if (jcomp.isFocusable() && jcomp.isEnabled()
               && (jcomp instanceof JTextField
                  || jcomp instanceof JCheckBox
                  || jcomp instanceof JComboBox
                  || jcomp instanceof JRadioButton
                  || jcomp instanceof JTextArea
                  || jcomp instanceof JTabbedPane)) {
            found = jcomp;
            return;
         }
      }
      if (comp instanceof Container && !(comp instanceof JTabbedPane)) {
         boolean originLocated = false;
         Container parent = (Container)comp;
         if (origin != null) {
            // Only children at lower indices than the origin are searched, nearest first: for
            // children [A, B, origin, C] the order is B, then A. The check precedes the origin
            // test, so the origin itself is never searched.
            for (int i=parent.getComponentCount()-1; i >= 0; --i) {
               Component child = parent.getComponent(i);
               if( originLocated) {
                  searchPrevious(child);
                  if (found != null) return;
               }
               if (child == origin) {
                  origin = null;      // the origin is found, the remaining children are searched
                  originLocated = true;
               }
            }
         }

         // Also taken in every recursive call, because origin is null by then, so sibling subtrees
         // are searched whole.
         if (!originLocated) {
            origin = null;            // origin not among the children: search all of them
            for (int i=parent.getComponentCount()-1; i >= 0; --i) {
               searchPrevious(parent.getComponent(i));
               if (found != null) return;
            }
         }
      }
   }
   /**
    * Forward counterpart of searchPrevious; here tabbed panes neither qualify nor are entered, so
    * a forward search passes over them and their contents.
    */
   final void searchNext(Component comp) {
      if (comp == origin)
         return;

      // check the component itself
      if (comp instanceof JComponent) {
         JComponent jcomp = (JComponent)comp;
         if (jcomp.isFocusable() && jcomp.isEnabled()
            && (jcomp instanceof JTextField
             || jcomp instanceof JCheckBox
             || jcomp instanceof JComboBox
             || jcomp instanceof JRadioButton
             || jcomp instanceof JTextArea)) {
            found = jcomp;
            return;
         }
      }
      if (comp instanceof Container && !(comp instanceof JTabbedPane)) {
         boolean originLocated = false;
         Container parent = (Container)comp;
         if (origin != null) {
            // For children [A, B, origin, C] only C is searched.
            for (int i=0, n=parent.getComponentCount(); i<n; i++) {
               Component child = parent.getComponent(i);
               if (originLocated) {
                  searchNext(child);
                  if (found != null) return;
               }
               if (child == origin) {
                  origin = null;      // the origin is found, the remaining children are searched
                  originLocated = true;
               }
            }
         }

         if (!originLocated) {
            origin = null;            // origin not among the children: search all of them
            for (int i=0, n=parent.getComponentCount(); i<n; i++) {
               searchNext(parent.getComponent(i));
               if (found != null) return;
            }
         }
      }
   }
   /**
    * Start point of the search; cleared once located so deeper levels search their subtrees whole.
    */
   Component origin;
   JComponent found;
}
