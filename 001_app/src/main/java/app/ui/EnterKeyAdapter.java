package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Activates the form when Enter is pressed. When the source is a TabbedPanel, this happens only
 * while the given panel is showing, and the key event is then consumed so it goes no further.
 */
class EnterKeyAdapter extends KeyAdapter {
	EnterKeyAdapter(DataForm form, JComponent source, JComponent panel) {
		this.form = form;
		this.source = source;
		this.panel = panel;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER && (!(source instanceof TabbedPanel) || panel.isShowing())) {
			if (source instanceof TabbedPanel)
				e.consume();
			form.activate();
		}
	}

	final JComponent source;
	final JComponent panel;
	final DataForm form;
}
