/*
 * Builds the shared toolbar of a maintenance form, with buttons for save, clear, delete, undo,
 * record navigation, search, opening forms, menu, password change, printing and help. Most buttons
 * get a tooltip plus a window-wide key binding whose name is the tooltip text, mapped to one
 * shared ButtonClickAction instance. The buttons are public final fields so forms can attach
 * listeners, and NavigationKeys receives the navigation, search and openForm buttons. Separator
 * style and padding depend on the platform and look and feel.
 */
package app.ui;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;

public class MaintenanceToolBar extends JToolBar {

	public MaintenanceToolBar() {
		super(JToolBar.HORIZONTAL);
		setFloatable(false);
		setBorderPainted(true);
		// Mac and cross-platform look and feels get 2 px of top and 6 px of bottom padding; the
		// others get 4 px each.
		if (PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel())
			setBorder(new EmptyBorder(2, 0, 6, 0));
		else
			setBorder(new EmptyBorder(4, 0, 4, 0));
		addSeparator();
		// save, openForm, menu, changePassword and print get their bindings from PreferencesDialog
		// helpers instead of the explicit InputMap and ActionMap steps used for the other buttons.
		PreferencesDialog.bindSaveButton(save, "Guardar");
		add(save);
		addSeparator();
		// This one action instance is registered for every explicit binding below except manual's.
		Action action = ButtonClickAction.getInstance();
		String label = PreferencesDialog.appendClearKey("Limpiar");
		clear.setToolTipText(label);
		// WHEN_IN_FOCUSED_WINDOW lets the keystroke fire wherever focus is in the window. The
		// label serves as the binding name linking InputMap to ActionMap, so both entries must use
		// the same string.
		clear.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.clearKeyStroke(), label
		);
		clear.getActionMap().put(label, action);
		add(clear);
		addSeparator();
		label = PreferencesDialog.appendDeleteKey("Borrar");
		delete.setToolTipText(label);
		delete.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.deleteKeyStroke(), label
		);
		delete.getActionMap().put(label, action);
		add(delete);
		addSeparator();
		label = PreferencesDialog.appendUndoKey("Deshacer");
		undo.setToolTipText(label);
		undo.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.undoKeyStroke(), label
		);
		undo.getActionMap().put(label, action);
		add(undo);
		addSeparator();
		// Navigation keystrokes are fixed here rather than read from PreferencesDialog.
		// GridCellKeyListener reacts to the same keys inside grid cells by clicking the grid's own
		// buttons.
		label = "Primero    Ctrl+Inicio";
		first.setToolTipText(label);
		first.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_MASK), label
		);
		first.getActionMap().put(label, action);
		add(first);
		label = "Anterior    RePág";
		previous.setToolTipText(label);
		previous.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), label
		);
		previous.getActionMap().put(label, action);
		add(previous);
		label = "Siguiente    AvPág";
		next.setToolTipText(label);
		next.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), label
		);
		next.getActionMap().put(label, action);
		add(next);
		label = "Último    Ctrl+Fin";
		last.setToolTipText(label);
		last.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK), label
		);
		last.getActionMap().put(label, action);
		add(last);
		addSeparator();
		label = PreferencesDialog.appendFindKey("Buscar");
		search.setToolTipText(label);
		search.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.findKeyStroke(), label
		);
		search.getActionMap().put(label, action);
		add(search);
		label = PreferencesDialog.appendSearchAgainKey("Rebuscar");
		searchAgain.setToolTipText(label);
		searchAgain.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.searchAgainKeyStroke(), label
		);
		searchAgain.getActionMap().put(label, action);
		add(searchAgain);
		addSeparator();
		PreferencesDialog.bindKeyStroke(openForm, "Abrir Formulario", KeyEvent.VK_F, "F");
		add(openForm);
		PreferencesDialog.bindKeyStroke(menu, "Menú", KeyEvent.VK_M, "M");
		add(menu);
		addSeparator();
		PreferencesDialog.bindKeyStroke(changePassword, "Cambiar Clave", KeyEvent.VK_K, "K");
		add(changePassword);
		addSeparator();
		PreferencesDialog.bindKeyStroke(print, "Imprimir", KeyEvent.VK_P, "P");
		add(print);
		addSeparator();
		label = PreferencesDialog.appendHelpKey("Ayuda");
		help.setToolTipText(label);
		help.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.helpKeyStroke(), label
		);
		help.getActionMap().put(label, action);
		add(help);
		// manual reuses the help keystroke and tooltip suffix, but its binding runs HelpAction,
		// which clicks help when enabled and manual otherwise.
		label = PreferencesDialog.appendHelpKey("Manual");
		manual.setToolTipText(label);
		manual.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			PreferencesDialog.helpKeyStroke(), label
		);
		add(manual);
		manual.getActionMap().put(label, new HelpAction(this));
		addSeparator();
		add(filler);
		// actions is final and assigned only here, once every button it receives has been
		// configured.
		actions = new NavigationKeys(
			first, previous, next, last, search, searchAgain, openForm
		);
	}

	/**
	 * Overridden so every separator, including those added by the constructor, is a three-space
	 * label on Mac or cross-platform look and feels. Elsewhere it is a standard separator flanked
	 * by one-space labels.
	 */
	@Override
	public void addSeparator() {
		if (PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel())
			add(new JLabel("   "));
		else {
			add(new JLabel(" "));
			super.addSeparator();
			add(new JLabel(" "));
		}
	}

	/**
	 * Field initializers run before the constructor body, so every button already exists when the
	 * constructor configures and adds it.
	 */
	public final ScaledIconButton save = new ScaledIconButton(Icons.saveIcon);
	public final ScaledIconButton clear = new ScaledIconButton(Icons.clearIcon);
	public final ScaledIconButton delete = new ScaledIconButton(Icons.deleteIcon);
	public final ScaledIconButton undo = new ScaledIconButton(Icons.undoIcon);
	public final ScaledIconButton first = new ScaledIconButton(Icons.firstIcon);
	public final ScaledIconButton previous = new ScaledIconButton(Icons.previousIcon);
	public final ScaledIconButton next = new ScaledIconButton(Icons.nextIcon);
	public final ScaledIconButton last = new ScaledIconButton(Icons.lastIcon);
	public final ScaledIconButton search = new ScaledIconButton(Icons.searchIcon);
	public final ScaledIconButton searchAgain = new ScaledIconButton(Icons.searchAgainIcon);
	public final ScaledIconButton openForm = new ScaledIconButton(Icons.formIcon);
	public final ScaledIconButton menu = new ScaledIconButton(Icons.menuIcon);
	public final ScaledIconButton changePassword = new ScaledIconButton(Icons.changePasswordIcon);
	public final ScaledIconButton print = new ScaledIconButton(Icons.printLargeIcon);
	public final ScaledIconButton manual = new ScaledIconButton(Icons.manualIcon);
	public final ScaledIconButton help = new ScaledIconButton(Icons.helpLargeIcon);
	public final JLabel filler = new JLabel();
	public final NavigationKeys actions;

}
