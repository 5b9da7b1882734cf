/*
 * A modal, fixed-size dialog that shows the banner above a group of radio buttons, one per option
 * string. init shows the dialog and returns the option stored by confirmSelection, or null.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class MenuDialog extends BaseDialog 
{
	private ChoiceGroup menu;
	private String selection;

	public MenuDialog(String... options) 
	{
		UiHelper.installLookAndFeel();
		setTitle("Cont4 - Menú");
		setModal(true);
		setResizable(false);

		AboutPanel aboutPanel = new AboutPanel("2000-2013");
		aboutPanel.setBorder(new MatteBorder(15, 15, 10, 15, Color.white));
		menu = new ChoiceGroup("Menú: ", true);
		Font f = menu.getFont();
		// The font grows by a quarter using integer arithmetic: 12 points become 15, and 13 become
		// 16.
		Font bigFont = new Font(f.getName(), Font.PLAIN, f.getSize() * 5 / 4);
		menu.setFont(bigFont);
		menu.setBackground(UiHelper.inactiveBackgroundColor);
		menu.onToggle(false);
		menu.finishInit();
		menu.setBorder(new EmptyBorder(8, 8, 8, 8));

		for (int i = 0; i < options.length; i++) {
			// Each label gets a space on both sides, while the stored value stays the bare option;
			// confirmSelection reads that value.
			menu.addItem(" " + options[i] + " ", options[i]);
		}

		for (int i = 0; i < menu.itemCount(); i++) {
			ToggleRadioButton button = menu.getItem(i);
			button.onToggle(false);
			button.addFocusListener(new RadioFocusSelector(this));
			button.addActionListener(new RadioActionSelector(this));
			button.addKeyListener(new RadioKeySelector(this));
		}

		GridFormPanel inputPanel = new GridFormPanel(Direction.CENTER);
		inputPanel.setBackground(UiHelper.inactiveBackgroundColor);
		inputPanel.addNext(menu);
		// Two one-pixel lines at the top, light gray above white, divide the buttons from the
		// banner.
		inputPanel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray),
		                                        new MatteBorder(1, 0, 0, 0, Color.white)));
		JPanel contentPane = new JPanel(new BorderLayout());
		getContentPane().add(contentPane);
		contentPane.add(aboutPanel, BorderLayout.NORTH);
		contentPane.add(inputPanel, BorderLayout.CENTER);
		pack();
	}

	final void confirmSelection() 
	{
		selection = (String) menu.get();
		super.closeDialog();
	}

	public String init() 
	{
		// Cleared first, so a dialog closed without confirmSelection returns null rather than an
		// earlier choice.
		selection = null;
		showCentered();
		return selection;
	}
}
