/*
 * Base JInternalFrame in which the close button, Escape and requestClose() all lead to one closing
 * listener. That listener asks canClose() unless closeConfirmed was cleared, then on a later
 * event-thread turn closes the frame, removes it from its desktop and keeps a weak reference to
 * that desktop. restoreFrame() and show() reuse the reference to put a removed frame back where it
 * was. pack() derives a minimum size, and output and errors go through BaseFrame's static helpers
 * with this frame as the component.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.PlatformUtil;

public class BaseInternalFrame extends JInternalFrame {
    private boolean disposed;
    /**
     * Package-private so the closing listener can read it; requestClose() clears it for one close,
     * and the listener sets it back.
     */
    boolean closeConfirmed = true;
    /**
     * Written when the listener removes the frame. It is weak so a discarded desktop can be
     * collected, and showInDesktop() reads it to add the frame back.
     */
    WeakReference lastDesktop;

    private void initialize() {
        this.setClosable(true);
        this.setResizable(false);
        this.setBackground(
                (Color)UIManager.get("Panel.background"));

        // El cierre lo gestiona el InternalFrameListener de abajo.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setIconifiable(
                !PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel());

        addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameClosing(InternalFrameEvent e) {
                    // A closing event that arrives after the frame is already closed is ignored.
                    if (isClosed())
                        return;

                    // On refusal the frame is raised and selected so the user can see it;
                    // setSelected can throw PropertyVetoException, which is reported rather than
                    // propagated.
                    if (closeConfirmed && !canClose()) {
                        try {
                            toFront();
                            setSelected(true);
                        } catch (Throwable error) {
                            printError(error);
                        }

                        return;
                    }

                    closeConfirmed = true;

                    // The desktop manager closes the frame first, then setClosed(true) marks it
                    // closed, and the desktop is remembered before removal; a veto thrown by
                    // setClosed skips those last two steps.
                    EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    JDesktopPane desktop = getDesktopPane();

                                    if (desktop != null) {
                                        desktop.getDesktopManager().closeFrame(
                                            BaseInternalFrame.this);

                                        setClosed(true);

                                        // Use reference to allow garbage collection.
                                        lastDesktop = new WeakReference(desktop);
                                        desktop.remove(BaseInternalFrame.this);
                                    }
                                } catch (PropertyVetoException ex) {
                                    // Cierre vetado.
                                }
                            }
                        });
                }
            });

        // Cierre de ventana con Escape.
        final String escape = "cerrar";
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Bound in both input maps so Escape reaches the action whenever focus is anywhere in the
        // window; closeFromWindow() then decides whether this frame reacts.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke,
                escape);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, escape);

        getActionMap().put(escape, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                   closeFromWindow();
                }
            });
    }

    public BaseInternalFrame() {
        super();
        initialize();
    }

    public BaseInternalFrame(String name) {
        super(name);
        initialize();
    }

    /**
     * Pide consentimiento para cerrar el frame desde el botón de cierre
     * o el atajo de cierre de ventana. Devuelve false para impedir el cierre.
     */
    public boolean canClose() {
        return true;
    }

    public void setVisible(boolean show) {
        super.setVisible(show);
        // Clearing isClosed on show lets the closing listener's isClosed() guard pass again for a
        // reopened frame.
        if (show)
            this.isClosed = false;
    }

    public void pack() {
        super.pack();

        // Ajustar altura mínima en el contexto actual.
        final Dimension preferredSize = getPreferredSize();
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    int height =
                        getPreferredSize().height -
                        getContentPane().getPreferredSize().height +
                        getContentPane().getMinimumSize().height;

                    setMinimumSize(
                        new Dimension(preferredSize.width, height));
                }
        });

        if (isResizable()) {
            EventQueue.invokeLater(new ResizableFrameTask(this));
        }
    }

    /**
     * Clears isClosed at once, then after UiHelper.invokeLaterAfter(2, ...) deiconifies the frame
     * and either shows it in its desktop when it is hidden or raises and selects it.
     */
    public void restoreFrame() {
        this.isClosed = false;

        // Visible y focalizable; por la fuerza si es necesario.
        UiHelper.invokeLaterAfter(2, new Runnable() {
                public void run() {
                    try { if (isIcon()) setIcon(false); }
                    catch (PropertyVetoException ex){ }

                    if (!isVisible()) {
                        showInDesktop();
                    } else {
                        try {
                            toFront();
                            setSelected(true);
                        } catch (Throwable error) {
                            printError(error);
                        }
                    }
                }
            });
    }

    private void showInDesktop() {
        JDesktopPane desktop = getDesktopPane();

        // A removed frame is added back to the weakly held desktop. Its bounds are saved before
        // add() and applied again afterwards so it reappears where it was; when no desktop can be
        // found, nothing is shown.
        if (desktop == null && lastDesktop != null) {
            desktop = (JDesktopPane)lastDesktop.get();

            if (desktop != null) {
                Rectangle bounds = getBounds();
                desktop.add(this);
                setBounds(bounds);
            }
        }

        if (desktop != null) {
            revalidate();
            super.show();
        }
    }

    public void show() {
        this.isClosed = false;
        showInDesktop();
    }

    public void setClosed(boolean closed) throws PropertyVetoException {
        this.isClosed = closed;
        super.setClosed(closed);

        if (closed)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSED);
    }

    private void closeFromWindow() {
        // Escape closes the frame when it is in no window, or when the current thread is not the
        // stdout worker and this frame is selected, so among the internal frames of one window
        // only the selected one closes.
        if (SwingUtilities.windowForComponent(BaseInternalFrame.this) == null
                || !PlatformUtil.isStdoutWorkerThread() && isSelected())
            doDefaultCloseAction();
    }

    /**
     * Cierra el frame sin pedir consentimiento.
     * Asíncrono.
     */
    public final void requestClose() {
        // Clearing the flag and closing are queued together, so the skipped canClose() applies
        // only to this close.
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    closeConfirmed = false;
                    doDefaultCloseAction();
                }
        });
    }

    private void removeFromDesktop() {
        final JDesktopPane desktop = getDesktopPane();
        // The desktop is read before super.dispose(), and removal from it is queued for a later
        // event-thread turn.
        super.dispose();

        if (desktop != null) {
            EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        desktop.remove(BaseInternalFrame.this);
                    }
                    });
        }
    }

    public void dispose() {
        if (!disposed) {
            // Repeated calls are no-ops; removal happens only after UiHelper.invokeLaterAfter(3,
            // ...).
            disposed = true;

            UiHelper.invokeLaterAfter(3, new Runnable() {
                    public void run() {
                        removeFromDesktop();
                    }
                });
        }
    }

    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public PrintStream getOutput() {
        return BaseFrame.getOut(this);
    }

    public PrintStream getErrorOutput() {
        return BaseFrame.getErr(this);
    }

    public void printMessage(String text) {
        BaseFrame.printMessage(this, text);
    }

    public void printError(Throwable error) {
        BaseFrame.printError(this, error);
    }
}
