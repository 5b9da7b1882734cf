/*
 * Menus that open and close on mouse hover instead of clicks, except when useNativeMenus holds
 * (macOS with UiHelper.isSystemLookAndFeel()), where plain JMenu behaviour is kept. Entering or
 * leaving a popup or an item calls setPopupShown, which updates this menu and, through weak parent
 * links, every enclosing HoverMenu. setPopupMenuVisible only records the wanted state and queues
 * popupTask, which applies it on the event thread once the shared lastHoverTime is older than the
 * menu delay. Closing a menu also closes its submenus.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import lib.util.PlatformUtil;

/**
 * Menús de navegación sin clics.
 */
public class HoverMenu extends JMenu {
    boolean popupShown;
    private WeakReference parentMenu;
    private static final boolean useNativeMenus =
        PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel();

    // Marca de tiempo del último evento del ratón sobre un menú.
    static long lastHoverTime;

    /**
     * Until the delay has passed, the task queues itself again through setPopupMenuVisible, and it
     * stops once the state matches. Re-entering during the wait sets popupShown back, which
     * cancels a pending close.
     */
    private Runnable popupTask = new Runnable() {
            public void run() {
                if (popupShown != isPopupMenuVisible()) {
                    // Solamente desplegar después de una demora.
                    if (System.currentTimeMillis() - lastHoverTime > getDelay())
                        HoverMenu.super.setPopupMenuVisible(popupShown);
                    else
                        setPopupMenuVisible(popupShown);
                }
            }
        };

    private MouseListener hoverListener = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                lastHoverTime = System.currentTimeMillis();
                setPopupShown(true, true);
            }

            public void mouseExited(MouseEvent e) {
                // Moving the timestamp one delay ahead lengthens the wait before closing: with a
                // 200 ms delay, leaving at t hides the popup only after t+400.
                lastHoverTime = System.currentTimeMillis() + getDelay();
                setPopupShown(false, true);
            }
        };

    private ActionListener itemListener = new ActionRelay(this);

    public HoverMenu(String name) {
        super(name);

        if (!useNativeMenus)
            getPopupMenu().addMouseListener(hoverListener);
    }

    /**
     * A true priority takes the delayed path; false applies the visibility immediately.
     */
    final void setPopupShown(boolean visible, boolean priority) {
        assert !useNativeMenus;
        this.popupShown = visible;
        setSelected(visible);

        if (priority)
            setPopupMenuVisible(visible);
        else
            super.setPopupMenuVisible(visible);

        // Propagar el estado al menú padre.
        if (parentMenu != null) {
            final HoverMenu parent = (HoverMenu)parentMenu.get();

            if (parent != null)
                parent.setPopupShown(visible, priority);
        }
    }

    public JMenuItem add(JMenuItem item) {
        // Los submenús recuerdan a su menú padre.
        if (item instanceof HoverMenu)
            ((HoverMenu)item).parentMenu = new WeakReference(this);

        else if (!useNativeMenus)
            item.addActionListener(itemListener);

        if (!useNativeMenus)
            item.addMouseListener(hoverListener);

        return super.add(item);
    }

    /**
     * Difiere el cambio de visibilidad del menú emergente al hilo de
     * eventos; al ocultarlo, oculta también los submenús.
     */
    public void setPopupMenuVisible(boolean show) {
        if (useNativeMenus)
            super.setPopupMenuVisible(show);
        else {
            this.popupShown = show;
            EventQueue.invokeLater(popupTask);

            if (!show)
                for (int i = 0, size = getItemCount(); i < size; i++) {
                    JMenuItem item = getItem(i);

                    if (item instanceof HoverMenu)
                        ((HoverMenu)item).setPopupMenuVisible(false);
                }
        }
    }

    protected Point getPopupMenuOrigin() {
        if (useNativeMenus || isTopLevelMenu())
            return super.getPopupMenuOrigin();

        // Submenus open to the right, aligned by the popup's top inset, unless that would pass the
        // screen width. Example: a menu at x=900 that is 150 wide, a popup 200 wide and a screen
        // 1200 wide give 1250, which exceeds 1200, so the popup opens 200 to the left.
        int xOffset = getSize().width;
        int yOffset = -getPopupMenu().getInsets().top;
        // Origen en relación a LocationOnScreen.
        int requiredWidth = getPopupMenu().getPreferredSize().width;

        if (getLocationOnScreen().x + xOffset + requiredWidth >
            Toolkit.getDefaultToolkit().getScreenSize().width)
            xOffset = -requiredWidth;

        return new Point(xOffset, yOffset);
    }
}
