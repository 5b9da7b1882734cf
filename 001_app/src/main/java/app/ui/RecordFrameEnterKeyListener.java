/*
 * Enter-key handler for one component in an ordered group: it moves focus within the group or,
 * failing that, presses the accept button.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class RecordFrameEnterKeyListener extends KeyAdapter {

	final JComponent[] components;
	final JComponent component;
	final RecordFrame form;

	RecordFrameEnterKeyListener(RecordFrame form, JComponent[] components,
		JComponent component) {
		this.form = form;
		this.components = components;
		this.component = component;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		JComponent target = null;
		// The target is the nearest enabled component before this one in the array. For [A,B,C]
		// with all enabled, Enter in C focuses B, and Enter in A clicks accept.
		for (int i = 0; i < components.length; i++) {
			if (components[i] == component) break;
			if (components[i].isEnabled())
				target = components[i];
		}
		// Only a plain Enter with no modifiers that nothing has consumed yet is handled.
		if (e.isConsumed() || e.getModifiers() != 0 ||
			e.getKeyCode() != KeyEvent.VK_ENTER) {
			return;
		}
		if (target != null) {
			UiHelper.requestFocus(target);
		} else {
			e.consume();
			form.clickAcceptButton();
		}
	}

}
