/*
 * Activates the form on a double click. When the source is a TabbedPanel, the click counts only
 * while the given panel is showing, so clicks on a hidden tab do nothing.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class DoubleClickAdapter extends MouseAdapter {
	DoubleClickAdapter(DataForm form, JComponent source, JComponent panel) {
		this.form = form;
		this.source = source;
		this.panel = panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && (!(source instanceof TabbedPanel) || panel.isShowing()))
			form.activate();
	}

	final JComponent source;
	final JComponent panel;
	final DataForm form;
}
