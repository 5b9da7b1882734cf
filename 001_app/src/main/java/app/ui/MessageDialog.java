/*
 * A modal message dialog with an optional icon for its type, a read-only wrapped text and one
 * button per option. selectedIndex records which option ended the dialog. One option may carry a
 * countdown; a CountdownTick then updates the title every second and picks that option at the end.
 * MessageButtonBar and CountdownTick read and write this dialog's fields directly.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class MessageDialog extends BaseDialog 
{
	/**
	 * The title as first given, kept because CountdownTick builds the window title from it on
	 * every tick.
	 */
	String title;
	int selectedIndex;
	int timeoutIndex;
	int countdown;
	private Timer countdownTimer;
	private JButton defaultButton;

	MessageDialog(Frame owner, String title, String message, 
			              String[] options, MessageType type) 
	{
		super(owner, title, true);
		setup(message, options, type);
	}

	MessageDialog(Dialog owner, String title, String message, 
			              String[] options, MessageType type) 
	{
		super(owner, title, true);
		setup(message, options, type);
	}

	private void setup(String message, String[] options, MessageType type) 
	{
		setResizable(true);
		title = getTitle();
		timeoutIndex = -1;
		countdown = 0;

		for (int i = 0; i < options.length; i++) {
			// An ampersand after the first character marks the timeout option: "Wait&3" gives the
			// label "Wait" and 3 seconds, and "OK&" gets 10. A leading ampersand stays part of the
			// label. The caller's array is changed in place.
			int idx = options[i].indexOf('&');

			if (idx > 0) {
				if (timeoutIndex >= 0) {
					throw new AssertionError("Sólo se puede indicar tiempo de espera en un botón.");
				}

				timeoutIndex = i;
				String timeout = options[i].substring(idx + 1);
				countdown = (timeout.length() > 0) ? Integer.parseInt(timeout) : 10;
				options[i] = options[i].substring(0, idx);
			}
		}

		Icon optionIcon;

		switch (type) {
		case MENSAJE:
			optionIcon = null;
			break;
		case INFORMACION:
			optionIcon = UIManager.getIcon("OptionPane.informationIcon");
			break;
		case PREGUNTA:
			optionIcon = UIManager.getIcon("OptionPane.questionIcon");
			break;
		case PELIGRO:
			optionIcon = UIManager.getIcon("OptionPane.warningIcon");
			break;
		case ERROR:
			optionIcon = UIManager.getIcon("OptionPane.errorIcon");
			break;
		default:
			throw new AssertionError();
		}

		// Defaults to the last option, which stays unless a button press or the countdown sets
		// another.
		selectedIndex = options.length - 1;
		JPanel contentPane = new JPanel(new BorderLayout());
		getContentPane().add(contentPane);

		Dimension size = Dialogs.textSize(message);
		JTextArea textArea = new JTextArea(message, size.height, size.width);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// Disabled so the text cannot be edited. The black disabled text and the pane's own
		// background make it read as plain text.
		textArea.setEnabled(false);
		textArea.setBorder(null);
		textArea.setBackground(contentPane.getBackground());
		textArea.setDisabledTextColor(Color.black);
		textArea.setCursor(UiHelper.textCursor);

		JScrollPane scroller = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(new MatteBorder(10, 0, 10, 10, contentPane.getBackground()));
		// Keeps keyboard focus off the scroll bars.
		scroller.getVerticalScrollBar().setFocusable(false);
		scroller.getHorizontalScrollBar().setFocusable(false);
		scroller.getViewport().add(textArea);

		ButtonBar buttonPanel = new MessageButtonBar(this, options);
		buttonPanel.setBorder(new EmptyBorder(0, 30, 10, 30));

		if (optionIcon != null) {
			JLabel icon = new JLabel(optionIcon);
			icon.setVerticalAlignment(JLabel.TOP);
			icon.setBorder(new EmptyBorder(10, 10, 10, 10));
			contentPane.add(icon, BorderLayout.WEST);
		}

		contentPane.add(scroller, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		pack();

		if (timeoutIndex >= 0) {
			countdownTimer = new Timer(1000, new CountdownTick(this));
		}

		// Focus goes to the last button when type equals Dialogs.DEFAULT_OPTION, and to the first
		// otherwise.
		defaultButton = buttonPanel.getButton(
				(type == Dialogs.DEFAULT_OPTION) ? selectedIndex : 0);
	}

	@Override
	public void showCentered() 
	{
		if (countdownTimer != null) {
			// Started before super.showCentered, so the countdown begins as the dialog opens.
			countdownTimer.start();
		}

		UiHelper.requestFocusLater(defaultButton);
		super.showCentered();
	}

	@Override
	public boolean allowsWindowEvent() 
	{
		if (countdownTimer != null) {
			// Stops the countdown so that no further tick fires, and always allows the event.
			countdownTimer.stop();
		}

		return true;
	}
}
