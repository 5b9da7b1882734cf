/*
 * Toolbar for a database dialog holding accept, clear, first, previous, next, last, search and
 * menu buttons. Each of clear, first, previous, next, last and search gets a keystroke in the
 * window-wide input map, mapped to ButtonClickAction under the button's tooltip text, so the key
 * press clicks the button. The four navigation buttons and the search button are also passed to a
 * NavigationKeys instance. Spacing between groups comes from the overridden addSeparator.
 */
package app.ui;

import java.awt.Event;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;

class NavigationToolBar extends JToolBar
{
    /**
     * Package-visible, unlike the other buttons, so code outside the toolbar can reach the accept
     * and clear buttons.
     */
    ScaledIconButton acceptButton = new ScaledIconButton(Icons.acceptIcon);
    ScaledIconButton clearButton = new ScaledIconButton(Icons.clearIcon);
    private ScaledIconButton searchButton = new ScaledIconButton(Icons.searchIcon);
    private ScaledIconButton firstButton = new ScaledIconButton(Icons.firstIcon);
    private ScaledIconButton previousButton = new ScaledIconButton(Icons.previousIcon);
    private ScaledIconButton nextButton = new ScaledIconButton(Icons.nextIcon);
    private ScaledIconButton lastButton = new ScaledIconButton(Icons.lastIcon);
    private ScaledIconButton menuButton = new ScaledIconButton(Icons.menuIcon);
    NavigationKeys keyNavigator;
    final DbDialog owner;

    NavigationToolBar(DbDialog owner)
    {
        this.owner = owner;
        setFloatable(false);
        setBorderPainted(true);
        setBorder(new EmptyBorder(2, 2, 4, 2));

        add(acceptButton);
        addSeparator();
        // The tooltip text also serves as the input-map and action-map key, so the two maps always
        // agree. Each button gets its own text, which keeps the bindings distinct.
        String text = PreferencesDialog.appendClearKey("Limpiar");
        clearButton.setToolTipText(text);
        clearButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                PreferencesDialog.clearKeyStroke(), text);
        clearButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(clearButton);
        addSeparator();
        // Ctrl+Home goes to the first record, Page Up to the previous one, Page Down to the next
        // one and Ctrl+End to the last one. The key names appear in each tooltip.
        text = "Primero    Ctrl+Inicio";
        firstButton.setToolTipText(text);
        firstButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, Event.CTRL_MASK), text);
        firstButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(firstButton);
        text = "Anterior    RePág";
        previousButton.setToolTipText(text);
        previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), text);
        previousButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(previousButton);
        text = "Siguiente    AvPág";
        nextButton.setToolTipText(text);
        nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), text);
        nextButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(nextButton);
        text = "Ultimo    Ctrl+Fin";
        lastButton.setToolTipText(text);
        lastButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_END, Event.CTRL_MASK), text);
        lastButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(lastButton);
        addSeparator();
        text = PreferencesDialog.appendFindKey("Buscar");
        searchButton.setToolTipText(text);
        searchButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                PreferencesDialog.findKeyStroke(), text);
        searchButton.getActionMap().put(text, ButtonClickAction.getInstance());
        add(searchButton);
        addSeparator();
        PreferencesDialog.bindKeyStroke(menuButton, "Menú", KeyEvent.VK_M, "M");
        add(menuButton);

        // Receives the four navigation buttons and the search button. The last two arguments are
        // passed as null.
        keyNavigator = new NavigationKeys(firstButton, previousButton, nextButton, lastButton,
                searchButton, null, null);
    }

    /**
     * Every addSeparator call in the constructor goes through this override. On macOS or with the
     * cross-platform look and feel only a three-space label is added; otherwise a real separator
     * is padded with one-space labels on both sides.
     */
    @Override
    public void addSeparator()
    {
        if (PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel())
            add(new JLabel("   ")); // En Mac o con el look and feel multiplataforma solo se deja espacio
        else
        {
            add(new JLabel(" "));
            super.addSeparator();
            add(new JLabel(" "));
        }
    }
}
